/*
 * Runs in the background and polls a server on a timer for news items for the stored user, saving
 * each to the message store and showing it as a notification or an in-app dialog. NoticeTask,
 * login and query intents all funnel into execute(), which refreshes the ad key and calls
 * noticeAction(); that posts the news array to mHandler, whose main-thread handleMessage does the
 * storing and alerting, while noticeAction's own thread downloads banner images. The account and
 * password are read from the shared default preferences, and per-user state such as the last
 * message id lives in getUserPreferences(userid). setNoticeMode() replaces the Timer, so only one
 * polling schedule is ever active.
 */
package com.ixrozo.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ixrozo.R;
import com.ixrozo.activity.FreeDetailActivity;
import com.ixrozo.activity.MainTabActivity;
import com.ixrozo.core.NetTools;
import com.ixrozo.data.MessageData;
import com.ixrozo.data.UserData;
import com.ixrozo.helper.MessageHelper;
import com.ixrozo.helper.NotifiManager;
import com.ixrozo.utils.Tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台运行的服务程序
 */
@SuppressLint("HandlerLeak")
public class WjtService extends Service {

	public static final String THIS_FILE = "DotalkService";
	private static final int MSG_NOTICE = 111;
	private static final int MSG_SIGNIN = 222;
	/**
	 * 30 minutes (1,800,000 ms) between polls in long mode.
	 */
	private static final int NOTICE_DELAY = 1000 * 60 * 30;
	private static final int NOTICE_DELAY_SHOT = 1000 * 60 * 2;// 2分钟

	public static final int NOTICE_MODE_LONG = 0;
	public static final int NOTICE_MODE_SHOT = 1;

	/**
	 * Short mode ends after this many polls, so ten 2-minute polls give about 20 minutes before
	 * reverting to long mode.
	 */
	private static final int NOTICE_SHOT_MAX_COUNT = 10;

	private static final String PREFERENCES_NAME = "cn.wjt.preferences.default";
	private static final String ACTION_LOGIN = "cn.wjt.login";
	private static final String ACTION_NOTICE_MODE = "cn.wjt.notice.mode";
	private static final String ACTION_NOTICE_QUERY = "cn.wjt.notice.query";
	private static final String ACTION_NOTICE_CENTER = "cn.wjt.notice.center";
	private static final String ACTION_NOTICE_MSG = "cn.wjt.notice.pop";

	/**
	 * Written by setNoticeMode() from both the main thread and the Timer thread.
	 */
	private int noticeMode = NOTICE_MODE_LONG;
	private int noticeCount;
	private Timer timer;

