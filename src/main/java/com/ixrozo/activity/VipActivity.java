/*
 * Shows the VIP info screen: it sets the title, renders the vip6 string resource as HTML into a
 * text view, and sends the VIP button to the recharge tab. init runs before initAdsView, after the
 * layout is set.
 */
package com.ixrozo.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.ixrozo.R;

public class VipActivity extends AdsActivity implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_vip);
		init();
		initAdsView();
	}

	private void init() {
		setCustomTitle(R.string.vip_title, true);
		
		TextView blueTextView = (TextView)findViewById(R.id.tv_vip6);
        blueTextView.setText(Html.fromHtml(getResources().getString(R.string.vip6)));
        findViewById(R.id.btn_vip).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.btn_vip:
				slideToMainTab(this, "RechargeActivity");
				break;
		}
	}
}
