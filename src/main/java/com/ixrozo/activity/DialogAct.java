/*
 * Hosts a small dialog layout whose content is chosen by the launching intent's action: queued
 * notices, a sign-in prompt, a finished download with an install button, or first-registration
 * account details. Notices go into a static queue shared by every instance; showNextNotice pops
 * them one at a time and finishes the activity when the queue is empty. onDismiss plays an exit
 * animation on the dialog view and, when it ends, shows the next notice, so each OK press advances
 * the queue.
 */
package com.ixrozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.data.MessageData;
import com.ixrozo.utils.DownloadUtil;
import com.ixrozo.utils.Tools;

import java.io.File;
import java.util.Vector;

/**
 * 弹窗
 */
public class DialogAct extends BaseActivity {
	private TextView tvTitle, tvMsg;
	private Button btnOk, btnCancel;
	/**
	 * Set by showNotice so this instance starts the notice chain only once.
	 */
	private boolean isShowing;
	private View dialog;
	/**
	 * Static, so it outlives a finished instance; Vector gives synchronized access.
	 */
	private static Vector<MessageData> msgList = new Vector<MessageData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog);
		dialog = findViewById(R.id.dialog);
		tvTitle = (TextView) findViewById(R.id.dialog_title);
		tvMsg = (TextView) findViewById(R.id.dialog_msg);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		Intent intent = getIntent();
		// An action not listed here leaves the layout as inflated.
		if ("cn.wjt.notice.pop".equals(intent.getAction())) {
			showNotice(intent);
		} else if ("cn.wjt.signin".equals(intent.getAction())) {
			showSignin(intent);
		} else if ("com.ixrozo.downloaded".equals(intent.getAction())) {
			downloaded(intent);
		} else if ("firstRegist".equals(intent.getAction())) {
			firstRegist();
		}
	}

	private void firstRegist() {
		TextView tv = (TextView) findViewById(R.id.dialog_msg);
		// Values come from the default preferences; a missing key is concatenated as the text
		// "null".
		tv.setText("\n你的账号：" + getDefaultPreferences().getString("username", null) + ",\n你的密码：" + getDefaultPreferences().getString("password", null) + "。\n请妥善保管！\n");
		btnOk.setVisibility(View.VISIBLE);
		btnOk.setText(R.string.comm_know);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void downloaded(Intent intent) {
		final String path = DownloadUtil.getInstance().getSavePath(this);
		if (path != null) {
			// "/sdcard/dl/app.apk" yields "/app.apk" and then "app.apk" once the slash is removed.
			String filename = path.substring(path.lastIndexOf('/')).replaceAll("/", "");
			tvMsg.setText("\n" + filename + "已下载完成！\n");
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setText(R.string.about_instal);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Tools.openFile(new File(path));
					} catch (Exception e) {
						e.printStackTrace();
					}
					finish();
				}
			});
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setText(R.string.later_say);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A menu key release stops here and is not passed to super.
		if(keyCode == KeyEvent.KEYCODE_MENU){
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/** 消息公告 */
	protected void showNotice(Intent intent) {
		// A missing "news" extra adds nothing; if the queue is also empty, showNextNotice
		// finishes.
		MessageData md = (MessageData) intent.getSerializableExtra("news");
		if (md != null) {
			msgList.add(md);
		}
		if (!isShowing) {
			isShowing = true;
			showNextNotice();
		}
	}

	private void showNextNotice() {
		try {
			if (msgList.size() == 0) {
				finish();
				return;
			}
			// Removing index 0 shows notices in arrival order.
			MessageData md = msgList.remove(0);
			String title = md.getTitle();
			String content = md.getContent();
			String action = md.getAction();
			tvTitle.setText(title);
			// 括号内的内容标红显示
			int first = content.indexOf("(");
			int last = content.lastIndexOf(")") + 1;
			// The span runs from the first "(" to the last ")" inclusive: "Win (3 days) now" gives
			// first 4 and last 12, so "(3 days)" is coloured; without a ")" last is 0 and no span
			// is made.
			if (first != -1 && last > first) {
				String s = content.substring(first, last);
				StringBuilder msg = new StringBuilder(content.substring(0, first));
				msg.append(String.format("<font color=\"#b32919\">%s</font>", s));
				msg.append(content.substring(last));
				tvMsg.setText(Html.fromHtml(msg.toString().replaceAll("\n", "<br>")));
			} else {
				tvMsg.setText(Html.fromHtml(content.replaceAll("\n", "<br>")));
			}
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setText(R.string.comm_know);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDismiss();
				}
			});
			btnCancel.setVisibility(View.GONE);
			// With no action only the OK button shows.
			if (action != null) {
				try {
					// The action names a class in "com.ixrozo.activity". If it is not found, no
					// link button is set up for this notice.
					final Class<?> actClass = Class.forName("com.ixrozo.activity." + action);
					btnCancel.setVisibility(View.VISIBLE);
					btnCancel.setText("去看看");
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							gotoActivity(actClass);
							onDismiss();
						}
					});
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The exit animation's end shows the next notice or finishes; independently, after 600 ms an
	 * enter animation restarts on the same view, and fillAfter keeps each end state.
	 */
	public void onDismiss() {
		final Animation animation = AnimationUtils.loadAnimation(this, R.anim.translucent_exit);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				showNextNotice();
			}
		});
		dialog.startAnimation(animation);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Animation enterAnimation = AnimationUtils.loadAnimation(DialogAct.this, R.anim.translucent_enter);
				enterAnimation.setFillAfter(true);
				dialog.startAnimation(enterAnimation);
			}
		}, 600);
	}

	/** 签到 */
	protected void showSignin(Intent intent) {
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		tvTitle.setText(title);
		tvMsg.setText(content);
		btnOk.setVisibility(View.VISIBLE);
		btnOk.setText(R.string.comm_ok);
		// In the sign-in dialog OK does nothing; only cancel closes it.
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setText(R.string.comm_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
}
