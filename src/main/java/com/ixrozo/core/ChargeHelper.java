/*
 * Keeps the account credentials and pay data fixed for the helper's lifetime. Each card payment
 * runs its request on its own thread and reports through the shared Handler, so results arrive on
 * that Handler's thread rather than the network thread.
 */
package com.ixrozo.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.ixrozo.utils.Tools;

import org.json.JSONObject;

/**
 * Payments for the recharge screens. Card payments (operator cards and the own card) go to the
 * server action "cardPay"; the result comes back to the callback Handler: what 0 success, 1 fail,
 * 2 cancel, arg1 the PayType code, obj the reason text. Alipay and UnionPay are billing services
 * that are not part of this build: they answer unpaid.
 */
public class ChargeHelper {
	public static final String UNIONPAY_ACTION = "com.ixrozo.pay.UNIONPAY";
	private final Activity mActivity;
	private final String mKcid;
	private final String mPassword;
	private final JSONObject mPayJSON;
	private final Handler mCallback;

	public ChargeHelper(Activity activity, String kcid, String password, JSONObject payJSON, Handler callback) {
		mActivity = activity;
		mKcid = kcid;
		mPassword = password;
		mPayJSON = payJSON;
		mCallback = callback;
	}

	/**
	 * PayType's string form must be a plain integer; otherwise parseInt throws
	 * NumberFormatException before any request is sent.
	 */
	public void cmccPay(String card, String pwd) {
		pay(card, pwd, Integer.parseInt(PayType.CMCC.toString()));
	}

	public void unicomPay(String card, String pwd) {
		pay(card, pwd, Integer.parseInt(PayType.CUCC.toString()));
	}

	public void cardPay(String pwd, int type) {
		pay(null, pwd, type);
	}

	/** Alipay is not available here: the payment is not made. */
	public void aliPay() {
		Message.obtain(mCallback, 1, Integer.parseInt(PayType.ALIX.toString()), 0, "支付失败").sendToTarget();
	}

	/**
	 * UnionPay runs as its own screen, started for a result; it hands back the extra
	 * "pay_result" (success, fail or cancel) to the activity's onActivityResult.
	 */
	public void unionPay() {
		// onActivityResult must match request code 10. setPackage limits the implicit action to
		// this app's own package.
		mActivity.startActivityForResult(new Intent(UNIONPAY_ACTION).setPackage(mActivity.getPackageName()), 10);
	}

	/**
	 * A new thread per call keeps the blocking request off the caller's thread. cardNo is sent
	 * only when given, and price falls back to 0 when the pay data lacks it.
	 */
	private void pay(final String cardNo, final String cardPwd, final int payType) {
		new Thread() {
			@Override
			public void run() {
				ContentValues cv = new ContentValues();
				cv.put("uid", mKcid);
				cv.put("pwd", mPassword);
				if (cardNo != null)
					cv.put("cardNo", cardNo);
				cv.put("cardPwd", cardPwd);
				cv.put("payType", payType);
				cv.put("price", mPayJSON.optInt("price"));
				JSONObject json = NetTools.getInstance().requestAction("cardPay", cv);
				// Only result "0" counts as paid. A null response or any other code gives what 1,
				// and the reason text then comes from getJsonReason.
				int what = json != null && "0".equals(json.optString("result")) ? 0 : 1;
				Message.obtain(mCallback, what, payType, 0, Tools.getJsonReason(json)).sendToTarget();
			}
		}.start();
	}
}
