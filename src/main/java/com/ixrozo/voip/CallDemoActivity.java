/*
 * Shows an in-call screen on top of SipCallActivity: the hang-up button calls the inherited
 * handup(), and each state change the parent reports rewrites the status label.
 */
package com.ixrozo.voip;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixrozo.voip.utils.CallsUtils;

public class CallDemoActivity extends SipCallActivity implements View.OnClickListener {

	 private TextView stateTextView;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_in_call);
		// Must be set before any state change arrives, because onCallStateChanged writes to this
		// view without a null check.
		this.stateTextView = this.findViewById(R.id.tv_callstate);
		this.findViewById(R.id.bt_handup).setOnClickListener(this);	   
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_handup:
			this.handup();
			break;
		}
	}
	
    @Override
    protected void onCallStateChanged(int callState) {
	    // The parent's handling runs before the label is updated.
	    super.onCallStateChanged(callState);
	    stateTextView.setText(CallsUtils
			    .getStringCallState(callState, this));
    }
	
	

}
