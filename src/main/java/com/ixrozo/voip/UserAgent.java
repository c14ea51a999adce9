/*
 * Keeps one SIP account in a content provider and a binding to a SIP service, reached through the
 * shared instance from getInstance. init stores the application context and starts and binds the
 * service on a background thread; once bound, the connection callback rewrites codec priorities.
 * regist and updateSipProfile write credentials into the first account row and broadcast a restart
 * request, while updateDisplay, setActive and setSipActive patch that same row. sipCall places
 * calls through the bound service, first activating the account when no active, call-ready profile
 * is found. init must run first, since every other method reads mContext.
 */
package com.ixrozo.voip;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.ixrozo.voip.api.ISipService;
import com.ixrozo.voip.api.SipConfigManager;
import com.ixrozo.voip.api.SipManager;
import com.ixrozo.voip.api.SipProfile;
import com.ixrozo.voip.api.SipProfileState;
import com.ixrozo.voip.db.DBProvider;
import com.ixrozo.voip.utils.PreferencesWrapper;

public class UserAgent {
	public static final String THIS_FILE = "UserAgent";
	public static final int LOG_LEVEL = 4;

	enum Profile {
		UNKOWN,// 未知
		ALWAYS, WIFI, NEVER
	}

	private Context mContext;

	/**
	 * Set only by the connection callback: null until binding completes and again after a
	 * disconnect, which is why sipCall checks it first.
	 */
	private ISipService service;

	/**
	 * True only when the last updateDisplay call got a non-empty name.
	 */
	private boolean mDisplay;
	/**
	 * Only picks the order of the wb and nb writes in setCodecPriority; both branches write the
	 * same priority to both.
	 */
	private boolean useCodecsPerSpeed = true;

	/**
	 * Template for the account acc_id with a %s slot for the display name, built by regist or
	 * updateSipProfile and reused by updateDisplay; stays null until one of them succeeds in this
	 * process.
	 */
	private String accid;

	private static UserAgent instance;

	private UserAgent() {
	}

	public synchronized void init(Application app) {

		mContext =app;
		startSipServer();
	}

