// Stand-in for the Umeng social share SDK (com.umeng.socialize.sso.SinaSsoHandler); request code 5652.
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
	public SinaSsoHandler() {
		super(5652);
	}
}