	/**
	 * Runs on the thread that created the service, so database inserts and broadcasts for a batch
	 * happen there rather than on the network thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == MSG_NOTICE) {
					String userid = getSharedPreferences(PREFERENCES_NAME,
							MODE_PRIVATE).getString("username", null);
					// The array comes from noticeAction(), which posts the server's "news" array
					// unchanged.
					JSONArray array = (JSONArray) msg.obj;
					JSONObject object;
					int max = 0, len = array.length();
					for (int i = 0; i < len; i++) {
						object = array.getJSONObject(i);
						int msgId = object.getInt("msgId");
						// The stored msgid is the running maximum, sent back on the next query;
						// for ids 5, 9, 7 it is saved as 5, then 9, then stays 9.
						max = Math.max(max, msgId);

						SharedPreferences sp = getUserPreferences(userid);
						Editor editor = sp.edit();
						editor.putInt("msgid", max);
						editor.commit();
						UserData.getInstance().hasNewNotice = true;
						String title = object.getString("title");
						String content = object.getString("content");
						String action = object.getString("action");
						String sendtime = object.getString("date");
						String category = object.getString("category");
						String showType = object.getString("showType");
						// A JSON null start or end time becomes an empty string; if dateParse then
						// returns null, the data1/data2 fields below fall back to 0.
						String startTime = object.isNull("startTime") ? ""
								: object.getString("startTime");
						String endTime = object.isNull("endTime") ? "" : object
								.getString("endTime");
						String desc = object.getString("desc");
						String buttonText = object.getString("btText");
						int newsId = object.getInt("newsId");

						Date sendDate = Tools.dateParse(sendtime,
								"yyyy-MM-dd HH:mm:ss");
						Date startDate = Tools.dateParse(startTime,
								"yyyy-MM-dd HH:mm:ss");
						Date endDate = Tools.dateParse(endTime,
								"yyyy-MM-dd HH:mm:ss");
						MessageData data = new MessageData();
						data.setId(newsId);
						data.setAccount(userid);

						data.setAction(action);
						data.setContent(content);
						// Any exception in an item, such as a null sendDate here, is caught once
						// outside the loop, so the remaining items of the batch are not processed.
						data.setTime(sendDate.getTime());
						data.setTitle(title);
						data.setCategory(category);
						data.setType(showType);
						data.setState("0");
						data.setData1(startDate == null ? 0 : startDate.getTime());
						data.setData2(endDate == null ? 0 : endDate.getTime());
						data.setData3(desc);
						data.setData4(buttonText);
						// 判断是否存在，如果存则删除
						int rowid = MessageHelper.getInstance().queryROWID(
								userid, category, data.getId());
						// Removing the old row and its notification first means a re-sent item
						// with the same account, category and id replaces the earlier one instead
						// of duplicating it.
						if (rowid != -1) {
							MessageHelper.getInstance().deleteById(rowid);
							NotifiManager
									.cancel(WjtService.this, data.getId());
						}
						int id = MessageHelper.getInstance().insert(data);
						Intent centerMsg = new Intent(ACTION_NOTICE_CENTER);
						centerMsg.putExtra("news", data);
						sendBroadcast(centerMsg);
						// "push" items become system notifications keyed by the news id; "pop"
						// items are queued as a dialog and announced with a broadcast; other types
						// are only stored and sent to the message center.
						if ("push".equals(showType)) {
							Intent pushMsg = new Intent(WjtService.this,
									FreeDetailActivity.class);
							pushMsg.putExtra("data", data);
							// The notification is shown only when the insert succeeded.
							if (id != -1)
								NotifiManager.show(WjtService.this, pushMsg, title,
									desc , data.getId());
						} else if ("pop".equals(showType)) {
							MessageHelper.getInstance().addToDialog(userid);
							sendBroadcast(new Intent(ACTION_NOTICE_MSG));
						}
					}
				} else if (msg.what == MSG_SIGNIN) {
					String userid = getSharedPreferences(PREFERENCES_NAME,
							MODE_PRIVATE).getString("username", null);
					final String title = "赚话费提示";
					final String content = "一赚到底：亲，您今天赚话费了吗？";
					// When another package's activity is on top, a notification opens
					// MainTabActivity on the earn tab; otherwise a dialog is queued for the
					// running UI.
					if (isApplicationBroughtToBackground()) {
						Intent intent = new Intent(WjtService.this,
								MainTabActivity.class);
						intent.putExtra("content", content);
						intent.putExtra("tab", "EarnActivity");
						NotifiManager.show(WjtService.this, intent, title,
								content, Integer.MAX_VALUE);
					} else {
						MessageData data = new MessageData();
						data.setTitle(title);
						data.setContent(content);
						data.setData3(content);
						data.setAction("checkin");
						MessageHelper.getInstance().addToDialog(userid, data);
						sendBroadcast(new Intent(ACTION_NOTICE_MSG));
					}
				}
			} catch (Exception e) {
				Log.e(THIS_FILE, "handleMessage exception:" + e.getMessage());
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(THIS_FILE, "******* onCreate *******");
		// 启动定时器
		setNoticeMode(NOTICE_MODE_LONG);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// setNoticeMode() runs in onCreate, so timer is non-null by the time the service is
		// destroyed.
		timer.cancel();
		Log.d(THIS_FILE, "******* onDestroy *******");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// With START_STICKY the system may restart the service with a null intent, which
		// handleCommand only logs.
		return START_STICKY;
	}

	private void handleCommand(Intent intent) {
		if (intent == null) {
			Log.w(THIS_FILE, "******* handleCommand intent 's null *******");
		} else {
			Log.d(THIS_FILE, "******* handleCommand *******");
			String action = intent.getAction();
			// Login waits 2 seconds on its own thread, optionally queues a registration dialog for
			// UserData's kcid when "first" is "1" and a message is given, then polls and checks
			// for an upgrade.
			if (ACTION_LOGIN.equals(action)) {
				final boolean first = "1".equals(intent
						.getStringExtra("first"));
				final String msg = intent.getStringExtra("msg");
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(2000);
							if (first && msg != null) {
								MessageData data = new MessageData();
								data.setTitle("注册成功");
								data.temp = true;
								data.order = Integer.MAX_VALUE;
								data.setData3(msg);
								MessageHelper.getInstance().addToDialog(
										UserData.getInstance().kcid, data);
								sendBroadcast(new Intent(ACTION_NOTICE_MSG));
							}
							execute();
							autoCheckUpgrade(WjtService.this);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
			} else if (ACTION_NOTICE_MODE.equals(action)) {
				// Without a "mode" extra the current mode is kept, but the timer and counter are
				// still restarted.
				int mode = intent.getIntExtra("mode", noticeMode);
				setNoticeMode(mode);
			} else if (ACTION_NOTICE_QUERY.equals(action)) {
				new Thread() {
					@Override
					public void run() {
						execute();
					}
				}.start();
			}
		}
	}

	public boolean isApplicationBroughtToBackground() {
		ActivityManager am = (ActivityManager) getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is inspected; an empty list counts as foreground and returns false.
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(
					getApplication().getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets the counter and replaces the Timer, so the first poll comes a full delay after each
	 * call.
	 */
	private void setNoticeMode(int mode) {
		noticeMode = mode;
		noticeCount = 0;
		Log.w(THIS_FILE, "set notice mode = " + mode);
		try {
			// Cancelling the old Timer stops its future runs; when called from inside NoticeTask,
			// the task already running still finishes.
			if (timer != null)
				timer.cancel();
		} catch (Exception e) {
		}
		timer = new Timer();
		int delay = mode == NOTICE_MODE_LONG ? NOTICE_DELAY : NOTICE_DELAY_SHOT;
		timer.schedule(new NoticeTask(), delay, delay);
	}

