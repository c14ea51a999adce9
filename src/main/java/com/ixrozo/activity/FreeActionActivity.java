/*
 * Shows the offer text from the "msg" extra as HTML, with newlines turned into line breaks and a
 * fixed notice when the extra is missing, plus a button that opens the recharge screen and closes
 * this one.
 */
package com.ixrozo.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrozo.R;

public class FreeActionActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_freeaction);
		setCustomTitle(R.string.setfree, true);
		String message = getIntent().getStringExtra("msg"); 
		String title = getIntent().getStringExtra("title");
		String remark = null;
		if (message==null)
			message = "暂无优惠信息";
		((TextView)findViewById(R.id.tvContent)).setText(Html.fromHtml(message.replaceAll("\n", "<br>")));
		
		TextView remarktv = (TextView)findViewById(R.id.zhushi);
		LinearLayout llremarktv = (LinearLayout)findViewById(R.id.remark);
		// The remark panel is shown only for non-empty text and hidden otherwise.
		if(!TextUtils.isEmpty(remark)){
			llremarktv.setVisibility(View.VISIBLE);
			remarktv.setText(remark);
		}else{
			llremarktv.setVisibility(View.GONE);
		}
		findViewById(R.id.btn_recharge).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slideActivity(FreeActionActivity.this, "RechargeActivity");
				// finish removes this screen so it is not left beneath the recharge screen.
				finish();
			}
		});
		
	}
	
}
