/*
 * Serves the recharge tab, which takes one of two forms chosen from UserData. In card payment mode
 * it only offers a button to the card recharge screen. Otherwise it builds a price list right away
 * from the getGoods response cached in per-user preferences, or from a bundled raw file when
 * nothing is cached. It then asks the server for a fresh list and redraws when one arrives. Every
 * item view carries its goods JSON as its tag, and tapping it passes that JSON on to the payment
 * method screen. Both forms refresh the ads after two seconds and close the app on a second back
 * press.
 */
package com.ixrozo.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.core.AsyncHttp;
import com.ixrozo.core.NetTools;
import com.ixrozo.core.PayGoods;
import com.ixrozo.data.UserData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeActivity extends AdsActivity implements View.OnClickListener {
	private static final String THIS_FILE = "RechargeActivity";
	/**
	 * Preference key for the sequence number sent with getGoods and replaced from each non-empty
	 * response.
	 */
	private static final String PREFS_SHOWSEQ = "showSeq";
	/**
	 * Preference key holding the last non-empty getGoods response as a string, read before the
	 * network answers.
	 */
	private static final String PREFS_CHARGE = "chargeJson";

	private LinearLayout chargeLinearLayout;
	/**
	 * Event time of the last back press that only showed the exit toast.
	 */
	private long time;
	/**
	 * Parsed goods, rebuilt on every initData call; index 0 is the featured item.
	 */
	private List<PayGoods> list;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (UserData.getInstance().isPaymentModeCard()) {
			setContentView(R.layout.layout_tab_card);
			findViewById(R.id.bt_card_charge)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							gotoActivity(RechargeCardActivity.class);
						}
					});
		} else {
			setContentView(R.layout.layout_tab_recharge);

			init();

			try {
				String jsonString = getChargePreferences().getString(
						PREFS_CHARGE, null);

				// No cached response yet for this account, so the list packaged with the app is
				// used.
				if (jsonString == null)
					jsonString = openRawText(R.raw.charge);

				JSONObject json = new JSONObject(jsonString);
				initData(json);
			} catch (Exception e) {
				Log.e(THIS_FILE, "get jsonString exception:" + "\t"
						+ e.getMessage());
			}

			queryGoods();
		}
		setCustomTitle(R.string.recharge_title, false);

		initAdsView();

		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0: {
						initAdsView(2);
					}
						break;
				}
			}

		};

		// Message 0 after 2000 ms switches the ads view via initAdsView(2); it is sent in both
		// layout modes.
		mHandler.sendEmptyMessageDelayed(0, 2000);

		findViewById(R.id.tv_helper).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RechargeActivity.this,
						WebViewActivity.class);
				intent.putExtra("title", "帮助说明");
				intent.putExtra("url",
						"file:///android_asset/help.html");
				gotoActivity(intent);
			}
		});

	}

	private void init() {
		chargeLinearLayout = (LinearLayout) findViewById(R.id.ll_charge_list);
		chargeLinearLayout.removeAllViews();
	}

	/**
	 * The file name includes kcid, so each account keeps its own cached list and showSeq.
	 */
	public SharedPreferences getChargePreferences() {
		return getSharedPreferences("cn.tallk.charge."
				+ UserData.getInstance().kcid, MODE_PRIVATE);
	}

	private void initData(JSONObject initJson) {

		list = new ArrayList<PayGoods>();
		List<JSONObject> jsonList = new ArrayList<JSONObject>();

		JSONObject json = null;
		try {
			Log.i(THIS_FILE, "init data:" + initJson.toString());

			// Only the first element of goodsList is read; others are ignored.
			json = initJson.getJSONArray("goodsList").getJSONObject(0);

			JSONArray jsonArr = json.getJSONArray("list");

			for (int i = 0; i < jsonArr.length(); i++) {
				PayGoods payGoods = new PayGoods();
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				Log.i(THIS_FILE, "goods:" + jsonObj);
				payGoods.title = jsonObj.isNull("title") ? null : jsonObj
						.getString("title");
				payGoods.gift = jsonObj.isNull("gift") ? null : jsonObj
						.getString("gift");
				// price and type are required: a missing one throws, ending the loop, but items
				// parsed before it are kept, and list and jsonList stay in step because both are
				// added only after all fields are read.
				payGoods.money = jsonObj.getInt("price");
				payGoods.detail = jsonObj.isNull("detail") ? null : jsonObj
						.getString("detail");
				payGoods.type = jsonObj.getInt("type");
				payGoods.tag = jsonObj.isNull("tag") ? null : jsonObj
						.getString("tag");

				list.add(payGoods);
				jsonList.add(jsonObj);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "initData exception:" + e.getMessage());
		}

		// With nothing parsed the views are left as they were, so an earlier list stays on screen.
		if (list.size() > 0) {
			PayGoods payGoods = list.get(0);
			View view = findViewById(R.id.rlyt_hotmeal);

			((TextView) view.findViewById(R.id.tv_money)).setText(payGoods.money
					+ "");
			((TextView) view.findViewById(R.id.tv_name))
					.setText(payGoods.title);
			((TextView) view.findViewById(R.id.tv_gift))
					.setText(payGoods.detail);

			((ImageView) view.findViewById(R.id.iv_type))
					.setImageResource(getDrawableResId(payGoods));
			view.setTag(jsonList.get(0));
			view.setOnClickListener(this);

			// initData can run twice, once from the cache and once from the server, so old rows
			// are cleared before adding.
			chargeLinearLayout.removeAllViews();

			// Starts at 1 because item 0 fills the featured view; N goods give N-1 rows.
			for (int i = 1; i < list.size(); i++) {

				PayGoods pGoods = list.get(i);

				View itemView = LinearLayout.inflate(this,
						R.layout.include_charge_item, null);

				TextView tvName = (TextView) itemView.findViewById(R.id.tv_name);
				TextView tvGift = (TextView) itemView.findViewById(R.id.tv_gift);

				tvName.setText(pGoods.title);

				tvName.setTextColor(getResources().getColorStateList(
						TextUtils.isEmpty(pGoods.tag) ? R.drawable.color_black2white
								: R.drawable.color_yellow2white));
				tvGift.setText(pGoods.detail);
				tvGift.setVisibility(TextUtils.isEmpty(pGoods.detail) ? View.GONE
						: View.VISIBLE);

				((TextView) itemView.findViewById(R.id.tv_money))
						.setText(pGoods.money + "");

				((ImageView) itemView.findViewById(R.id.iv_type))
						.setImageResource(getDrawableResId(pGoods));
				itemView.setTag(jsonList.get(i));
				itemView.setOnClickListener(this);

				chargeLinearLayout.addView(itemView);

				// First row gets the top background, the last row a bottom one by parity with its
				// divider hidden, the rest middle ones by parity. With 4 goods: i=1 top, i=2 gray2
				// mid, i=3 gray1 bottom. With 2 goods the single row takes the top branch and
				// keeps its divider.
				if (i == 1) {
					itemView.setBackgroundResource(R.drawable.sl_bg_gray_top);
				} else if (i == list.size() - 1) {
					itemView.setBackgroundResource(i % 2 == 0 ? R.drawable.sl_bg_gray2_bottom
							: R.drawable.sl_bg_gray1_bottom);
					itemView.findViewById(R.id.iv_line).setVisibility(View.GONE);
				} else {
					itemView.setBackgroundResource(i % 2 == 0 ? R.drawable.sl_bg_gray2_mid
							: R.drawable.sl_bg_gray1_mid);
				}
			}
		}
	}

	/**
	 * "hot" matches in any letter case, the other tag only exactly; any other tag gives 0, so no
	 * icon is set.
	 */
	private int getDrawableResId(PayGoods pGoods) {
		return "hot".equalsIgnoreCase(pGoods.tag) ? R.drawable.sl_hot
				: "特惠".equals(pGoods.tag) ? R.drawable.sl_tehui : 0;
	}

	@Override
	public void onClick(View view) {

		// The tag is always the goods JSON set in initData, the only place this listener is
		// registered.
		JSONObject json = (JSONObject) view.getTag();
		Intent intent = new Intent(this, RechargeWayActivity.class);
		intent.putExtra("json", json.toString());
		gotoActivity(intent);
	}

	private void queryGoods() {

		AsyncHttp.Handler handler = new AsyncHttp.Handler() {

			@Override
			public Object doInBackground() {
				// showSeq defaults to 0 when nothing has been stored for this account.
				int showSeq = getChargePreferences().getInt(PREFS_SHOWSEQ, 0);
				ContentValues attr = new ContentValues();
				attr.put("showSeq", showSeq);
				attr.put("phone", UserData.getInstance().phone);
				return NetTools.getInstance().requestAction("getGoods", attr);
			}

			@Override
			public void onPostExecute(Object result) {

				JSONObject json = (JSONObject) result;

				try {

					// A null result or a response without showSeq or goodsList ends in the catch,
					// leaving the cache and screen untouched.
					int showSeq = json.getInt("showSeq");

					JSONArray jsonArray = json.getJSONArray("goodsList")
							.getJSONObject(0).getJSONArray("list");

					// An empty list neither overwrites the cache nor redraws, so the previous list
					// survives.
					if (jsonArray.length() > 0) {
						getChargePreferences()
								.edit()
								.putString(PREFS_CHARGE, json.toString())
								.commit();
						getChargePreferences()
								.edit()
								.putInt(PREFS_SHOWSEQ, showSeq)
								.commit();
						initData(json);
					}

				} catch (Exception e) {
					Log.e(THIS_FILE, "queryGoods exception:" + e.getMessage());
				}

			}
		};
		new AsyncHttp(this, handler).execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean intercept = true;

		// 点击两次退出
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at 10000 ms shows the toast and stores 10000; a press at 12000 is
			// 2000 ms later, under 2300, and closes the app; one at 13000 instead would show the
			// toast again.
			if (event.getEventTime() - time < 2300) {
				closeApp();
			} else {
				showToast("再按一次退出");
				time = event.getEventTime();
			}
		} else {
			intercept = super.onKeyDown(keyCode, event);
		}

		return intercept;
	}

}
