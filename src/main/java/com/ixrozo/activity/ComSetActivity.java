/*
 * Settings screen for general calling options: the local area code, the rebound phone number and
 * three checkboxes. The key-sound and auto-hang-up flags live in the default preferences and the
 * call-display flag in the user preferences. Each checkbox is set from its stored value on
 * creation and writes it back with commit() on every toggle. Tapping the local-code or rebind rows
 * opens their own activities.
 */
package com.ixrozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.data.UserData;

public class ComSetActivity extends BaseActivity implements View.OnClickListener {

	private TextView rebindphonetv;

	private RelativeLayout rl_local;
	private TextView tvLocalCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_com_set);
		setCustomTitle(R.string.setcomset, true);
		rebindphonetv = (TextView) findViewById(R.id.tv_rebind);
		tvLocalCode = (TextView) findViewById(R.id.tvlocalcode);
		// The stored "localcode" wins; without it the "phonecode" value is shown, and without
		// either a fixed placeholder text.
		tvLocalCode.setText(getDefaultPreferences().getString("localcode",
				getDefaultPreferences().getString("phonecode", "未设置")));
		rl_local = (RelativeLayout) findViewById(R.id.rl_setlocalcode);
		rl_local.setOnClickListener(this);
		findViewById(R.id.setrebind).setOnClickListener(this);
		// cb_sound 按键音复选框
		CheckBox cbsound = ((CheckBox) findViewById(R.id.cb_sound));
		// Key sound defaults to off, while auto hang-up and call display below default to on when
		// nothing is stored.
		cbsound.setChecked(getDefaultPreferences().getBoolean("openKeyVoice",
				false));
		cbsound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				getDefaultPreferences().edit()
						.putBoolean("openKeyVoice", isChecked).commit();
			}
		});
		// 自动挂机复选框
		CheckBox cb_auto_handup = ((CheckBox) findViewById(R.id.cb_auto_handup));
		cb_auto_handup.setChecked(getDefaultPreferences().getBoolean(
				"auto.handup", true));
		cb_auto_handup
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						getDefaultPreferences().edit()
								.putBoolean("auto.handup", isChecked).commit();
					}
				});
		// 通话显示复选框
		CheckBox cbdisplay = (CheckBox) findViewById(R.id.cb_display);
		cbdisplay.setChecked(getUserPreferences().getBoolean("call.display",
				true));
		cbdisplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				getUserPreferences().edit()
						.putBoolean("call.display", isChecked).commit();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set in onResume rather than onCreate so a number changed in RebindActivity is shown on
		// return.
		rebindphonetv.setText(UserData.getInstance().phone);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.setrebind) {
			gotoActivity(RebindActivity.class);
		} else if (v.getId() == R.id.rl_setlocalcode) {
			startActivity(new Intent(this, LocalCodeActivity.class));
		}

	}
}
