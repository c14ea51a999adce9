/*
 * Shows a notice whose title and body come from the intent, plus an optional jump button. The
 * "action" extra, as "ClassName|Button label", names an activity in this package and the button
 * text; the class is resolved first and the button is shown only if it exists. Tapping it starts
 * that activity with a slide animation and closes the notice.
 */
package com.ixrozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrozo.R;

/**
 * 公告页面
 */
public class NoticeActivity extends BaseActivity {

	TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_helpinfo);
		textView = (TextView) findViewById(R.id.tvContent);

		init();

	}

	private void init() {

		String title = getIntent().getStringExtra("title");
		String content = getIntent().getStringExtra("content");
		setCustomTitle(title);
		textView.setText(content);

		// 处理跳转按钮
		String action = getIntent().getStringExtra("action");
		String[] actions = action == null ? null : action.split("\\|");
		// With fewer than two fields there is no label, so the button stays hidden.
		if (actions != null && actions.length > 1) {
			try {
				final Class<?> actionClass = Class.forName("com.ixrozo.activity." + actions[0]);
				Button btn = (Button) findViewById(R.id.btn_recharge);
				btn.setText(actions[1]);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(NoticeActivity.this, actionClass);
						startActivity(intent);
						overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_right2left);
						finish();
					}
				});
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
