// Base of the device provider stand-ins (contacts, call log): announces a change on the main looper, at
// most one pending, as observers on a device hear of writes later on another thread.
package com.ixrozo.stub;

import android.content.ContentProvider;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public abstract class DeviceProvider extends ContentProvider {
	private boolean notifyPending;

	@Override
	public String getType(Uri uri) {
		// No MIME type for any URI, unlike the device providers, which report one.
		return null;
	}

	protected synchronized void changed(final Uri uri) {
		if (notifyPending)
			return;
		notifyPending = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				synchronized (DeviceProvider.this) {
					notifyPending = false;
				}
				getContext().getContentResolver().notifyChange(uri, null);
			}
		});
	}
}
