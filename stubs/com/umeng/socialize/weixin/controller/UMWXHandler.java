// Stand-in for the Umeng social share SDK (com.umeng.socialize.weixin.controller.UMWXHandler): the
// WeChat / WeChat moments platform; registering it does nothing here.
package com.umeng.socialize.weixin.controller;

import android.content.Context;
import android.util.Log;

public class UMWXHandler {
	private boolean toCircle;

	public UMWXHandler(Context context, String appId, String appSecret) {
	}

	public void setToCircle(boolean toCircle) {
		this.toCircle = toCircle;
	}

	public void addToSocialSDK() {
		Log.d("UMWXHandler", "added " + (toCircle ? "WEIXIN_CIRCLE" : "WEIXIN"));
	}
}
