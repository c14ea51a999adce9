// Stand-in for the Umeng social share SDK (com.umeng.socialize.weixin.controller.UMWXHandler): the
// WeChat / WeChat moments platform; registering it does nothing here.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

public class UMWXHandler {
	public UMWXHandler(Context context, String appId, String appSecret) {
	}

	public void setToCircle(boolean toCircle) {
	}

	public void addToSocialSDK() {
	}
}
