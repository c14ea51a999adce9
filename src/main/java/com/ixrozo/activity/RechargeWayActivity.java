/*
 * Shows one purchasable item, described by a JSON "json" extra, and lets the user pick a payment
 * route. Card routes flip the ViewFlipper to an entry pad, check the card number and password
 * lengths, and hand them to ChargeHelper. Results come back through the callback Handler, which
 * turns the result code into dialogs and events. The fields payType, rcType and goods are shared
 * across these steps: payType indexes the parallel arrays and is set only by showRechPad, so the
 * pad must be shown before payAction or the text watchers run.
 */
package com.ixrozo.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixrozo.R;
import com.ixrozo.alipay.Constants;
import com.ixrozo.core.ChargeHelper;
import com.ixrozo.core.PayGoods;
import com.ixrozo.core.PayType;
import com.ixrozo.data.UserData;
import com.ixrozo.service.WjtService;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.BaseDialog;

import org.json.JSONObject;

public class RechargeWayActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * RC_YD and RC_LT equal payType indices 0 and 1, because onClick passes rcType straight to
	 * showRechPad; RC_ALIPAY is set only in payAlixpay, so the callback treats that result as a
	 * non-card payment.
	 */
	static final int RC_YD = 0;
	static final int RC_LT = 1;
	static final int RC_ALIPAY = 3;
	private int rcType;
	/**
	 * Indexed by payType 0..2, in parallel with TYPES and PAY_TYPES. A length of 1 hides the
	 * card-number field, and showRechPad prefills index 2 with "0", so the length check in
	 * payAction still passes for that route.
	 */
	public final static int[] SN_LENGTH = { 17, 15, 1 };
	/**
	 * Caps the password input filter; for index 2, payAction accepts any password of 8 to 12
	 * characters, so 12 is only the upper bound.
	 */
	public final static int[] PWD_LENGTH = { 18, 19, 12 };
	/**
	 * Defaults to 0 until showRechPad runs, so the text watchers use the row at index 0 before any
	 * pad is opened.
	 */
	private int payType;
	
	
	/**
	 * Dialog ids passed to showDialog(int) and built in onCreateDialog.
	 */
	private final static int DIALOG_ALIPAYPRO = 0;
	private final static int DIALOG_SUCCESSPRO = 1;
	private final static int DIALOG_SUCCESSPRO2 = 2;
	private final static int DIALOG_ALIPAYSUC = 3;
	private final static int DIALOG_SUCCESSPRO_100 = 5;

	private static final int[] TYPES = new int[] { R.string.rcwayyd,R.string.rcwaylt, R.string.rcard };
	public final static PayType[] PAY_TYPES = new PayType[] { PayType.CMCC,PayType.CUCC, PayType.CARD_DOTALK };

	PayGoods goods;
	DialogInterface.OnCancelListener cancelListeners;
	private JSONObject payJSON;
    private ProgressDialog mProgress = null;
	private Button btnRecharge;
	private View linpro1, linpro2, linpro3;
	private EditText etcardid, etcardpwd;
	private TextView tvcardname;
	private TextView tvpwdgs, tvpwdgss, tvcardidgs, tvcardidgss;
	private TextView tvtips;
	private ViewFlipper vf;
    private ChargeHelper mHelper;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_recharge_way);
		init();

	}
	
	private void init() {
		setCustomTitle(R.string.tab_recharge, true);

		vf = (ViewFlipper) findViewById(R.id.rcvf);
		tvcardname = (TextView) findViewById(R.id.tvcardname);
		tvcardidgs = (TextView) findViewById(R.id.tvcardidgs);
		tvcardidgss = (TextView) findViewById(R.id.tvcardidgss);
		tvpwdgs = (TextView) findViewById(R.id.tvpwdgs);
		tvpwdgss = (TextView) findViewById(R.id.tvpwdgss);
		etcardid = (EditText) findViewById(R.id.CardIdEditText);
		etcardid.requestFocus();
		etcardid.addTextChangedListener(new EditTextWatcher(R.id.CardIdEditText));
		etcardpwd = (EditText) findViewById(R.id.CardPwdEditText);
		etcardpwd.addTextChangedListener(new EditTextWatcher(R.id.CardPwdEditText));
		tvtips = (TextView) findViewById(R.id.tvtips);

		linpro1 = findViewById(R.id.linpro1);
		linpro2 = findViewById(R.id.linpro2);
		linpro3 = findViewById(R.id.linpro3);

		btnRecharge = (Button) findViewById(R.id.PayButton);
		btnRecharge.setOnClickListener(this);

		Intent intent = getIntent();
		String data = intent.getStringExtra("json");

		// type, price, title and detail are required, and a missing one throws. The exception is
		// only logged, so the assignments after the failing call are skipped.
		try {
			payJSON = new JSONObject(data);

			int type = payJSON.getInt("type");
			int price, buyNum;
			String title;

			price = payJSON.getInt("price");

			// buyNum is optional and defaults to 1. It is written back into payJSON before
			// ChargeHelper is built, so the helper always sees the key.
			if (payJSON.isNull("buyNum")) {
				buyNum = 1;
			} else {
				buyNum = payJSON.getInt("buyNum");
			}

			title = payJSON.getString("title");

			// The last argument joins type and price, e.g. type 2 and price 100 give "2_100".
			goods = new PayGoods("", type, price, buyNum, type + "_" + price);
			goods.title = payJSON.getString("title");
			goods.detail = payJSON.getString("detail");
			payJSON.put("buyNum", buyNum);
			mHelper = new ChargeHelper(this, UserData.getInstance().kcid, UserData.getInstance().password,payJSON,callback);
		} catch (Exception e) {
			e.printStackTrace();
		}

		TextView textView = (TextView) findViewById(R.id.rcMoney);
		textView.setText(goods.title);

		textView = (TextView) findViewById(R.id.rcDt1);
		textView.setText(goods.detail);

		TextView vipTextView = (TextView)findViewById(R.id.tv_vip);
		vipTextView.setText(goods.detail);
		vipTextView.setVisibility(TextUtils.isEmpty(goods.detail) ? View.GONE : View.VISIBLE);
		
		findViewById(R.id.recharge_yd).setOnClickListener(this);
		findViewById(R.id.recharge_lt).setOnClickListener(this);
		findViewById(R.id.recharge_zfb).setOnClickListener(this);
		findViewById(R.id.recharge_union).setOnClickListener(this);
		findViewById(R.id.recharge_dlcard).setOnClickListener(this);
		findViewById(R.id.tvreturn).setOnClickListener(this);

		// Each payment row and its divider are shown only when the matching string resource equals
		// "YES", ignoring case; onClick checks the same flag again before acting.
		int vis = "YES".equalsIgnoreCase(sForR(R.string.payment_alipay)) ? View.VISIBLE:View.GONE;
		findViewById(R.id.recharge_zfb).setVisibility(vis);
		findViewById(R.id.line_zfb).setVisibility(vis);
		
		vis = "YES".equalsIgnoreCase(sForR(R.string.payment_cmcc)) ? View.VISIBLE:View.GONE;
		findViewById(R.id.recharge_yd).setVisibility(vis);
		findViewById(R.id.line_yd).setVisibility(vis);
		
		vis = "YES".equalsIgnoreCase(sForR(R.string.payment_unicom)) ? View.VISIBLE:View.GONE;
		findViewById(R.id.recharge_lt).setVisibility(vis);
		findViewById(R.id.line_lt).setVisibility(vis);
		
		vis = "YES".equalsIgnoreCase(sForR(R.string.payment_card)) ? View.VISIBLE:View.GONE;
		findViewById(R.id.recharge_dlcard).setVisibility(vis);
		findViewById(R.id.line_card).setVisibility(vis);

		// A no-op cancel listener; cancelling needs no cleanup here.
		cancelListeners = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		};
        
		// Starting state: the route lists are visible and the entry pad is hidden. btnRecharge
		// starts hidden too, which is what onBackPressed tests.
		linpro1.setVisibility(View.VISIBLE);
		linpro2.setVisibility(View.VISIBLE);
		linpro3.setVisibility(View.GONE);
	}

	/**
	 * Only the cmcc and unicom rows set rcType before opening the pad. The card row passes index 2
	 * and leaves rcType at whatever it was before.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.PayButton:
			payAction();
			break;
		case R.id.recharge_zfb:
			if("YES".equalsIgnoreCase(sForR(R.string.payment_alipay)))
				payAlixpay();
			else
				showToast("敬请期待!");
			break;
		case R.id.recharge_union:
			mHelper.unionPay();
			break;
		case R.id.recharge_yd:
			rcType = RC_YD;
			if("YES".equalsIgnoreCase(sForR(R.string.payment_cmcc)))
				showRechPad(rcType);
			else
				showToast("敬请期待!");
			break;
		case R.id.recharge_lt:
			rcType = RC_LT;
			if("YES".equalsIgnoreCase(sForR(R.string.payment_unicom)))
				showRechPad(rcType);
			else
				showToast("敬请期待!");
			break;
		case R.id.recharge_dlcard:
			if("YES".equalsIgnoreCase(sForR(R.string.payment_card)))
				showRechPad(2);
			else
				showToast("敬请期待!");
			break;
		case R.id.tvreturn:
			hideRechPad();
			break;
		}
	}
	/**
	 * Nulls the field after dismissing so a second call does nothing; a failure in dismiss is
	 * caught and logged.
	 */
	void closeProgress(){
		try {
			if(mProgress != null){
				mProgress.dismiss();
				mProgress = null;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * While the pad is open, back flips to the route list instead of closing the activity.
	 */
	public void onBackPressed() {
		if (btnRecharge.getVisibility() == View.VISIBLE) {
			hideRechPad();
		} else {
			super.onBackPressed();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		try {
		if(mProgress != null)
			mProgress.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Message contract: what is 0 for success, 1 for failure and 2 for a user cancel; arg1 is the
	 * pay type and obj is a reason string.
	 */
	private Handler callback = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.i("ChargeActivity","result = "+msg.obj);
			int result = msg.what;//0 : success ,1 : fail , 2:user cancel
			int payType = msg.arg1;
			String reason = (String)msg.obj;
			dismissProgressDialog();
			Log.i("ChargeActivity","pay type:"+payType +", reason:"+reason);
			if(result == 0){
				Log.i("ChargeActivity","支付成功！");
				// For the cmcc/unicom routes the dialog depends on goods.money. For example, 300
				// gives DIALOG_SUCCESSPRO2 and keeps the pad open for another card, 100 closes the
				// pad and gives DIALOG_SUCCESSPRO_100, and 50 closes it and gives
				// DIALOG_SUCCESSPRO. Other routes show the reason and refresh the balance.
				if(rcType == RC_LT || rcType == RC_YD){
					changeNoticeMode();
					if(goods.money > 100)
                        showDialog(DIALOG_SUCCESSPRO2);
					else if(goods.money == 100){
						hideRechPad();
						showDialog(DIALOG_SUCCESSPRO_100);
					}else{
						hideRechPad();
						showDialog(DIALOG_SUCCESSPRO);
					}
				}else{
					showDialog("提示",reason);
					getApp().updateBalance();
				}
			}else if(result == 1){
				Log.i("ChargeActivity","支付失败！");
				reason = "充值失败！";
				showDialog("提示",reason);
			}else if(result == 2){
				Log.i("ChargeActivity","用户取消了支付");
				reason = "用户取消了支付！";
				showDialog("提示",reason);
			}
			// Logged for every message, including codes other than 0 to 2.
			commitUEvent(result+"");
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework builds a dialog on the first showDialog(id) and reuses it afterwards, so
		// each message is built only once per id.
		BaseDialog dialog = new BaseDialog(this);
		dialog.setTitle(R.string.comm_pro);
		switch (id) {
		case DIALOG_ALIPAYPRO:
			dialog.setMessage("充值200元（或以上）的套餐需要多张充值卡来完成，要注意充值的总额和套餐总额一致哟。\n推荐您使用手机支付宝充值！");
			dialog.setCancelButton(R.string.comm_know);
			dialog.setOtherButtons(new String[]{"支付宝充值"});
			dialog.setListener(new BaseDialog.ActionListener(){
				@Override
				public void onClick(BaseDialog dialog, int which) {
					// Index 0 reopens the pad for the route saved in rcType; any other index
					// starts the payAlixpay route.
					if(which == 0)
						showRechPad(rcType);
					else
						payAlixpay();
				}
			});
			break;
		case DIALOG_SUCCESSPRO:
			dialog.setMessage("已提交，充值卡到账会有延迟，请稍后查看用户中心。");
			dialog.setCancelButton(R.string.comm_know);
			break;
		case DIALOG_SUCCESSPRO2:
			int lastNum = 0;
			switch (goods.money) {
			case 200:
				lastNum = 5;
				break;
			case 300:
				lastNum = 8;
				break;
			case 500:
				lastNum = 15;
				break;
			}
			String msg = String.format("已提交，稍后请注意查收到账提醒。\n充值200元（或以上）的套餐需要多张充值卡来完成，你可以选择继续充值。", lastNum);
			dialog.setMessage(msg);
			dialog.setCancelButton("充值完成");
			dialog.setOtherButtons(new String[]{"继续充值"});
			dialog.setListener(new BaseDialog.ActionListener(){
				@Override
				public void onClick(BaseDialog dialog, int which) {
					// Index 0 closes the pad. Any other index clears both fields so the next card
					// can be typed, and the watchers reset both counters.
					if(which == 0)
						hideRechPad();
					else{
						etcardid.setText("");
						etcardpwd.setText("");
					}
				}
			});
			break;
		case DIALOG_SUCCESSPRO_100:
			dialog.setMessage("已提交，充值卡到账会有延迟，请稍后查看用户中心。");
			dialog.setCancelButton(R.string.comm_know);
			break;
		case DIALOG_ALIPAYSUC:
			dialog.setMessage("已提交，充值卡到账会有延迟，请稍后查看用户中心。");
			dialog.setCancelButton(R.string.comm_know);
			break;
		default:
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * paytype must be 0..2 because it indexes TYPES, SN_LENGTH and PWD_LENGTH. The method sets the
	 * length filters and shows each limit beside its live counter, then reveals the button and
	 * flips forward.
	 */
	private void showRechPad(int paytype) {
		Animation ari = AnimationUtils.loadAnimation(this, R.anim.fling_in_right2left);
		Animation aro = AnimationUtils.loadAnimation(this, R.anim.fling_out_right2left);

		payType = paytype;
		tvcardname.setText(getResources().getString(TYPES[payType]));
		InputFilter[] filtersc = { new InputFilter.LengthFilter(SN_LENGTH[payType]) };
		etcardid.setFilters(filtersc);
		findViewById(R.id.llyt_cardid_tips).setVisibility(SN_LENGTH[payType] == 1 ? View.GONE : View.VISIBLE);
		etcardid.setVisibility(SN_LENGTH[payType] == 1 ? View.GONE : View.VISIBLE);

		InputFilter[] filtersp = { new InputFilter.LengthFilter(PWD_LENGTH[payType]) };
		etcardpwd.setFilters(filtersp);
		findViewById(R.id.llyt_cardpwd_tips).setVisibility(PWD_LENGTH[payType] == 1 ? View.GONE : View.VISIBLE);
		etcardpwd.setVisibility(PWD_LENGTH[payType] == 1 ? View.GONE : View.VISIBLE);
		
		tvcardidgss.setText(SN_LENGTH[payType] + "");
		tvpwdgss.setText(PWD_LENGTH[payType] + "");
		
		tvtips.setVisibility(View.VISIBLE);
		// e.g. money 300 asks for national cards totalling 300, while money 50 accepts only
		// 50-unit cards.
		if(goods.money >= 200)
			tvtips.setText("需使用全国充值卡，面额合计"+goods.money+"元");
		else
			tvtips.setText("只支持使用"+goods.money+"元面额全国卡充值");

		// Index 2 has no card number, so "0" fills the hidden field to its one-character limit.
		if (payType == 2) {
			tvtips.setVisibility(View.INVISIBLE);
			etcardid.setText("0");
		}

		btnRecharge.setVisibility(View.VISIBLE);

		linpro1.setVisibility(View.GONE);
		linpro2.setVisibility(View.GONE);
		linpro3.setVisibility(View.VISIBLE);

		vf.setInAnimation(ari);
		vf.setOutAnimation(aro);
		// showRechPad and hideRechPad both call showNext, so the page shown depends on the two
		// calls alternating.
		vf.showNext();

	}

	/**
	 * Hiding the button here makes the next back press leave the activity.
	 */
	private void hideRechPad() {
		Tools.hidekeypad(etcardid);
		Tools.hidekeypad(etcardpwd);		

		Animation ali = AnimationUtils.loadAnimation(this, R.anim.fling_in_left2right);
		Animation alo = AnimationUtils.loadAnimation(this, R.anim.fling_out_left2right);
		btnRecharge.setVisibility(View.GONE);
		linpro1.setVisibility(View.VISIBLE);
		linpro2.setVisibility(View.VISIBLE);
		linpro3.setVisibility(View.GONE);

		vf.setInAnimation(ali);
		vf.setOutAnimation(alo);
		vf.showNext();

		// Clearing the text fires EditTextWatcher, which resets both counters to 0 in red.
		etcardid.setText("");
		etcardpwd.setText("");
	}

	/**
	 * The card number must match SN_LENGTH exactly. The password must be 8 to 12 characters for
	 * index 2 and exactly PWD_LENGTH for the others, e.g. 18 for index 0. A failed check shows a
	 * toast on that field, and nothing is sent while the network is unavailable.
	 */
	private void payAction() {

		if (etcardid.length() != SN_LENGTH[payType])
			alertToast(etcardid, R.string.rcwaynumpro);
		else {
			if (payType == 2) {
				if (etcardpwd.length() < 8 || etcardpwd.length() > 12)
					alertToast(etcardpwd, R.string.rcwaynumpro);
				else {
					if (!Tools.isNetworkAvailable()) {
	                	showNetworkException(false);
	                }else{
	    				showProgressDialog("", "正在充值, 请稍候...", true, false);
	    				// The event tag prefix comes from payType, e.g. 1 gives "LT_" followed by
	    				// goods.info.
	    				String[] types = {"YD","LT","DL"};
	    				String type = String.format("%s_%s", types[payType],goods.info);
	    				createUEvent("charge",type);
	    				String cardno = etcardid.getText().toString();
	    				String cardpwd = etcardpwd.getText().toString();
	    				if(payType == 0){
	    					mHelper.cmccPay(cardno, cardpwd);
	    				}else if(payType == 1){
	    					mHelper.unicomPay(cardno, cardpwd);
	    				}else if(payType == 2){
	    					// The card route sends only the password with the fixed value 5; the
	    					// number field holds just the "0" placeholder.
	    					mHelper.cardPay(cardpwd, 5);
	    				}
	                }
				}
			} else if (etcardpwd.length() != PWD_LENGTH[payType]) {
				alertToast(etcardpwd, R.string.rcwaypwdpro);
			} else {
				if (!Tools.isNetworkAvailable()) {
                	showNetworkException(false);
                }else{
    				showProgressDialog("", "正在充值, 请稍候...", true, false);
    				String[] types = {"YD","LT","DL"};
    				String type = String.format("%s_%s", types[payType],goods.info);
    				createUEvent("charge",type);
    				String cardno = etcardid.getText().toString();
    				String cardpwd = etcardpwd.getText().toString();
    				if(payType == 0){
    					mHelper.cmccPay(cardno, cardpwd);
    				}else if(payType == 1){
    					mHelper.unicomPay(cardno, cardpwd);
    				}else if(payType == 2){
    					mHelper.cardPay(cardpwd, 5);
    				}
                }
			}
		}
	}
	
	/**
	 * Asks WjtService to switch its notice mode to 1; called after a card-route success and after
	 * a "success" activity result.
	 */
	private void changeNoticeMode(){
		Intent intent = new Intent(this, WjtService.class);
		intent.setAction("cn.wjt.notice.mode");
		intent.putExtra("mode", 1);
		startService(intent);
	}

	/**
	 * Shows the live length beside each field: green when it equals the limit for the current
	 * payType, red otherwise.
	 */
	private class EditTextWatcher implements TextWatcher {

		int viewId;

		public EditTextWatcher(int id) {
			viewId = id;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (viewId == R.id.CardIdEditText) {
				if (s.length() == SN_LENGTH[payType])
					tvcardidgs.setTextColor(Color.GREEN);
				else
					tvcardidgs.setTextColor(Color.RED);
				tvcardidgs.setText(s.length() + "");
			} else if (viewId == R.id.CardPwdEditText) {
				if (s.length() == PWD_LENGTH[payType])
					tvpwdgs.setTextColor(Color.GREEN);
				else
					tvpwdgs.setTextColor(Color.RED);
				tvpwdgs.setText(s.length() + "");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reads "pay_result" and matches it ignoring case; any other value leaves the message
		// empty, and it is still shown.
		if (data != null) {
			String msg = "";
			String result = data.getExtras().getString("pay_result");
			if (result.equalsIgnoreCase("success")) {
				msg = "支付成功！";
				changeNoticeMode();
			} else if (result.equalsIgnoreCase("fail")) {
				msg = "支付失败！";
			} else if (result.equalsIgnoreCase("cancel")) {
				msg = "用户取消了支付";
			}
			showDialog(msg);
		}
	}

	/**
	 * Sets rcType first so the callback treats the result as non-card. The four Constants fields
	 * are filled from string resources on every call, before mHelper.aliPay() runs.
	 */
	private void payAlixpay() {
		if (!Tools.isNetworkAvailable()) {
        	showNetworkException(false);
        }else{
        	rcType = RC_ALIPAY;
			String type = String.format("Alix_%s", goods.info);
			createUEvent("charge",type);
			Constants.PARTNER = sForR(R.string.partner_id);
			Constants.SELLER = sForR(R.string.seller_id);
			Constants.RSA_PRIVATE = sForR(R.string.private_key);
			Constants.RSA_PUBLIC = sForR(R.string.public_key);
			mHelper.aliPay();
        }
	}
}
