/*
 * Runs the screen for a SIP call in progress. It works out the remote number from the "phone"
 * extra or the session's remote contact, fills in name, area and photo, and animates waiting dots.
 * Call-state callbacks from SipCallActivity enable speaker, mute and keypad on the first CONFIRMED
 * state and start a once-a-second timer driven by mHandler. Media callbacks keep the speaker and
 * mute buttons in step. While the screen is paused and the call is not hung up, a notification
 * that reopens this activity is posted and refreshed with the elapsed time. Hanging up finishes
 * the activity two seconds later.
 */
package com.ixrozo.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.helper.NotifiManager;
import com.ixrozo.objects.ContactData;
import com.ixrozo.objects.PhoneData;
import com.ixrozo.utils.ContactUtil;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.BaseDialog;
import com.ixrozo.voip.CallMediaControl;
import com.ixrozo.voip.SipCallActivity;
import com.ixrozo.voip.UserAgent;
import com.ixrozo.voip.api.MediaState;
import com.ixrozo.voip.api.SipCallSession;
import com.ixrozo.voip.api.SipConfigManager;
import com.ixrozo.voip.utils.CallsUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IncallActivity extends SipCallActivity implements View.OnClickListener {

	/**
	 * Used both as the notification id and as the request code of its PendingIntent.
	 */
	public static final int NOTIFY_COME_BACK = 8438241;

	public static final String CONTACT_ID = "sip.contact.id";
	/**
	 * Stored as false in SipConfigManager preferences on every resume.
	 */
	private static final String INCALL_FLAG = "sip.incall.flag";
	/**
	 * Key under which updateCallTime puts callStartTime into the notification's intent.
	 */
	private static final String CALL_START_TIME = "sipCallTime";

	private static final String THIS_FILE = "IncallActivity";

	private SipCallSession initialSession;
	private boolean isBackground;
	/**
	 * Stays 0 until the call first reaches CONFIRMED. That zero check lets the timer start only
	 * once.
	 */
	private long callStartTime;

	private TextView callTextView, stateTextView, nameTextView, areaTextView;
	private ImageView imgPerson;
	private ImageButton bt_speaker, bt_mute;
	/**
	 * Static so isActive can be read without an instance. It is true while the screen is paused
	 * during a call that has not been hung up.
	 */
	private static boolean mActive = false;
	/**
	 * Once set, onPause and updateCallTime stop posting the call notification.
	 */
	private boolean isHangup;

	private int callState;

	private Runnable runnabletime;
	/**
	 * Index of the lit waiting dot, cycled by the runnable built in point.
	 */
	private int curIndex = 0;

	private static final int MSG_DELAY_HANDUP = 234134;
	private static final int MSG_UPDATE_CALL_TIME = 19323;
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Arrives two seconds after the hang-up button; it finishes the screen and marks SIP
			// inactive.
			case MSG_DELAY_HANDUP:
				finish();
				Log.w(THIS_FILE, "---------- delay handup------->");
				UserAgent.getInstance().setSipActive(false);
				break;
			case MSG_UPDATE_CALL_TIME:
				updateCallTime();
				break;
			}
		}
	};

	/**
	 * 选键id
	 */
	private final static int[] DTMF_IDS = { R.id.dtmf_1, R.id.dtmf_2,
			R.id.dtmf_3, R.id.dtmf_4, R.id.dtmf_5, R.id.dtmf_6, R.id.dtmf_7,
			R.id.dtmf_8, R.id.dtmf_9, R.id.dtmf_s, R.id.dtmf_0, R.id.dtmf_p, };
	/**
	 * 选键title
	 */
	private final static String[] DTMF_TITLES = { "1", "2", "3", "4", "5", "6",
			"7", "8", "9", "*", "0", "#" };
	/**
	 * 选键subtitle
	 */
	private final static String[] DTMF_SUBTITLES = { " ", "ABC", "DEF", "GHI",
			"JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "", "" };

	/**
	 * DTMF_TONE and DTMF_KEYCODE are parallel to DTMF_IDS.
	 */
	private final static int[] DTMF_TONE = { ToneGenerator.TONE_DTMF_1,
			ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4,
			ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
			ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S,
			ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_P, };
	private final static int[] DTMF_KEYCODE = { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2,
			KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6,
			KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_STAR,
			KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_POUND, };

	/**
	 * Becomes true once the keypad layout has been inflated and wired, so later toggles only
	 * switch visibility.
	 */
	private boolean padInit;

	/**
	 * 按键点击事件
	 */
	private View.OnClickListener dtmfListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Example: tapping dtmf_s gives index 9. That sends KEYCODE_STAR with TONE_DTMF_S and
			// appends "*" to tv_dtmf_box.
			int index = 0;
			for (int i = 0; i < DTMF_IDS.length; i++) {
				if (DTMF_IDS[i] == v.getId()) {
					index = i;
					break;
				}
			}

			OnDtmf(DTMF_KEYCODE[index], DTMF_TONE[index]);
			TextView tv = (TextView) findViewById(R.id.tv_dtmf_box);
			String res = tv.getText().toString();
			tv.setText(res + DTMF_TITLES[index]);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_call);

		callTextView = (TextView) findViewById(R.id.tv_call_time);
		callTextView.setVisibility(View.GONE);
		stateTextView = (TextView) findViewById(R.id.tv_callstate);

		nameTextView = (TextView) findViewById(R.id.txt_call_name);
		areaTextView = (TextView) findViewById(R.id.txt_Location_Info);
		imgPerson = (ImageView) findViewById(R.id.img_person);

		bt_speaker = (ImageButton) findViewById(R.id.bt_speaker);
		bt_mute = (ImageButton) findViewById(R.id.bt_mute);

		findViewById(R.id.bt_handup).setOnClickListener(this);
		findViewById(R.id.bt_speaker).setOnClickListener(this);
		findViewById(R.id.bt_mute).setOnClickListener(this);
		findViewById(R.id.iv_control).setOnClickListener(this);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.bt_dtmf_pad).setOnClickListener(this);

		bt_speaker.setClickable(false);
		bt_mute.setClickable(false);

		ImageView ivdisplay = (ImageView) findViewById(R.id.iv_display);

		String phone = getIntent().getStringExtra("phone");

		// The session is handed to initCallSession in SipCallActivity, and the same extra is read
		// again below for the UI.
		initialSession = getIntent().getParcelableExtra("call_info");
		initCallSession(initialSession);

		// init UI
		SipCallSession callInfo = getIntent().getParcelableExtra("call_info");
		// The lazy group captures the text between "<sip:" and the first "@", so "<sip:1001@host>"
		// gives "1001". With no match, onCreate returns before the name, area and dots are set up.
		if (callInfo != null && phone == null) {
			Pattern p = Pattern.compile("<sip:(.+?)@");
			Matcher m = p.matcher(callInfo.getRemoteContact());
			if (!m.find()) {
				return;
			}
			phone = m.group(1);
		}

		// Drops the first character. If the rest passes Tools.isMobileNumber, that rest becomes
		// the phone used for lookups.
		String number = phone.substring(1);
		if (Tools.isMobileNumber(number)) {
			phone = number;
		}

		// A caller shown as "anonymous" gets the closed-eye icon.
		boolean displayEnable = !"anonymous".equals(phone);
		if (displayEnable) {
			ivdisplay.setImageResource(R.drawable.bg_dialback_eye);
		} else {
			ivdisplay.setImageResource(R.drawable.bg_dialback_eye_close);
		}
		String area = "";

		// A saved contact supplies name, rounded photo and area. Otherwise PhoneData derives the
		// area and display form from the number alone.
		ContactData cd = ContactUtil.getInstance().getContactData(phone);
		if (cd != null) {
			nameTextView.setText(cd.name);
			Bitmap headimage = cd.getHeadImage();
			if (headimage != null) {
				imgPerson.setImageBitmap(Tools.toRoundBitmap(headimage));
			}
			area = cd.getAreaByPhone(phone);
		} else {
			PhoneData pd = new PhoneData();
			pd.setPhone(phone);
			area = pd.getArea();
			nameTextView.setText(pd.getDisplayPhone());
		}
		areaTextView.setText(area);

		point();
		sendBroadcast(new Intent("cn.wjt.clear.kepadnum"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming to the foreground clears the notification, the preference flag and the active
		// flag.
		isBackground = false;
		NotifiManager.cancel(this, NOTIFY_COME_BACK);
		SipConfigManager.setPreferenceBooleanValue(getApplicationContext(),
				INCALL_FLAG, false);
		setActive(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isBackground = true;
		// The notification intent targets this activity so a tap brings the call screen back.
		if (!isHangup) {
			String name = getResources().getString(R.string.app_name);
			Intent intent = new Intent(this, IncallActivity.class);

			showNotification(
					this,
					intent,
					name + "直拨",
					"与" + nameTextView.getText() + "正在通话中...",
					NOTIFY_COME_BACK);
			setActive(true);
		}
	}

	public static boolean isActive() {
		return mActive;
	}

	private void setActive(final boolean active) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The write to the static flag happens on the UI thread.
				mActive = active;
			}
		});
	}

	/**
	 * Left empty so the back key cannot leave the call screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		// Only the session is set up again; the name, area and photo set in onCreate stay as they
		// were.
		initialSession = intent.getParcelableExtra("call_info");
		initCallSession(initialSession);

	}

	@Override
	protected void onDestroy() {
		// Removing the pending timer tick and dot runnable stops both self-rescheduling chains
		// from firing after destroy.
		mHandler.removeMessages(MSG_UPDATE_CALL_TIME);
		if (runnabletime != null) {
			mHandler.removeCallbacks(runnabletime);
		}
		super.onDestroy();
		NotifiManager.cancel(this, NOTIFY_COME_BACK);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_handup) {
			isHangup = true;
			// Finishing is delayed 2000 ms through MSG_DELAY_HANDUP, which also marks SIP
			// inactive.
			handup();
			mHandler.sendEmptyMessageDelayed(MSG_DELAY_HANDUP, 2000);
		} else if (v.getId() == R.id.bt_speaker) {
			// The code sent depends on the button's selected state, which onMediaStateChange keeps
			// matched to the actual media state.
			onTrigger(bt_speaker.isSelected() ? 10 : 9);
		} else if (v.getId() == R.id.bt_mute) {
			onTrigger(bt_mute.isSelected() ? 6 : 5);
		} else if (v.getId() == R.id.iv_control) {
			Intent intent = new Intent(this, CallMediaControl.class);
			startActivity(intent);
		} else if (v.getId() == R.id.bt_dtmf_pad) {
			ImageButton ib = (ImageButton) v;
			// When the pad button is selected, the keypad shows and the main call panel hides; a
			// second tap reverses this.
			ib.setSelected(!ib.isSelected());
			showDtmfPad(v.isSelected());
		} else if (v.getId() == R.id.iv_back) {
			final BaseDialog dialog = new BaseDialog(this);
			dialog.setTitle("温馨提示");
			dialog.setMessage("是否结束本次通话");
			dialog.setCancelButton(R.string.comm_cancel);
			dialog.setOtherButtons(new int[] { R.string.comm_ok });
			dialog.show();
			dialog.setListener(new BaseDialog.ActionListener() {
				@Override
				public void onClick(BaseDialog dialog, int buttonIndex) {
					// Only index 1, the OK button, hangs up. It finishes at once, without the
					// two-second delay the hang-up button uses.
					if (buttonIndex == 1) {
						isHangup = true;
						handup();
						UserAgent.getInstance().setSipActive(false);
						finish();
					}
				}
			});
		}
	}

	private void updateCallTime() {
		// Example: 125,000 ms elapsed gives 125 s, shown as "02:05". Minutes do not wrap at 60, so
		// 3,700 s shows "61:40".
		long duration = System.currentTimeMillis() - callStartTime;
		int totalSecond = (int) (duration / 1000);
		int minute = totalSecond / 60;
		int second = totalSecond % 60;

		String callTime = String.format("%02d:%02d", minute, second);
		callTextView.setText(callTime);
		// In the background, the notification is reposted every tick with the new time; in the
		// foreground it is cancelled.
		if (isBackground && !isHangup) {
			Intent intent = new Intent(this, IncallActivity.class);
			intent.putExtra(CALL_START_TIME, callStartTime);
			String name = getResources().getString(R.string.app_name);
			showNotification(
					this,
					intent,
					name + "直拨 - " + callTime,
					"与" + nameTextView.getText() + "正在通话中...",
					NOTIFY_COME_BACK);
		} else {
			NotifiManager.cancel(this, NOTIFY_COME_BACK);
		}

		// Reschedules itself every second until onDestroy removes the pending message.
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE_CALL_TIME, 1000);
	}

	@Override
	protected void onCallStateChanged(int callState) {
		super.onCallStateChanged(callState);
		this.callState = callState;

        stateTextView.setText(CallsUtils.getStringCallState(callState, this ));
		// The callStartTime check keeps a repeated CONFIRMED state from resetting the clock or
		// starting a second tick chain.
		if (callState == SipCallSession.InvState.CONFIRMED
				&& callStartTime == 0) {
			bt_speaker.setClickable(true);
			bt_mute.setClickable(true);
			callStartTime = System.currentTimeMillis();
			findViewById(R.id.rtly_bar).setVisibility(View.GONE);

			findViewById(R.id.bt_dtmf_pad).setEnabled(true);
			findViewById(R.id.bt_mute).setEnabled(true);
			findViewById(R.id.bt_speaker).setEnabled(true);

			callTextView.setVisibility(View.VISIBLE);
			updateCallTime();
		} else if (callState == SipCallSession.InvState.DISCONNECTED) {
			NotifiManager.cancel(this, NOTIFY_COME_BACK);
		}
	}

	@Override
	protected void onMediaStateChange(MediaState state) {
		super.onMediaStateChange(state);

		ImageButton muteImageView = (ImageButton) findViewById(R.id.bt_mute);
		ImageButton speakerImageView = (ImageButton) findViewById(R.id.bt_speaker);

		// Selected state mirrors the media state, so the next tap sends the opposite trigger.
		speakerImageView.setSelected(state.isSpeakerphoneOn);
		muteImageView.setSelected(state.isMicrophoneMute);

	}

	private void point() {
		final LinearLayout layPoint = (LinearLayout) findViewById(R.id.layPoint);
		// Example with 3 dots: the lit dot goes 0, 1, 2, then curIndex wraps to 0. It reschedules
		// every second until onDestroy removes it.
		runnabletime = new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < layPoint.getChildCount(); i++) {
					ImageView iv = (ImageView) layPoint.getChildAt(i);
					if (curIndex == i) {// 改变小圆点
						iv.setImageResource(R.drawable.bg_dialback_pointlinght);
					} else {
						iv.setImageResource(R.drawable.bg_dialback_point);
					}
				}
				curIndex++;

				mHandler.postDelayed(this, 1000);
				if (curIndex == layPoint.getChildCount()) {
					curIndex = 0;
				}
			}
		};
		mHandler.post(runnabletime);
	}

	public static void showNotification(Context context, Intent intent,
			String title, String tickerText, int id) {
		// FLAG_AUTO_CANCEL dismisses the notification when tapped. FLAG_UPDATE_CURRENT makes each
		// repost replace the extras in the existing PendingIntent, so the stored start time stays
		// current.
		Notification notification = new Notification(R.drawable.icon, null,
				System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		PendingIntent contentIntent = PendingIntent.getActivity(context, id,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification
				.setLatestEventInfo(context, title, tickerText, contentIntent);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);
	}

	private void showDtmfPad(boolean show) {
		LinearLayout dtmfLayout = (LinearLayout) findViewById(R.id.llyt_dtmf);
		dtmfLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.llyt_incall_main).setVisibility(
				show ? View.GONE : View.VISIBLE);

		// The visibility switch runs on every call, but inflation and listener wiring happen only
		// on the first call.
		if (padInit) {
			return;
		}
		padInit = true;

		View v = LinearLayout.inflate(this, R.layout.include_dtmf_keypad, null);
		dtmfLayout.addView(v);

		for (int i = 0; i < DTMF_IDS.length; i++) {
			View dtmf = v.findViewById(DTMF_IDS[i]);
			dtmf.setOnClickListener(dtmfListener);

			TextView titleView = (TextView) dtmf.findViewById(R.id.tv_dtmf_title);
			TextView subtitleView = (TextView) dtmf.findViewById(R.id.tv_dtmf_subtitle);

			titleView.setText(DTMF_TITLES[i]);
			subtitleView.setText(DTMF_SUBTITLES[i]);
			// The subtitles of "*", "0" and "#" are empty, so they are hidden. Key "1" has a
			// single space, which is not empty, so its subtitle stays visible.
			subtitleView.setVisibility(TextUtils.isEmpty(DTMF_SUBTITLES[i]) ? View.GONE : View.VISIBLE);
		}
	}
}
