// Stand-in for the Umeng social share SDK (com.umeng.socialize.sso.TencentWBSsoHandler); request code 5653.
package com.umeng.socialize.sso;

public class TencentWBSsoHandler extends UMSsoHandler {
	public TencentWBSsoHandler() {
		super(5653);
	}
}
