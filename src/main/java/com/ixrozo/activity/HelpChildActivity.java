/*
 * Shows one help text, the string resource whose id comes in the "resid" extra. A click on
 * btn_recharge opens MainTabActivity on the "RechargeActivity" tab and closes this screen.
 */
package com.ixrozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrozo.R;

public class HelpChildActivity extends BaseActivity implements View.OnClickListener {

	Button btnRech;
	int resid = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_helpinfo);
		resid = getIntent().getIntExtra("resid", -1);
		((TextView)findViewById(R.id.tvContent)).setText(resid);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_recharge:
			Intent intent = new Intent();
			intent.putExtra("tab", "RechargeActivity");
			intent.setClass(this, MainTabActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fling_in_right2left,
					R.anim.fling_out_right2left);
			// Finishing after the start removes this screen from the back stack, so back from the
			// tab screen does not return here.
			finish();
			break;
		}
	}
}
