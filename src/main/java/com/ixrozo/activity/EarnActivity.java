/*
 * Lists the user's "center" message groups as tappable rows and opens MessageActivity for the
 * category of the row that was tapped. loadData rebuilds the list when the screen is created and
 * again whenever the "cn.wjt.notice.center" broadcast arrives. Row icons come from an UpdateADS
 * instance that is handed mHandler, and message 3 on that handler repaints them. A runnable, when
 * run, polls the foreground task about once a second and calls queryGift after another app has
 * stayed on top for more than 30000 ms. The static isRun flag stops that runnable. Back must be
 * pressed twice within 2300 ms to close the app.
 */
package com.ixrozo.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.core.AsyncHttp;
import com.ixrozo.core.NetTools;
import com.ixrozo.data.MessageData;
import com.ixrozo.data.UserData;
import com.ixrozo.helper.MessageHelper;
import com.ixrozo.helper.UpdateADS;
import com.ixrozo.utils.Tools;

import java.util.List;

import org.json.JSONObject;

public class EarnActivity extends AdsActivity implements View.OnClickListener {
	private static final String THIS_FILE = "EarnActivity";

	private LinearLayout contentView;
	private View noneTipsView;

	/**
	 * Milliseconds the runnable has counted while the watched package stayed on top.
	 */
	private int runTotalTime;

	public static String insuranceUrl;

