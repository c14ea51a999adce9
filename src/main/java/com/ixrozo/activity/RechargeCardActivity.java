/*
 * Recharges the balance with a card password of 8 to 12 characters. The password is handed to a
 * ChargeHelper built with the user's kcid and password, a fixed order JSON and the callback
 * Handler. Each result comes back as a Message: what is the result code, arg1 the payment way and
 * obj the reason text.
 */
package com.ixrozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.ixrozo.R;
import com.ixrozo.core.ChargeHelper;
import com.ixrozo.data.UserData;
import com.ixrozo.service.WjtService;

import org.json.JSONObject;

/**
 * 充值卡充值界面
 */
public class RechargeCardActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText etcardpwd;
	private ChargeHelper mHelper;

	/**
	 * Fixed order passed to ChargeHelper for every card payment.
	 */
	private final String payJson = "{\"price\": 100,"
			+ "\"type\": \"2\"," + "\"buynum\": 1" + "}";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_recharge_card);
		setCustomTitle(R.string.tab_recharge, true);
		etcardpwd = (EditText) findViewById(R.id.CardPwdEditText);

		findViewById(R.id.PayButton).setOnClickListener(this);

		JSONObject payJSON = null;
		try {
			payJSON = new JSONObject(payJson);
		} catch (Exception e) {
		}

		// callback is a field initializer, so it already exists when onCreate builds the helper.
		mHelper = new ChargeHelper(RechargeCardActivity.this,
				UserData.getInstance().kcid,
				UserData.getInstance().password, payJSON, callback);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.PayButton) {
			payAction();
		}

	}

	private void payAction() {
		String cardpwd = etcardpwd.getText().toString();
		// Bounds are inclusive: 7 characters is rejected, 8 and 12 are accepted.
		if (cardpwd.length() < 8 || cardpwd.length() > 12) {
			alertToast(etcardpwd, R.string.rcwaynumpro);
		} else {
			showProgressDialog("", "正在充值, 请稍候...", true, false);
			mHelper.cardPay(cardpwd, 5);
		}
	}

	private Handler callback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i("ChargeActivity", "result = " + msg.obj);
			int resultCode = msg.what;
			int payWay = msg.arg1;
			String reason = (String) msg.obj;
			// The progress dialog closes for every code, even ones outside 0 to 2, which show no
			// dialog.
			dismissProgressDialog();
			Log.i("ChargeActivity", "pay type:" + payWay + ", reason:" + reason);

			// Only code 0 shows the reason from ChargeHelper and refreshes the balance; codes 1
			// and 2 replace it with fixed text.
			if (resultCode == 0) {
				Log.i("ChargeActivity", "支付成功！");
				showDialog("提示", reason);
				getApp().updateBalance();
			} else if (resultCode == 1) {
				Log.i("ChargeActivity", "支付失败！");
				reason = "充值失败！";
				showDialog("提示", reason);

			} else if (resultCode == 2) {
				Log.i("ChargeActivity", "用户取消了支付");
				reason = "用户取消了支付！";
				showDialog("提示", reason);
			}

			commitUEvent(resultCode + "");
		}
	};

	private void changeNoticeMode() {
		Intent intent = new Intent(this, WjtService.class);
		intent.setAction("cn.wjt.notice.mode");
		intent.putExtra("mode", 1);
		startService(intent);
	}

}
