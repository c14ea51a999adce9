// Stand-in for the Umeng social share SDK (com.umeng.socialize.sso.UMQQSsoHandler); request code 5650.
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {
	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		super(5650);
	}
}