	/**
	 * Synchronized so the Timer thread and the threads started by handleCommand never poll at the
	 * same time.
	 */
	private synchronized void execute() {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		String userid = sp.getString("username", null);
		String password = sp.getString("password", null);
		// Nothing is polled until both a username and a password are stored.
		if (!TextUtils.isEmpty(userid) && !TextUtils.isEmpty(password)) {
			getAdkey(userid);
			noticeAction(userid, password);// 取得数据
		}
	}

	@SuppressWarnings("unused")
	private void checkInAction(String userid, String password) {
		SharedPreferences sp = getUserPreferences(userid);
		boolean isCheck = sp.getBoolean("remind_signin", true);
		if (isCheck) {
			String str = Tools.Date2String(new Date(), "yyyyMMddHH");
			// The formatted string's first 8 characters give the day as an integer and the last 2
			// the hour.
			int time = Integer.parseInt(str.substring(0, 8));
			int hour = Integer.parseInt(str.substring(8, 10));
			int prevTime = sp.getInt("prev_signin", 0);
			Log.i(THIS_FILE, "checkInAction time = " + time + " hour = " + hour
					+ " --> prev time = " + prevTime);
			// Fires at most once per day and not before hour 9: a run at hour 8 is skipped, a run
			// at 9 stores the day, and later runs that day find time equal to prevTime.
			if (time != prevTime && hour >= 9) {
				Editor editor = sp.edit();
				editor.putInt("prev_signin", time);
				editor.commit();
				mHandler.sendEmptyMessage(MSG_SIGNIN);
			}
		}
	}