	/**
	 * Icon view of each current row, in list order; updatePageIconImage uses each icon's tag,
	 * which holds the category, as the image key.
	 */
	private ImageView[] pageImageView;
	/**
	 * Static, so it is shared across instances; onDestroy, onActivityResult for request 11111 and
	 * the runnable itself after a reward all clear it, which ends the runnable's loops.
	 */
	private static boolean isRun;
	private UpdateADS iconUA;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab_find);
		init();
		initAdsView();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.wjt.notice.center");
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		isRun = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateAds();
	}

	private void init() {
		setCustomTitle(R.string.tab_news, false);
		contentView = (LinearLayout) findViewById(R.id.llyt_news);
		noneTipsView = findViewById(R.id.none_tips);
		// mHandler is passed in here; its message 3 repaints the row icons.
		iconUA = new UpdateADS(this, "QueryNewsImg", mHandler, "News");
		iconUA.updateADS();

		loadData();
	}

	/**
	 * Rows from the latest loadData call; onClick maps a row's tag index back into this list.
	 */
	private List<MessageData> list;

	private void loadData() {
		list = MessageHelper.getInstance().queryGroup(
				UserData.getInstance().kcid, "center");

		// Old rows are removed so that a broadcast rebuilds the list instead of appending to it,
		// and pageImageView is resized to match.
		contentView.removeAllViews();
		pageImageView = new ImageView[list.size()];
		for (int i = 0; i < list.size(); i++) {
			MessageData md = list.get(i);
			View v = LinearLayout.inflate(this, R.layout.include_news_item,
					null);
			ImageView iconImageView = (ImageView) v.findViewById(R.id.iv_icon);
			TextView typeTextView = (TextView) v.findViewById(R.id.tv_type);
			TextView contentTextView = (TextView) v
					.findViewById(R.id.tv_content);
			TextView timeTextView = (TextView) v.findViewById(R.id.tv_time);
			View countTextView = v.findViewById(R.id.tv_message_count);
			int count = MessageHelper.getInstance().queryUnreadCount(
					UserData.getInstance().kcid, md.getCategory(), "center");
			// The unread badge is hidden when the category has zero unread center messages.
			countTextView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);

			typeTextView.setText(md.getCategory());
			contentTextView.setText(md.getContent());
			timeTextView.setText(md.getTimeString());
			iconImageView.setTag(md.getCategory());
			pageImageView[i] = iconImageView;
			contentView.addView(v);
			// The row's position becomes its tag so onClick can find its MessageData.
			v.setTag(i);
			v.setOnClickListener(this);
		}

		// An empty list shows noneTipsView instead of the rows.
		noneTipsView.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
		contentView.setVisibility(list.size() == 0 ? View.GONE : View.VISIBLE);

		updatePageIconImage();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("cn.wjt.notice.center".equals(intent.getAction())) {
				loadData();
			}
		}
	};

	private void updatePageIconImage() {
		// Returns early before the first loadData call or when the list is empty.
		if (pageImageView == null || pageImageView.length <= 0)
			return;
		for (ImageView iv : pageImageView) {
			String page = (String) iv.getTag();
			Bitmap icon = iconUA.getBitmap(page);
			// An icon with no bitmap yet keeps its layout image. Otherwise the pressed, focused
			// and selected states use the filtered copy, and the empty state set, added last,
			// matches every state and so serves as the fallback with the original bitmap.
			if (icon != null) {
				StateListDrawable drawable = new StateListDrawable();
				Bitmap bitmapS = toWhitescale(icon);
				Drawable drawableS = null;
				if (bitmapS != null) {
					drawableS = new BitmapDrawable(bitmapS);
					drawable.addState(new int[] { android.R.attr.state_pressed },
							drawableS);
					drawable.addState(new int[] { android.R.attr.state_focused },
							drawableS);
					drawable.addState(new int[] { android.R.attr.state_selected },
							drawableS);
				}
				drawable.addState(new int[] {}, new BitmapDrawable(icon));
				iv.setImageDrawable(drawable);
			}
		}
	}

	private Bitmap toWhitescale(Bitmap bmpOriginal) {
		// Returns null for null input; otherwise it draws the source at the origin into a new
		// ARGB_8888 bitmap of the same size through a ColorMatrix filter built from the fixed
		// array.
		Bitmap bmpNew = null;
		if (bmpOriginal != null) {
			int width, height;
			height = bmpOriginal.getHeight();
			width = bmpOriginal.getWidth();
			bmpNew = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmpNew);
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0f);
			float[] array = { 0f, 1f, +1f, +1f, 0f, 0f, +1f, +1f, +1f, 0f, 0f,
					+1f, +1f, +1f, 0f, 0f, 0f, 0f, +1f, 0f };
			cm.set(array);
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(f);
			c.drawBitmap(bmpOriginal, 0, 0, paint);
		}
		return bmpNew;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llyt_news:
			// The tag set in loadData is the row's index into list.
			int index = (Integer) v.getTag();
			MessageData md = list.get(index);
			Intent intent = new Intent(this, MessageActivity.class);
			intent.putExtra("category", md.getCategory());
			gotoActivity(intent);
			break;

		default:
			break;
		}
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			isRun = true;
			runTotalTime = 0;
			// This local flag shadows the static one and only ends the first loop; clearing the
			// static one ends both.
			boolean isRun = true;
			// Phase one polls until a package other than this app and "android" is on top, and
			// remembers that package as packName.
			String packName = "";
			while (isRun && EarnActivity.isRun) {
				if ("android".equals(getTaskPackageName())
						|| getPackageName().equals(getTaskPackageName())) {
					// do nothing, 系统或者应用在首页
				} else {
					packName = getTaskPackageName();
					isRun = false;
					Log.d(THIS_FILE, "packName:" + packName + "-----isRun:"
							+ EarnActivity.isRun);
				}
			}

			// Phase two adds 1000 ms on each poll that still finds packName on top. For example,
			// the 31st such poll reaches 31000, which exceeds 30000, so the flag is cleared and
			// queryGift runs once.
			while (EarnActivity.isRun) {
				String currentPackName = getTaskPackageName();
				if (packName.equals(currentPackName)) {
					if (!"android".equals(currentPackName)) {
						runTotalTime += 1000;
						Log.d(THIS_FILE, "应用市场包名：" + currentPackName + ",运行时间："
								+ runTotalTime);
						if (runTotalTime > 30000) {
							EarnActivity.isRun = false;
							runTotalTime = 0;
							queryGift();
						}
					}
				}
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
				updatePageIconImage();
				break;
			}
		}
	};

	/**
	 * Sleeps one second before each lookup, which paces both of the runnable's loops; returns ""
	 * when the task list is empty or the call throws.
	 */
	private String getTaskPackageName() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		String runningActivityPackageName = "";
		try {
			Thread.sleep(1000);
			List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
					.getRunningTasks(1);
			if (!runningTaskInfos.isEmpty()) {
				ComponentName topActivity = runningTaskInfos.get(0).topActivity;
				runningActivityPackageName = topActivity.getPackageName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return runningActivityPackageName;
	}

	private void queryGift() {
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {

			@Override
			public Object doInBackground() {
				String action = "goodComment";
				return NetTools.getInstance().requestAction(action);
			}

			@Override
			public void onPostExecute(Object result) {
				JSONObject json = (JSONObject) result;
				String reason = "";
				try {
					reason = Tools.getJsonReason(json);
					// Results 0 and 53 both store the kcid under EARN_HAOPING_FIRST and return,
					// but only result 0 also toasts the reward and refreshes the balance. Any
					// other result, or a null json, toasts reason instead.
					if (json != null
							&& (json.getInt("result") == 0 || json
									.getInt("result") == 53)) {
						getDefaultPreferences()
								.edit()
								.putString("EARN_HAOPING_FIRST",
										UserData.getInstance().kcid).commit();
						if (json.getInt("result") == 0) {
							showToast("您获得了3分钟赠送话费！");
							getApp().updateBalance();
						}
						return;
					}
				} catch (Exception e) {
					// Any exception replaces the server reason with a fixed busy message.
					reason = "系统繁忙(886), 请稍后再试!";
				}
				showToast(reason);
			}
		};
		new AsyncHttp(EarnActivity.this, handler).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A return for request code 11111 clears the static flag, which stops the runnable's
		// loops.
		if (requestCode == 11111) {
			isRun = false;
		}
	}

	/**
	 * Event time of the back press that last showed the exit toast.
	 */
	private long time;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
		// Back is handled here only when findActionBarTabsShowAtBottom() is false. For example,
		// presses at 10000 and 11500 ms differ by 1500, which is under 2300, so the app closes;
		// otherwise the toast is shown and time is reset.
		if (keyCode == KeyEvent.KEYCODE_BACK && !findActionBarTabsShowAtBottom()) {
			if (event.getEventTime() - time < 2300) {
				closeApp();
			} else {
				showToast("再按一次退出");
				time = event.getEventTime();
			}
			handle = true;
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}
}
