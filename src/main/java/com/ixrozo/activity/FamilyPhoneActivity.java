/*
 * Runs the family-number binding screen. On create it first draws the status cached in user
 * preferences, then asks the server with Query_FamilyNo, stores the returned status, msg and
 * bindNumber, and redraws with them. switchStatus shows one of four panels and fills it from those
 * cached preferences, so queryAction must write them before it calls switchStatus. A number typed
 * into the field is checked, confirmed in a dialog and sent by bindNumberAction; a result of 0
 * starts a fresh query with the progress dialog shown.
 */
package com.ixrozo.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.core.NetTools;
import com.ixrozo.objects.ContactData;
import com.ixrozo.utils.ContactUtil;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.BaseDialog;

import org.json.JSONObject;

public class FamilyPhoneActivity extends BaseActivity implements View.OnClickListener{
	private static final String THIS_FILE = "FamilyPhoneActivity";
	private EditText bindEditText;
	private TextView msgTextView, phoneTextView, nameTextView;
	
	public static final int STAUTS_NONE = 1;
	public static final int STAUTS_UNBIND = 2; /*未绑定*/
	public static final int STAUTS_BINDED =3; /*已绑定亲情号*/
	public static final int STAUTS_BINDED_INVALID = 4; /*已绑定亲情号失效*/
	public static final int STAUTS_UNVALID = 5;
	private static final String PREFS_STATUS = "family.status";
	private static final String PREFS_BIND_PHONE = "family.phone";
	private static final String PREFS_MSG = "family.msg";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_family);
		init();
		// The cached status is drawn at once so the screen has content while the network query
		// runs; with nothing cached it falls back to STAUTS_NONE.
		switchStatus(getUserPreferences().getInt(PREFS_STATUS, STAUTS_NONE));
		// false means no progress dialog on first load, though onPostExecute still calls
		// dismissProgressDialog.
		queryAction(false);
	}
	
	private void init(){
		setCustomTitle(R.string.family_title, true);
		bindEditText = (EditText)findViewById(R.id.et_phone);
		phoneTextView = (TextView)findViewById(R.id.tv_phone);
		nameTextView = (TextView)findViewById(R.id.tv_name);
		msgTextView = (TextView)findViewById(R.id.tv_msg);
		findViewById(R.id.bt_addphone).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_charge).setOnClickListener(this);
	}
	
	/**
	 * Picks the panel id for the status and fills that panel from preferences, then hides every
	 * other panel. STAUTS_UNVALID and any unknown value fall to ll_none; for example status 4
	 * shows ll_info and hides the other three.
	 */
	private void switchStatus(int status){
		int resId;
		switch (status) {
		case STAUTS_NONE:
			resId = R.id.ll_will_begin;
			// The stored message is HTML; an empty one hides the message view.
			String msg = getUserPreferences().getString(PREFS_MSG, "");
			msgTextView.setText(Html.fromHtml(msg));
			msgTextView.setVisibility((TextUtils.isEmpty(msg))?View.GONE:View.VISIBLE);
			break;
		case STAUTS_UNBIND:
			resId = R.id.ll_binding;
			break;
		case STAUTS_BINDED:
		case STAUTS_BINDED_INVALID:
			resId = R.id.ll_info;
			final String bindNumber = getUserPreferences().getString(PREFS_BIND_PHONE, null);
			// With no stored number, the phone and name views keep whatever text they already had.
			if (!TextUtils.isEmpty(bindNumber)){
				phoneTextView.setText(bindNumber);
				// The name comes from the local contacts lookup and is hidden when no contact
				// matches.
				ContactData cd = ContactUtil.getInstance().getContactData(bindNumber);
				nameTextView.setVisibility((cd==null)?View.GONE:View.VISIBLE);
				if (cd!=null){
					nameTextView.setText(cd.name);
				}
			}
			break;
		default:
			resId = R.id.ll_none;
			break;
		}
		// Every panel must be listed here, or a panel missing from the list would stay visible
		// beside the chosen one.
		int viewsId[] = new int[]{R.id.ll_none,R.id.ll_binding,R.id.ll_info,R.id.ll_will_begin};
		for (int i=0;i<viewsId.length;i++){
			View v = findViewById(viewsId[i]);
			v.setVisibility((viewsId[i]==resId)?View.VISIBLE:View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			final String phoneNumber = bindEditText.getText().toString();
			// An invalid number stops here with a toast, before any dialog or request.
			if (!Tools.isMobileNumber(phoneNumber)){
				showToast("请输入一个正确的手机号码!");
				break;
			}
			String msg;
			ContactData cd = ContactUtil.getInstance().getContactData(phoneNumber);
			// The contact name is added only when a contact is found and its name is not null.
			if (cd!=null && cd.name!=null){
				msg = String.format("你当前设置的亲情号码为:%s(%s)", cd.name,phoneNumber);
			}else{
				msg = String.format("你当前设置的亲情号码为:%s", phoneNumber);
			}
			BaseDialog dialog = showDialog(msg, "取消", new String[]{"确定"});
			dialog.setListener(new BaseDialog.ActionListener() {
				@Override
				public void onClick(BaseDialog dialog, int buttonIndex) {
					// Only button index 1 starts the binding; any other index does nothing.
					if (buttonIndex == 1){
						bindNumberAction(phoneNumber);
					}
				}
			});
			break;
		case R.id.btn_charge:
			slideToMainTab(this, "RechargeActivity");
			break;
		case R.id.bt_addphone:
			Intent intent = new Intent(this, InviteActivity.class);
			intent.putExtra("isinvite", false);
			intent.putExtra("phone", "13000000000");
			intent.putExtra("name", " ");
			
			// Request code 0; the chosen number comes back through onActivityResult.
			startActivityForResult(intent, 0);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result that carries data fills the field, whatever the result code; a missing phone
		// extra leaves the field empty.
		if (data != null){
			this.bindEditText.setText(data.getStringExtra("phone"));
		}
	}
	
	/**
	 * show only controls the progress dialog; unlike bindNumberAction, no network check is made
	 * first.
	 */
	private void queryAction(boolean show){
		if (show){
			showProgressDialog("", "正在连接服务器...", true, false);
		}
		new AsyncTask<Object,Object,Object>(){

			@Override
			protected Object doInBackground(Object... params) {
				return NetTools.getInstance().requestAction("Query_FamilyNo");
			}
			
			@Override
			protected void onPostExecute(Object result) {
				dismissProgressDialog();
				// If the request yields null, getInt throws, the exception is logged and the
				// screen keeps its previous state.
				JSONObject json = (JSONObject) result;
				try {
					// status, msg, bindNumber
					int status = json.getInt("status");
					// Each field is committed before switchStatus reads it back from preferences.
					getUserPreferences().edit().putInt(PREFS_STATUS, status).commit();
					// A null msg is stored as an empty string, which makes switchStatus hide the
					// message view.
					String msg = (json.isNull("msg"))?"":json.getString("msg");
					getUserPreferences().edit().putString(PREFS_MSG, msg).commit();
					Log.i(THIS_FILE, "msg="+msg);
					String bindNumber = (json.isNull("bindNumber"))?"":json.getString("bindNumber");
					getUserPreferences().edit().putString(PREFS_BIND_PHONE, bindNumber).commit();
					switchStatus(status);
				} catch (Exception e) {
					Log.e(THIS_FILE, "query action exception:"+e.getMessage());
				}
			}
		}.execute();
	}
	
	private void bindNumberAction(final String newPhone){
		// Without a network the request is not sent and only the network notice appears.
		if (!Tools.isNetworkAvailable()){
			showNetworkException(false);
		}else{
			showProgressDialog("", "正在连接服务器...", true, false);
			new AsyncTask<String,Object,JSONObject>(){

				@Override
				protected JSONObject doInBackground(String... params) {
					ContentValues attr = new ContentValues();
					attr.put("familyNo", newPhone);
					return NetTools.getInstance().requestAction("Add_FamilyNo", attr);
				}
				
				@Override
				protected void onPostExecute(JSONObject json) {
					dismissProgressDialog();
					int result;
					String reason = null;
					try {
						reason = Tools.getJsonReason(json);
						result = json.getInt("result");
						// On success the status is queried again with progress shown so the panels
						// move to the new binding; return skips the reason dialog.
						if (result == 0){
							queryAction(true);
							return;
						}
					} catch (Exception e) {}
					// Reached for any non-zero result or exception; reason stays null if
					// getJsonReason itself threw.
					showDialog(reason);
				}
			}.execute();
		}
	}
}