	private void getAdkey(String userid) {
		try {
			byte[] data = NetTools
					.httpGetter(getString(R.string.service_ad)
							+ "/ad/getUserRandom.action?userId="
							+ userid);
			// Responses of 10 bytes or fewer are ignored; a null response throws and is caught
			// below.
			if (data.length > 10) {
				String msg = new String(data);
				JSONObject json = new JSONObject(msg);
				int result = json.getInt("code");
				if (result == 0) {
					// The server's "result" string is kept as "key" in the user's own preferences
					// only when "code" is 0.
					getUserPreferences(userid).edit()
							.putString("key", json.getString("result")).commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps each account's values (msgid, key, prev_signin, remind_signin) in a separate
	 * preferences file named after the default one plus the user id.
	 */
	public SharedPreferences getUserPreferences(String userid) {
		return getSharedPreferences(PREFERENCES_NAME + "." + userid, MODE_PRIVATE);
	}

	public String openRawText(int id) {
		String res = null;
		try (InputStream is = getResources().openRawResource(id)) {
			// Reads as many bytes as available() reports in one read; any failure returns null.
			byte[] buf = new byte[is.available()];
			is.read(buf);
			res = new String(buf);
		} catch (Exception e) {
		}
		return res;
	}

	private class NoticeTask extends TimerTask {
		@Override
		public void run() {
			execute();
			// Runs on the Timer thread; after the tenth short-mode poll the schedule is switched
			// back to long mode.
			noticeCount++;
			if (noticeMode == NOTICE_MODE_SHOT
					&& noticeCount >= NOTICE_SHOT_MAX_COUNT) {
				setNoticeMode(NOTICE_MODE_LONG);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void noticeAction(String userid, String password) {
		// The last stored message id lets the server return only newer items; 0 means none seen
		// yet.
		int msgid = getUserPreferences(userid).getInt("msgid", 0);
		ContentValues values = new ContentValues();
		values.put("msgid", msgid);
		values.put("uid", userid);
		values.put("pwd", password);
		JSONObject json = NetTools.getInstance().requestAction("Query_News",
				values);
		try {
			if (json != null) {
				int result = json.getInt("result");
				if (result == 0) {
					JSONArray array = json.getJSONArray("news");
					Message msg = new Message();
					msg.what = MSG_NOTICE;
					msg.obj = array;
					// The array is handed to the handler before the banners are fetched, so items
					// can be stored and alerted before their images exist.
					mHandler.sendMessage(msg);
					if (array != null && array.length() > 0) {
						JSONObject object;
						String bannerUrl;
						for (int i = 0, len = array.length(); i < len; i++) {
							object = array.getJSONObject(i);
							bannerUrl = object.getString("bannerUrl");
							// Each banner is saved under the news id, for example news id 42
							// becomes the file "news_42".
							downPic(bannerUrl, "news_"
									+ object.getInt("newsId"));
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "noticeAction exception:" + e.toString());
		}
	}

	/**
	 * 自动软件升级
	 * 
	 * @param context
	 *            context
	 */
	@SuppressWarnings("unused")
	void autoCheckUpgrade(Context context) {
		String userid = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
				.getString("username", null);
		// Upgrade checks are skipped until an account is stored.
		if (userid == null)
			return;
		ContentValues values = new ContentValues();
		values.put("packageName", getPackageName());
		JSONObject json = NetTools.getInstance().requestAction("upgrade",
				values);
		try {
			int result = json.getInt("result");
			String version = json.getString("version");
			String description = json.getString("description");
			String downUrl = json.getString("downUrl");
			int versionCode = json.getInt("upgradeCode");
			// Only the exact string "y" makes the update mandatory, which makes the dialog
			// non-cancelable.
			boolean must = "y".equals(json.get("must"));
			// 如果更新等级大于app等级，提示升级
			int appVCode = Tools.getVersionCode(this);
			// The dialog is queued only when the server's upgradeCode is greater than the
			// installed version code; a null or incomplete response throws and is ignored.
			if (versionCode > appVCode) {
				MessageData data = new MessageData();
				data.setAction("UpdateActivity");
				data.setActionName("马上更新");
				data.setCancel(!must);
				data.setTitle("更新提示");
				data.setContent(description);
				data.setData3(description);
				data.setData(downUrl);
				data.temp = true;
				MessageHelper.getInstance().addToDialog(userid, data);
				sendBroadcast(new Intent(ACTION_NOTICE_MSG));
			}
		} catch (Exception e) {
		}
	}

	private boolean downPic(String bannerUrl, String name) {
		boolean ret = false;
		try {
			byte[] data = NetTools.httpGetter(bannerUrl);
			// The bytes are written only if they decode as a bitmap, overwriting any earlier file
			// of the same name, and true is returned only then.
			if (data != null) {
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bmp == null) {
					Log.w(THIS_FILE, "can't downPic:" + bannerUrl);
				} else {
					OutputStream out = openFileOutput(name, MODE_PRIVATE);
					try {
						out.write(data);
					} finally {
						out.close();
					}
					ret = true;
				}
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "downPic exception:" + e.getMessage());
		}
		return ret;
	}

}
