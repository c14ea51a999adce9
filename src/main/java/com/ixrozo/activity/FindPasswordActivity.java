/*
 * Sends a password recovery request for a phone number. The field is filled from the stored user
 * phone, or the device phone if that is null, or else left empty with the keypad shown. findAction
 * checks the number and the network, then sends find_password with the phone as both uid and
 * phone; a "0" result shows a dialog that closes the screen, any other result shows the reason.
 * The onSmsTimeout and onSmsReceiver overrides also close the progress dialog and end the screen,
 * the second opening PasswordSetActivity.
 */
package com.ixrozo.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixrozo.R;
import com.ixrozo.core.AsyncHttp;
import com.ixrozo.core.NetTools;
import com.ixrozo.data.UserData;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.BaseDialog;

import org.json.JSONObject;

public class FindPasswordActivity extends BaseRLActivity implements View.OnClickListener{
	private EditText phoneEditText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_password);
		init();
		initAdsView();
	}
	
	private void init() {
		setCustomTitle(R.string.findpassword, true);
		phoneEditText = (EditText)findViewById(R.id.user_register_phone);
		findViewById(R.id.user_register).setOnClickListener(this);
		findViewById(R.id.user_cancel).setOnClickListener(this);
		String phone = UserData.getInstance().phone;
		if (phone==null){
			phone = Tools.getDevicePhone(this);
		}
		// Still null after both sources, so the user must type the number.
		if (phone==null){
			phoneEditText.requestFocus();
			Tools.showkeypad(phoneEditText);
		}else{
			phoneEditText.setText(phone);
			// Puts the cursor after the filled-in number.
			phoneEditText.setSelection(phoneEditText.length());
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_register:
			findAction();
			break;
		case R.id.user_cancel:
			finish();
			break;
		}
	}
	
	
	private void findAction()
	{
		final String phone = phoneEditText.getText().toString();
		if(!Tools.isMobileNumber(phone)){
			alertToast(phoneEditText, R.string.findpwdhint);
		} else if (!Tools.isNetworkAvailable()){
			showNetworkException(false);
		} else{
			showProgressDialog("", sForR(R.string.request_pro), true, true);
			// Opens a usage event that commitUEvent closes with the result code once the reply
			// arrives.
			createUEvent("password", "find");
			AsyncHttp.Handler handler = new AsyncHttp.Handler(){

				@Override
				public Object doInBackground() {
					ContentValues attr = new ContentValues();
					attr.put("uid", phone);
					attr.put("phone", phone);
					return NetTools.getInstance().requestAction("find_password", attr);
				}

				@Override
				public void onPostExecute(Object result) {
					dismissProgressDialog();
					JSONObject json = (JSONObject) result;
					// Defaults used when the reply is null: code "404" is committed and the
					// generic retry text is shown.
					String code = "404";
					String reason = "请求失败, 请重试";
					try {
						// If getJsonReason throws, the defaults stay and commitUEvent is skipped.
						reason = Tools.getJsonReason(json);
						if (json!=null){
							code = json.getString("result");
							// The result is compared as a string, so only "0" counts as success.
							if("0".equals(code)){
								reason = "您的请求已经提交成功, 请留意接收短信!";
							}
						}
						commitUEvent(code);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The success dialog closes the screen on any button.
					if ("0".equals(code)){
						BaseDialog dialog = new BaseDialog(FindPasswordActivity.this);
						dialog.setMessage(reason);
						dialog.setCancelButton("知道了");
						dialog.setListener(new BaseDialog.ActionListener() {
							@Override
							public void onClick(BaseDialog dialog, int buttonIndex) {
								finish();
							}
						});
						dialog.show();
					}else{
						showDialog("提示", reason);
					}
				}
			};
			new AsyncHttp(this, handler).execute();
		}
	}

	@Override
	protected void onSmsTimeout() {
		dismissProgressDialog();
		final BaseDialog dialog = showDialog("提交成功，密码会以短信的形式发送到您的手机上，请注意查收！为了您的账户安全，请及时修改密码！");
		dialog.setListener(new BaseDialog.ActionListener() {
			@Override
			public void onClick(BaseDialog dialog, int buttonIndex) {
				finish();
			}
		});
	}
	
	@Override
	protected void onSmsReceiver(String username, String password) {
		dismissProgressDialog();
		BaseDialog dialog = new BaseDialog(this);
		dialog.setTitle(R.string.comm_pro);
		dialog.setMessage("密码取回成功!为了您的账户安全，请及时修改密码！");
		dialog.setCancelButton("马上修改");
		// Not cancelable, so the user must press the button, which finishes this screen and opens
		// PasswordSetActivity.
		dialog.setCancelable(false);
		dialog.setListener(new BaseDialog.ActionListener() {
			@Override
			public void onClick(BaseDialog dialog, int buttonIndex) {
				finish();
				Intent intent = new Intent(FindPasswordActivity.this,PasswordSetActivity.class);
				startActivity(intent);
			}
		});
		dialog.show();
	}
}