	public void startSipServer() {
		new Thread("StartSip") {
			public void run() {
				try {
					SipConfigManager
							.getPreferenceIntegerValue(mContext,
									"log_level", 5);
					// The extra names the context's own class; since init receives an Application,
					// that is the application class, not an activity.
					Intent serviceIntent = new Intent(SipManager.INTENT_SIP_SERVICE).setPackage(mContext.getPackageName());
					serviceIntent.putExtra(
							"outgoing_activity",
							new ComponentName(mContext,
									mContext.getClass()));

					// Starting before binding keeps the service running after the binding is
					// dropped, and BIND_AUTO_CREATE covers the case where it has not been created
					// yet.
					mContext.startService(serviceIntent);
					mContext.bindService(new Intent(SipManager.INTENT_SIP_SERVICE).setPackage(mContext.getPackageName()),
							connection, Context.BIND_AUTO_CREATE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Only broadcasts an unregister request; the service binding and the stored account are left
	 * as they are.
	 */
	public void sipClose() {
		Intent intent = new Intent(SipManager.ACTION_OUTGOING_UNREGISTER);
		intent.putExtra("outgoing_activity", new ComponentName(mContext,mContext.getClass()));
		mContext.sendBroadcast(intent);
	}

	/**
	 * Writes only when the lookup returns a profile: an id of INVALID_ID inserts a new row,
	 * otherwise the first existing row is overwritten. A null password is stored as an empty
	 * string.
	 */
	public boolean regist(String userName, String password, String server) {
		boolean result = false;
		if (server == null || userName == null) {
			Log.w(THIS_FILE, "buildAccount server, username 's null:"
					+ userName);
			return false;
		}
		long accountId = getAccountId(mContext);

		SipProfile account = SipProfile.getProfileFromDbId(mContext, accountId,
				DBProvider.ACCOUNT_FULL_PROJECTION);

		if (account != null) {
			result = true;
			// %s is replaced by the display name
			accid = "\"%s\"<sip:" + userName.replace("%", "%%") + "@" + server.replace("%", "%%") + ">";

			account.display_name = "anonymous";
			account.acc_id = String.format(accid, account.display_name);
			account.reg_uri = "sip:" + server;
			// The registrar URI is also the only proxy, so signalling goes to the same server.
			account.proxies = new String[] { account.reg_uri };
			account.realm = "*";
			account.username = userName;
			account.data = password == null ? "" : password;
			account.scheme = SipProfile.CRED_SCHEME_DIGEST;
			account.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
			account.transport = 1;

			if (account.id == SipProfile.INVALID_ID) {
				mContext.getContentResolver().insert(SipProfile.ACCOUNT_URI,
						account.getDbContentValues());
			} else {
				mContext.getContentResolver().update(
						ContentUris.withAppendedId(
								SipProfile.ACCOUNT_ID_URI_BASE, account.id),
						account.getDbContentValues(), null, null);
			}


			// The restart broadcast is what makes the running stack pick up the rewritten row.
			mContext.sendBroadcast(new Intent(SipManager.ACTION_SIP_REQUEST_RESTART));
		}
		return result;
	}
	
	/**
	 * Same write as regist, except that a null password is rejected instead of stored as empty.
	 */
	public boolean updateSipProfile(String userName, String password, String server) {
		boolean result = false;
		if (server == null || userName == null || password == null) {
			Log.w(THIS_FILE, "buildAccount server, username 's null:"
					+ userName);
			return false;
		}
		long accountId = getAccountId(mContext);

		SipProfile account = SipProfile.getProfileFromDbId(mContext, accountId,
				DBProvider.ACCOUNT_FULL_PROJECTION);

		if (account != null) {
			result = true;
			accid = "\"%s\"<sip:" + userName.replace("%", "%%") + "@" + server.replace("%", "%%") + ">";

			account.display_name = "anonymous";
			account.acc_id = String.format(accid, account.display_name);
			account.reg_uri = "sip:" + server;
			account.proxies = new String[] { account.reg_uri };
			account.realm = "*";
			account.username = userName;
			account.data = password;
			account.scheme = SipProfile.CRED_SCHEME_DIGEST;
			account.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
			account.transport = 1;

			if (account.id == SipProfile.INVALID_ID) {
				mContext.getContentResolver().insert(SipProfile.ACCOUNT_URI,
						account.getDbContentValues());
			} else {
				mContext.getContentResolver().update(
						ContentUris.withAppendedId(
								SipProfile.ACCOUNT_ID_URI_BASE, account.id),
						account.getDbContentValues(), null, null);
			}


			mContext.sendBroadcast(new Intent(SipManager.ACTION_SIP_REQUEST_RESTART));
		}
		return result;
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
			Log.d("PjService", "onServiceConnected");
			// Runs on every connect, so codec priorities are reset each time the service binds.
			configCodecs(mContext);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d("PjService", "onServiceDisconnected");
			service = null;
		}
	};

	/**
	 * Returns the id of the first row in provider order. It returns INVALID_ID when the query
	 * yields no cursor, has no rows or throws; the cursor is closed in every case.
	 */
	private long getAccountId(Context context) {
		Cursor c = context.getContentResolver().query(SipProfile.ACCOUNT_URI,
				new String[] { SipProfile.FIELD_ID }, null, null, null);
		if (c != null) {
			try {
				if (c.getCount() > 0) {
					c.moveToFirst();
					return c.getLong(c
							.getColumnIndex(SipProfile.FIELD_ID));
				} else {
					return SipProfile.INVALID_ID;
				}
			} catch (Exception e) {
				Log.e(THIS_FILE, "Error while getting wizard", e);
			} finally {
				c.close();
			}
		}
		return SipProfile.INVALID_ID;
	}

	public static UserAgent getInstance() {
		if (instance == null) {
			instance = new UserAgent();
		}
		return instance;
	}

	public boolean isDisplay(Context context) {
		return mDisplay;
	}

	/**
	 * Every codec whose name contains "729" gets priority 100 and all others get 1, so that codec
	 * is preferred in both bands.
	 */
	public void configCodecs(Context context) {
		PreferencesWrapper prefsWrapper = new PreferencesWrapper(context);
		for (String codec : prefsWrapper.getCodecList()) {
			if (codec.indexOf("729") != -1) {
				setCodecPriority(prefsWrapper, codec, (short) 100);
				Log.w(THIS_FILE, codec + " Priority:100");
			} else {
				setCodecPriority(prefsWrapper, codec, (short) 1);
				Log.w(THIS_FILE, codec + " Priority:1");
			}
		}
	}

	/**
	 * Set codec priority for both wide band and narrow band.
	 * 
	 * @param codec
	 *            Codec name to set.
	 * @param priorityLevel
	 *            Priority to set.
	 */
	private void setCodecPriority(PreferencesWrapper prefsWrapper,
			String codec, short priorityLevel) {
		Log.i(THIS_FILE, codec + " setCodecPriority:" + priorityLevel);
		if (useCodecsPerSpeed) {
			prefsWrapper.setCodecPriority(codec, "wb",
					Short.toString(priorityLevel));
			prefsWrapper.setCodecPriority(codec, "nb",
					Short.toString(priorityLevel));
		} else {
			prefsWrapper.setCodecPriority(codec, "nb",
					Short.toString(priorityLevel));
			prefsWrapper.setCodecPriority(codec, "wb",
					Short.toString(priorityLevel));
		}

	}

	/**
	 * Same as setSipActive but with a caller-supplied context; with no account row the update
	 * targets the INVALID_ID URI.
	 */
	public void setActive(Context context, boolean active) {
		long accountId = getAccountId(context);
		ContentValues cv = new ContentValues();
		cv.put(SipProfile.FIELD_ACTIVE, active);
		context.getContentResolver().update(
				ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,
						accountId), cv, null, null);
	}

	/**
	 * An empty or null name is stored as "anonymous". acc_id is rewritten only when accid was
	 * built earlier in this process; otherwise only the display name column changes.
	 */
	public void updateDisplay(String displayName) {
		mDisplay = !TextUtils.isEmpty(displayName);
		if (TextUtils.isEmpty(displayName)) {
			displayName = "anonymous";
		}
		long accountId = getAccountId(mContext);

		ContentValues cv = new ContentValues();
		cv.put(SipProfile.FIELD_DISPLAY_NAME, displayName);
		if (accid != null) {
			cv.put(SipProfile.FIELD_ACC_ID, String.format(accid, displayName));
		}
		mContext.getContentResolver().update(
				ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,
						accountId), cv, null, null);
	}

	/**
	 * Scans every status row and keeps the last one that is valid for a call, so with several
	 * valid accounts the later row wins. Returns null when there are none or the scan fails.
	 */
	public SipProfileState getSipProfileState() {
		SipProfileState mainProfileState = null;
		Cursor c = mContext.getContentResolver().query(
				SipProfile.ACCOUNT_STATUS_URI, null, null, null, null);
		if (c != null) {
			try {
				if (c.getCount() > 0) {
					c.moveToFirst();
					SipProfileState profileState;
					do {
						profileState = new SipProfileState(c);
						if (profileState.isValidForCall()) {
							mainProfileState = profileState;
						}
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				Log.e(THIS_FILE, "Error on looping over sip profiles", e);
			} finally {
				c.close();
			}

		}
		return mainProfileState;
	}

	public void setSipActive(boolean active) {
		long accountId = getAccountId(mContext);
		ContentValues cv = new ContentValues();
		cv.put(SipProfile.FIELD_ACTIVE, active);
		mContext.getContentResolver().update(
				ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,
						accountId), cv, null, null);
	}

	public boolean isSipActive() {
		SipProfileState accountInfo = getSipProfileState();
		// False both when no profile is valid for a call and when the valid one is inactive.
		return accountInfo != null && accountInfo.isActive();
	}
	
	/**
	 * Does nothing while the service is unbound. The call view is shown before the call is placed,
	 * and the X-CALL headers are added only when userName is non-null.
	 */
	public void sipCall(String userName, final String serialno, String password) {
		try {
			if (service != null) {
				service.showCallView(serialno);
				final Bundle options = new Bundle();
				if (userName != null) {
					Bundle extraHeaders = new Bundle();
					extraHeaders.putString("X-CALL-FROM", userName);// 呼叫者
					extraHeaders.putString("X-CALL-NUM", serialno);
					extraHeaders.putString("X-CALL-PWD", password);
					options.putBundle(SipManager.EXTRA_CALL_EXTRA_HEADERS, extraHeaders);
				}
				
				if (isSipActive()) {
					service.makeCallWithOptions(serialno, 1, options);
				} else {
					setSipActive(true);
					// give the account time to activate before calling
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							try {
								service.makeCallWithOptions(serialno, 1, options);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 1000);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
