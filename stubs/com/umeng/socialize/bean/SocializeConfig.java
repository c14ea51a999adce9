// Stand-in for the Umeng social share SDK (com.umeng.socialize.bean.SocializeConfig): the shared
// SSO handler registry, keyed by each handler's request code.
package com.umeng.socialize.bean;

import android.util.SparseArray;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	private static final SocializeConfig config = new SocializeConfig();
	private final SparseArray<UMSsoHandler> handlers = new SparseArray<UMSsoHandler>();

	public static SocializeConfig getSocializeConfig() {
		return config;
	}

	public synchronized void setSsoHandler(UMSsoHandler handler) {
		handlers.put(handler.getRequestCode(), handler);
	}

	/** null when no handler is registered for requestCode. */
	public synchronized UMSsoHandler getSsoHandler(int requestCode) {
		return handlers.get(requestCode);
	}
}
