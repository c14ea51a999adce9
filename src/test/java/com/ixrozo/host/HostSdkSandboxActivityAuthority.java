/*
 * Shadows SdkSandboxActivityAuthority from API 34 so that isSdkSandboxActivityIntent returns false
 * for every context and intent.
 */
package com.ixrozo.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host side: no SDK sandbox here, so LocalActivityManager can launch the tab activities. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
		isInAndroidSdk = false, minSdk = 34)
public class HostSdkSandboxActivityAuthority {
	@Implementation
	public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
