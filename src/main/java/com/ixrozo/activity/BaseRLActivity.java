/*
 * Handles sign-up and login: it watches incoming SMS for a registration text carrying an account
 * number and password, sends register and login requests, and stores the credentials before
 * opening the main screen. SMS arrive two ways: a broadcast receiver, and a content observer that
 * posts SMSCHANGE to mHandler, which then reads the newest unread inbox message. Both paths feed
 * parserMessage, and smsComing makes sure only the first message is acted on. autoRegistAction
 * starts a 30-second timeout, which is cancelled by a parsed SMS or by the server's reply.
 * Subclasses react through the empty onSmsReceiver, onRegist*, onLoginFaild and onSmsTimeout
 * hooks.
 */
package com.ixrozo.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixrozo.R;
import com.ixrozo.core.AsyncHttp;
import com.ixrozo.core.NetTools;
import com.ixrozo.data.UserData;
import com.ixrozo.service.WjtService;
import com.ixrozo.utils.Tools;
import com.ixrozo.voip.UserAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BaseRLActivity extends AdsActivity {
	private final int SMSCHANGE = 0;       //短信变化消息
	/**
	 * Counts messages seen by both SMS paths since creation; parserMessage stops acting once this
	 * passes 1.
	 */
	private int smsComing = 0; //是否有短信到达
	private static final String THIS_FILE = "BaseRLActivity";
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean processed = SMS_RECEIVED_ACTION.equals(intent.getAction());
			if (processed) {
				try {
					SmsMessage[] msgs = null;
					// A single broadcast can carry several PDUs, and each one is counted and
					// parsed separately.
					Object[] pdus = (Object[]) intent.getExtras().get("pdus");
					msgs = new SmsMessage[pdus.length];
					for (int i = 0; i < pdus.length; i++) {
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						smsComing++;
						parserMessage(msgs[i].getDisplayMessageBody());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	protected void onSmsReceiver(String username, String password) { }
	protected void onRegistFaild(String res) { }
	protected void onRegistResult(String username, boolean isfirst) { }
	protected void onLoginFaild(String res) { }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
		// The flag is set in onCreate right after registering, so this only unregisters a receiver
		// that was actually registered.
		if (isSMSReceiver)
			unregisterReceiver(receiver);
		if (smslis != null)
			getContentResolver().unregisterContentObserver(smslis);
		// Stops a pending timeout from reaching onSmsTimeout after the activity is gone.
		mHandler.removeCallbacks(timoutRunnable);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(receiver, new IntentFilter(SMS_RECEIVED_ACTION));
		isSMSReceiver = true;
		smslis = new SmsChangeLis(mHandler);
		// Passing true also reports changes under child URIs such as the inbox, not just the root
		// SMS URI.
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smslis);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	public static final int SMS_TIME_OUT = 30 * 1000;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SMSCHANGE:
				// The "limit 1" appended to the sort order keeps only the newest unread inbox
				// message; managedQuery ties the cursor to the activity's lifecycle.
				Cursor cur = managedQuery(Uri.parse("content://sms/inbox"), null, "read=?", new String[] { "0" }, "date desc limit 1");
				if (cur != null) {
					try {
						if (cur.moveToFirst()) {
							// Counted here as well, so a message seen by both the receiver and the
							// observer pushes smsComing to 2 and the second parse returns early.
							smsComing++;    //短信到达
							int bodyColumn = cur.getColumnIndex("body");
							String smsbody = cur.getString(bodyColumn);
							parserMessage(smsbody);
						}
					} catch (Exception e) {
						Log.e(THIS_FILE, "SmsChangeLis_parseSMSException=" + e.getMessage());
					}
				}
				break;
			}
		}
	};
	protected void onSmsTimeout() { }
	/**
	 * Posted by autoRegistAction and removed when an SMS is parsed or the register reply arrives;
	 * if it fires first, the event is recorded as "timeout".
	 */
	private Runnable timoutRunnable = new Runnable() {
		public void run() {
			commitUEvent("timeout");
			onSmsTimeout();
		};
	};
	class SmsChangeLis extends ContentObserver {
		Handler handler;
		public SmsChangeLis(Handler handler) {
			// The observer is given mHandler, so onChange runs on that handler's thread and only
			// posts a message; the query itself runs in handleMessage.
			super(handler);
			this.handler = handler;
		}
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.i(THIS_FILE, "------SmsChangeLis=success");
			handler.sendEmptyMessage(SMSCHANGE);
		}
	}
	private boolean isSMSReceiver;
	private SmsChangeLis smslis;
	private void setUserInfo(String kcid, String phone, String password, String first, String usertype) {
		SharedPreferences.Editor editor = getDefaultPreferences().edit();
		editor.putString("username", kcid);
		editor.putString("password", password);
		editor.putString("phone", phone);
		// commit writes synchronously, and login below reads username and password back from these
		// preferences for the SIP profile.
		editor.commit();
		login(kcid, password, phone, first, usertype);
	}
	protected void login(String username, String password, String phone, String first, String usertype) {
		// Other open activities are closed before MainTabActivity is started, so the main screen
		// opens on its own.
		closeAllActivity();
		UserData.getInstance().isLogin = true;
		UserData.getInstance().password = password;
		UserData.getInstance().kcid = username;
		UserData.getInstance().phone = phone;
		NetTools.getInstance().setAccount(username, password);
		
		Intent intent = new Intent(this, MainTabActivity.class);
		intent.putExtra("first", first);
		startActivity(intent);
		overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_right2left);
		
		getApp().updateBalance();
		getApp().initData();

		Intent serviceIntent = new Intent(this, WjtService.class);
		serviceIntent.setAction("cn.wjt.login");
		serviceIntent.putExtra("first", first);
		serviceIntent.putExtra("msg", usertype);
		startService(serviceIntent);
		if (UserData.getInstance().haveSip) {
			String sipURL = getResources().getString(R.string.service_sip);
			String sipName = getDefaultPreferences().getString("username", null);
			String sipPwd = getDefaultPreferences().getString("password", null);
			// The SIP display name and active flag are only set if the profile update succeeds.
			boolean isok = UserAgent.getInstance().updateSipProfile(sipName, sipPwd, sipURL);
			if (isok) {
				UserAgent.getInstance().updateDisplay(phone);
				boolean isCall_sip = getUserPreferences().getBoolean("call.sip", false);
				UserAgent.getInstance().setSipActive(isCall_sip);
			}
		}
	}
	protected void loginAction(final String username, final String password, final String usertype) {
		createUEvent("login", usertype);
		// A new NetTools per request keeps lastResultSuccess and lastResultCode tied to this login
		// rather than to the shared instance.
		final NetTools request = new NetTools();
		AsyncHttp.Handler loginHandler = new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				request.setAccount(username, password);
				return request.requestAction("login");
			}
			@Override
			public void onPostExecute(Object result) {
				dismissProgressDialog();
				JSONObject json = (JSONObject) result;
				if (request.lastResultSuccess) {
					try {
						// Concatenating with "" turns any JSON value, numeric or not, into a
						// string; a missing key throws and is only printed.
						String kcid = json.get("kcid") + "";
						String phone = json.get("mobile") + "";
						String first = json.get("first") + "";
						setUserInfo(kcid, phone, password,first,null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					onLoginFaild(Tools.getJsonReason(json));
				}
				commitUEvent(request.lastResultCode);
			}
		};
		new AsyncHttp(this, loginHandler).execute();
	}
	protected void registAction(String phone) {
	}
	protected void checkRegistAction(String phone) {
		
	}
	protected void autoRegistAction(String phone, Class<?> cls) {
	}
	protected void autoRegistAction(final String phone) {
		mHandler.postDelayed(timoutRunnable, SMS_TIME_OUT); // 超时处理
		// A null phone is recorded as a "wap" registration and any other value as "device".
		String usertype = phone == null ? "wap" : "device";
		createUEvent("regist", usertype);
		final NetTools nt = new NetTools();
		new Thread() {
			public void run() {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String imei = tm.getDeviceId();
				if (TextUtils.isEmpty(imei)) {
					// If no device ID is available, "0086" plus the phone number takes its place.
					imei = "0086" + phone;
				}
				String sn = tm.getSubscriberId();
				if (TextUtils.isEmpty(sn)) {
					sn = "0000";
				}
				final ContentValues attr = new ContentValues();
				attr.put("sn", sn);
				attr.put("imei", imei);
				// For example, with no subscriber ID and phone "123", uid becomes "0000123".
				attr.put("uid", sn + phone);
				attr.put("phone", phone);
				final JSONObject json = nt.requestAction("reg", attr);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mHandler.removeCallbacks(timoutRunnable);
						try {
							if (nt.lastResultSuccess) {
								String kcid = json.get("uid").toString();
								String first = json.get("first").toString();
								String password = json.get("pwd").toString();
								String usertype = json.get("msg").toString();
								// Only "1" is treated as a new registration and logged in; any
								// other value means the number already has an account, so failure
								// is reported while the event is still committed as "success".
								if ("1".equals(first)) {
									commitUEvent(nt.lastResultCode);
									setUserInfo(kcid, phone, password, first, usertype);
								} else {
									onRegistFaild("您已是注册用户，请用账号登陆");
									commitUEvent("success");
									return;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (!nt.lastResultSuccess) {
							commitUEvent("404");
							onRegistFaild(Tools.getJsonReason(json));
						}
					}
				});
			}
		}.start();
	}
	protected synchronized void parserMessage(String sms) {
		// Only the first SMS counted since creation is processed; every later one is ignored.
		if (smsComing > 1)
			return;
		// 短信内含登录密码，只记录长度
		Log.d(THIS_FILE, "短信内容长度=" + (sms == null ? 0 : sms.length()));
		if (sms == null)
			return;
		if (sms.length() < 10)
			return;
		// Takes the digits between the account label and the next full-width comma, e.g.
		// "…多聊帐户：123，登录密码：ab，" yields username "123" and, from the next pattern, password "ab".
		Pattern p = Pattern.compile("多聊帐户：(\\d+)，");
		Matcher m = p.matcher(sms);
		String username;
		if (m.find()) {
			username = m.group(1);
		} else {
			Log.d(THIS_FILE, "无法解析到帐号");
			return;
		}

		// The lazy group stops at the first full-width comma, so the password cannot span later
		// fields.
		p = Pattern.compile("登录密码：(.+?)，");
		m = p.matcher(sms);
		String password;
		if (m.find()) {
			password = m.group(1);
		} else {
			Log.d(THIS_FILE, "无法解析到密码");
			return;
		}
		onSmsReceiver(username, password);
		commitUEvent("0");
		Log.i(TAG(), "mHandler.removeCallbacks(timoutRunnable)");
		mHandler.removeCallbacks(timoutRunnable);
	}
	
	public void onBackPressed() {
		super.onBackPressed();
	}
}
