/*
 * Lets the user buy the outgoing caller-display service out of their call balance and switch its
 * automatic renewal on or off. The buy button asks for confirmation and then runs palpay, while
 * the row and the checkbox each run autoPay. Each request goes to NetTools on an AsyncTask, and
 * its outcome is shown in a dialog back on the UI thread. The checkbox starts from the preference
 * PREFS_AUTO_TAG, which autoPay rewrites only when the server accepts the change. A successful
 * purchase also re-sends the checkbox state silently through autoPay.
 */
package com.ixrozo.activity;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import com.ixrozo.R;
import com.ixrozo.core.NetTools;
import com.ixrozo.data.UserData;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.BaseDialog;

import org.json.JSONObject;

public class DisplayActivity extends BaseActivity implements View.OnClickListener{
	private static final String THIS_FILE = "DisplayActivity";
	/**
	 * Preference key for the last auto-renew state the server accepted; init reads it and autoPay
	 * writes it.
	 */
	private static final String PREFS_AUTO_TAG = "display.auto.tag";
	private CheckBox autobuyCheckBox;
	/**
	 * Price quoted in the confirmation text, kept as a string and set once in init.
	 */
	private String money;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_display);
		setCustomTitle(R.string.display_title, true);
		init();
	}
	
	private void init(){
		findViewById(R.id.btn_buy).setOnClickListener(this);
		autobuyCheckBox = (CheckBox)findViewById(R.id.cb_autopay);
		autobuyCheckBox.setOnClickListener(this);
		autobuyCheckBox.setChecked(getUserPreferences().getBoolean(PREFS_AUTO_TAG, false));
		findViewById(R.id.llyt_autopay).setOnClickListener(this);
		// An empty vipValidTime selects "8" and any non-empty value selects "6"; this is evaluated
		// only when the screen is created.
		if(UserData.getInstance().vipValidTime.length()==0){
			money="8";
		}else{
			money="6";
		}
	}

	@Override
	public void onClick(View v) {
		boolean on;
		switch(v.getId()){
		case R.id.btn_buy:
			BaseDialog dialog=showDialog("开通去电显号需要从您的剩余话费中扣除"+money+"元, 您确定开通去电显号功能吗?", "取消", new String[]{"确定"});
			dialog.setListener(new BaseDialog.ActionListener() {
				@Override
				public void onClick(BaseDialog dialog, int buttonIndex) {
					// Only button index 1 starts palpay.
					if(buttonIndex==1){
						palpay(DisplayActivity.this);
					}
				}
			});
			break;
		case R.id.llyt_autopay:
			// Tapping the surrounding row flips the checkbox in code before reading it, whereas a
			// direct tap on the checkbox has already toggled it, so that case only reads the
			// state.
			autobuyCheckBox.setChecked(autobuyCheckBox.isChecked()?false:true);
			on = autobuyCheckBox.isChecked();
			autoPay(this, on, true);
			break;
		case R.id.cb_autopay:
			on = autobuyCheckBox.isChecked();
			autoPay(this, on, true);
			break;
		}
	}
	@SuppressWarnings("unused")
	private void query(final Context context){
		showProgressDialog("", "正在查询...", true, true);
		AsyncTask<String, String, JSONObject> task = new AsyncTask<String, String, JSONObject>() {
			@Override
			protected JSONObject doInBackground(String... params) {
				String action = "searchDisplayValidDate";
				return NetTools.getInstance().requestAction(action);
			}
			
			protected void onPostExecute(JSONObject json) {
				dismissProgressDialog();
				super.onPostExecute(json);
				if(null==json)return;
				try {
					int result = json.getInt("result");
					
				} catch (Exception e) {
					Log.e(THIS_FILE, "query error:"+e.toString());
				}
			};
		};
		task.execute("");
	}
	
	private void palpay(final Context context){
		showProgressDialog("", "正在为您续费...", true, true);
		AsyncTask<String, String, JSONObject> task = new AsyncTask<String, String, JSONObject>() {
			@Override
			protected JSONObject doInBackground(String... params) {
				return NetTools.getInstance().requestAction("manualDisplayPay");
			}
			
			protected void onPostExecute(JSONObject json) {
				dismissProgressDialog();
				String reason = "";
				// Stays -1 if parsing throws, so the plain dialog with reason is shown.
				int result = -1;
				try {
					reason = Tools.getJsonReason(json);
					result = json.getInt("result");
					// On success the balance is refreshed and the "call.display" flag is stored as
					// true. The checkbox state is also pushed with tips false, so that call opens
					// no progress dialog and shows no failure dialog.
					if(result==0){
						reason = "恭喜！续费成功!";
						getApp().updateBalance();
						autoPay(context, autobuyCheckBox.isChecked(), false);
						getUserPreferences().edit().putBoolean("call.display", true).commit();
						
					}
				} catch (Exception e) {
					Log.e(THIS_FILE, "palpay error:"+e.toString());
				}
				// Result 43 shows a recharge prompt whose index-1 button opens RechargeActivity;
				// every other outcome, success included, shows reason in a plain dialog.
				if(result==43){
					BaseDialog dilaog = showDialog("您的话费不足, 建议您先充值", "我知道了", new String[]{"立即充值"});
					dilaog.setListener(new BaseDialog.ActionListener() {
						@Override
						public void onClick(BaseDialog dialog, int buttonIndex) {
							if(buttonIndex==1){
								slideActivity(DisplayActivity.this, "RechargeActivity");
							}
						}
					});
				}else{
					showDialog("提示", reason);
				}
			};
		};
		task.execute("");
	}
	
	private void autoPay(final Context context, final boolean on, final boolean tips){
		// With tips false no progress dialog is opened, although onPostExecute still calls
		// dismissProgressDialog.
		if(tips){
			showProgressDialog("", on ? "正在开启..." :"正在关闭...", true, true);
		}
		AsyncTask<String, String, JSONObject> task = new AsyncTask<String, String, JSONObject>() {
			@Override
			protected JSONObject doInBackground(String... params) {
				ContentValues values = new ContentValues();
				// The server parameter "operator" carries "on" or "off" from the captured flag.
				values.put("operator", on ? "on" : "off");
				return NetTools.getInstance().requestAction("autoDisplayPay", values);
			}
			
			protected void onPostExecute(JSONObject json) {
				dismissProgressDialog();
				String reason = "";
				try {
					reason = Tools.getJsonReason(json);
					int result = json.getInt("result");
					// On success only PREFS_AUTO_TAG is updated and the method returns early;
					// failures and exceptions fall through to the dialog, which appears only when
					// tips is true.
					if(result==0){
						if (on) {
							reason = "开启自动续费成功!";
						} else {
							reason = "关闭自动续费成功!";
						}
						getUserPreferences().edit().putBoolean(PREFS_AUTO_TAG, on).commit();
						return;
					}
				} catch (Exception e) {
					Log.e(THIS_FILE, "autoPay error:"+e.toString());
				}
				if(tips){
					showDialog("提示", reason);
				}
			};
		};
		task.execute();
	}
}
