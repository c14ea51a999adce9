// Stand-in for the Umeng social share SDK (com.umeng.socialize.sso.QZoneSsoHandler); request code 5651.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {
	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
		super(5651);
	}
}
