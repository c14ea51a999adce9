// Stand-in for the Umeng social share SDK (com.umeng.socialize.sso.UMSsoHandler): an SSO platform
// handler, found again by its request code in SocializeConfig.
package com.umeng.socialize.sso;

import android.content.Intent;
import android.util.Log;

import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {
	private final int requestCode;

	protected UMSsoHandler(int requestCode) {
		this.requestCode = requestCode;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}

	/**
	 * Only logs; the real handler completes platform authorization from this result.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		Log.d(getClass().getSimpleName(), "authorizeCallBack " + requestCode + " " + resultCode);
	}
}
