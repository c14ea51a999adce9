/*
 * Builds the home list with one row per message category for the current user, each showing the
 * category, latest content, time, an unread badge and a category icon. loadData rebuilds all rows
 * from MessageHelper and is rerun whenever the "cn.wjt.notice.center" broadcast arrives, which the
 * message page sends after marking read or deleting. Icons come from UpdateADS keyed by category;
 * when it posts message 3 to the handler, the icons are redrawn with a filtered copy for pressed,
 * focused and selected states. Tapping a row opens the message page for that category, and a quick
 * double back press hides the app.
 */
package com.ixrozo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.data.MessageData;
import com.ixrozo.data.UserData;
import com.ixrozo.helper.MessageHelper;
import com.ixrozo.helper.UpdateADS;
import com.ixrozo.utils.Tools;

import java.util.List;

/**
 * 新首页
 */
public class NewsActivity extends BaseActivity implements View.OnClickListener {
	private static final String THIS_FILE = "NewsActivity";

	private View noneTipsView;
	private LinearLayout contentView;
	private List<MessageData> list;
	private UpdateADS ua;

	/**
	 * Parallel to list: the icon view at each row position, tagged with its category so
	 * updatePageIconImage can look up its bitmap.
	 */
	private ImageView[] pageImageView;

	/**
	 * Event time of the last back press that showed the exit toast, used for the double-press
	 * window.
	 */
	private long time = 0;
	/** 广播监听器 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			if ("cn.wjt.notice.center".equals(intent.getAction())) {
				loadData();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_news);
		setCustomTitle(R.string.tab_news, false);

		// ua is created before init because loadData ends in updatePageIconImage, which reads ua;
		// mHandler is already set here as field initializers run before onCreate.
		ua = new UpdateADS(this, "QueryNewsImg", mHandler, "News");
		ua.updateADS();

		init();

		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.wjt.notice.center");
		// Registered here and unregistered in onDestroy, so refreshes happen for the whole life of
		// the page.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(receiver);
	}

	private void init() {
		noneTipsView = findViewById(R.id.none_tips);
		contentView = (LinearLayout) findViewById(R.id.ll_news_content);

		loadData();
	}

	private void loadData() {
		list = MessageHelper.getInstance().queryGroup(UserData.getInstance().kcid);
		// Old rows and the icon array are discarded so a reload never appends duplicates.
		contentView.removeAllViews();

		pageImageView = new ImageView[list.size()];

		for (int position = 0; position < list.size(); position++) {
			MessageData md = list.get(position);
			View v = LinearLayout.inflate(this, R.layout.include_news_item, null);
			ImageView iconImageView = (ImageView) v.findViewById(R.id.iv_icon);
			TextView typeTextView = (TextView) v.findViewById(R.id.tv_type);
			TextView contentTextView = (TextView) v.findViewById(R.id.tv_content);
			TextView timeTextView = (TextView) v.findViewById(R.id.tv_time);
			View countTextView = v.findViewById(R.id.tv_message_count);
			// The badge only shows or hides; the count itself is not displayed.
			int count = MessageHelper.getInstance().queryUnreadCount(UserData.getInstance().kcid, md.getCategory(),
					"center");
			countTextView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);

			typeTextView.setText(md.getCategory());
			contentTextView.setText(md.getContent());
			timeTextView.setText(md.getTimeString());

			iconImageView.setTag(md.getCategory());
			pageImageView[position] = iconImageView;

			contentView.addView(v);
			// The row's tag is its position, which onClick uses to find the category in list.
			v.setTag(Integer.valueOf(position));
			v.setOnClickListener(this);
		}
		noneTipsView.setVisibility(list.size() != 0 ? View.GONE : View.VISIBLE);

		updatePageIconImage();
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// Sent from UpdateADS once icon images are available; every other code is ignored.
			case 3:// 更新图片方式
				updatePageIconImage();
				break;
			default:
				break;
			}
		}
	};

	private void updatePageIconImage() {
		// Nothing to do before the first load or when the user has no categories.
		if (pageImageView == null || pageImageView.length <= 0) {
			return;
		}
		for (ImageView iv : pageImageView) {
			String page = (String) iv.getTag();
			// Rows whose bitmap is not available keep the icon from the layout.
			Bitmap icon = ua.getBitmap(page);
			if (icon != null) {
				StateListDrawable drawable = new StateListDrawable();
				Bitmap stateBitmap = toWhitescale(icon);
				if (stateBitmap != null) {
					BitmapDrawable stateDrawable = new BitmapDrawable(stateBitmap);
					drawable.addState(new int[] { android.R.attr.state_pressed }, stateDrawable);
					drawable.addState(new int[] { android.R.attr.state_focused }, stateDrawable);
					drawable.addState(new int[] { android.R.attr.state_selected }, stateDrawable);
				}
				// The catch-all empty state is added last because StateListDrawable uses the first
				// matching state, so the filtered image wins while pressed, focused or selected.
				drawable.addState(new int[] {}, new BitmapDrawable(icon));
				iv.setImageDrawable(drawable);
			}
		}
	}

	@Override
	protected void initActionBar() {

	}

	/**
	 * Draws the source through a color-matrix filter into a new ARGB_8888 bitmap of the same size;
	 * a null source gives null, which skips the extra states.
	 */
	private Bitmap toWhitescale(Bitmap bmpOriginal) {
		Bitmap bitmap = null;
		if (bmpOriginal != null) {
			int height = bmpOriginal.getHeight();
			int width = bmpOriginal.getWidth();
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			// 饱和度设置为0
			cm.setSaturation(0);
			cm.set(new float[] { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f,
					0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f });
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(f);
			c.drawBitmap(bmpOriginal, 0, 0, paint);
		}
		return bitmap;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !findActionBarTabsShowAtBottom()) {
			// For example a first press at 10000 ms records the time, and a second at 11500 ms is
			// 1500 ms later, under 2300, so the app is hidden; a later second press only shows the
			// toast again.
			if (event.getEventTime() - time < 2300) {
				Tools.hideApp(this);
			} else {
				showToast("再按一次退出");
				time = event.getEventTime();
			}
			// Back is consumed here only when findActionBarTabsShowAtBottom returns false;
			// otherwise the base class handles it.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		MessageData md = list.get(index);
		Intent intent = new Intent(this, MessageActivity.class);
		// No notifyId is passed, so the message page marks and shows the whole category.
		intent.putExtra("category", md.getCategory());
		gotoActivity(intent);
	}
}
