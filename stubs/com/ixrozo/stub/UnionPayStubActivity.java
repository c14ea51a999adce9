// Stand-in for the UnionPay payment plug-in (a billing service, not rebuilt here): it takes no
// payment and answers unpaid at once, with the plug-in's result extra "pay_result" = "fail".
package com.ixrozo.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UnionPayStubActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra("pay_result", "fail"));
		finish();
	}
}
