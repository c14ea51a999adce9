/*
 * Shows the about screen with the app name and version, and wires click handlers for the call
 * button, the link rows and the copy row. It hides each contact row whose string resource is
 * empty. The server row is a hidden toggle: the fifth tap clears the user preferences, removes the
 * stored username, flips the server-choice flag and exits. That flag also decides whether the
 * tv_server label shows.
 */
package com.ixrozo.activity;

import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.utils.Tools;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	public static final String PREFS_SERVER_CHOOSE = "Server.choose";
	/**
	 * Never reset, and isTalkServer is not reread, so every tap after the fifth repeats the same
	 * reset and writes the same flipped value.
	 */
	private int tapCount;

	/**
	 * Read once in init; the tap toggle writes its negation back under PREFS_SERVER_CHOOSE.
	 */
	private boolean isTalkServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about);
		init();
	}

	private void init() {
		setCustomTitle(R.string.about_tl, true);
		String vname = getResources().getString(R.string.app_name);
		((TextView) findViewById(R.id.txt_version)).setText(vname + " " + Tools.getVersionName(this));
		findViewById(R.id.iv_call).setOnClickListener(this);

		findViewById(R.id.tv_lis).setOnClickListener(this);
		findViewById(R.id.tv_attention).setOnClickListener(this);
		findViewById(R.id.tv_copy).setOnClickListener(this);

		// Defaults to true when unset, so tv_server stays invisible until the toggle has been used
		// once.
		isTalkServer = getDefaultPreferences().getBoolean(PREFS_SERVER_CHOOSE, true);

		// INVISIBLE keeps the label's layout space, unlike the GONE used for the contact rows
		// below.
		findViewById(R.id.tv_server).setVisibility(isTalkServer ? View.INVISIBLE : View.VISIBLE);

		findViewById(R.id.llyt_server).setOnClickListener(this);

		String qq = sForR(R.string.service_qq);
		// The copy, attention and lis handlers read these same three strings, so an empty resource
		// hides the row that would use it.
		if (TextUtils.isEmpty(qq)) {
			findViewById(R.id.llyt_qq).setVisibility(View.GONE);
		}

		String sina = sForR(R.string.service_sina);
		if (TextUtils.isEmpty(sina)) {
			findViewById(R.id.llyt_sina).setVisibility(View.GONE);
		}

		String tencent = sForR(R.string.service_tencent);
		if (TextUtils.isEmpty(tencent)) {
			findViewById(R.id.llyt_tencent).setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.llyt_server :

				tapCount++;

				// Taps one to four only log. On the fifth, each edit is committed synchronously
				// before exitApp runs, so the cleared and flipped values are already stored.
				if (tapCount >= 5) {

					getUserPreferences().edit().clear().commit();// 清空所有preference

					getDefaultPreferences().edit().remove("username").commit();
					getDefaultPreferences().edit().putBoolean(PREFS_SERVER_CHOOSE, !isTalkServer).commit();

					exitApp();
				}

				Log.w("AboutActivity", ">>>>>>>>>>>>>>> exit time:" + tapCount);

				break;
			case R.id.iv_call :
				Tools.callServer(this);

				break;
			case R.id.tv_copy : {

				String qq = sForR(R.string.service_qq);
				// Copies only a non-empty value and uses the older android.text.ClipboardManager,
				// which takes plain text through setText.
				if (!TextUtils.isEmpty(qq)) {
					showToast("已复制到您的剪切板中");
					ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					cmb.setText(qq);// 设置cmb里面的文本
				}

				break;

			}
			case R.id.tv_attention :
				Tools.browseWeb(this, sForR(R.string.service_sina));
				break;
			case R.id.tv_lis :
				Tools.browseWeb(this, sForR(R.string.service_tencent));
				break;
			default :
				break;
		}

	}

}
