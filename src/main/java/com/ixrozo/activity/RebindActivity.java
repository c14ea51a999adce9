/*
 * Moves the signed-in account to a new phone number in three steps. First the stored password is
 * confirmed to reveal the request panel. Then an SMS code is requested for the new number through
 * the change_phone action, and that code is submitted through bind_new_phone. Passwords are
 * checked locally against the password held in UserData; the server receives only the new number
 * and then the code. Each request runs in an AsyncTask behind a progress dialog, starts with
 * createUEvent and passes its result code to commitUEvent. A successful bind writes the number to
 * UserData and to the default preferences.
 */
package com.ixrozo.activity;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.core.NetTools;
import com.ixrozo.data.UserData;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.BaseDialog;
import com.ixrozo.view.ClearEditText;

import org.json.JSONObject;

public class RebindActivity extends BaseActivity implements View.OnClickListener {

	private EditText newPhoneEditText;
	private TextView tvNewPhone;
	private TextView tvOldPhone;
	private EditText verifyEditText;
	private EditText passwordEditText;
	/**
	 * Second password field, on the bind panel; its trimmed text must equal the stored password
	 * before the bind request is sent.
	 */
	private ClearEditText pwdEditText;

	/**
	 * Panel for requesting and entering the SMS code; onClick makes it visible only after the text
	 * in passwordEditText equals the stored password.
	 */
	private View requestView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_rebind);
		init();
	}

	private void init() {

		setCustomTitle(R.string.rebind_title, true);
		requestView = findViewById(R.id.user_rebind_request_view);

		tvOldPhone = (TextView) findViewById(R.id.user_rebind_old_phone);
		tvOldPhone.setText(UserData.getInstance().phone);

		newPhoneEditText = (EditText) findViewById(R.id.user_rebind_new_phone);
		passwordEditText = (EditText) findViewById(R.id.user_rebind_password);
		pwdEditText = (ClearEditText) findViewById(R.id.user_rebind_pwd);

		((TextView) findViewById(R.id.tv_uid)).setText(UserData.getInstance().kcid);
		// This is the same view as newPhoneEditText, so the number saved after binding is what that
		// field holds, locked since the code was requested.
		tvNewPhone = (TextView) findViewById(R.id.user_rebind_new_phone);

		verifyEditText = (EditText) findViewById(R.id.user_rebind_verify);

		findViewById(R.id.user_rebind_request).setOnClickListener(this);
		findViewById(R.id.user_rebind_ok).setOnClickListener(this);

		findViewById(R.id.user_forget_passsword).setOnClickListener(this);
		findViewById(R.id.btn_passwordset).setOnClickListener(this);
		Tools.underlineTextView((TextView) findViewById(R.id.user_forget_passsword));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.user_forget_passsword:

				gotoActivity(FindPasswordActivity.class);

				break;

			case R.id.btn_passwordset:

				String pwd = passwordEditText.getText().toString();

				// The typed password is compared exactly, without trimming, while bindAction trims
				// its own field first; a mismatch leaves the request panel as it was.
				if (pwd.equals(UserData.getInstance().password)) {

					findViewById(R.id.ll_valid_pwd).setVisibility(View.GONE);
					requestView.setVisibility(View.VISIBLE);
				} else {
					showDialog("请输入正确的密码");
				}

				break;
			case R.id.user_rebind_request:
				// Both requests check connectivity first and return without a progress dialog or
				// usage event when there is none.
				if (!Tools.isNetworkAvailable()) {
					showNetworkException(false);
					return;
				}
				requestAction();
				break;

			case R.id.user_rebind_ok:
				if (!Tools.isNetworkAvailable()) {
					showNetworkException(false);
					return;
				}

				bindAction();

				break;

			default:
				break;
		}

	}

	private void bindAction() {
		final String verifyCode = verifyEditText.getText().toString();
		final String password = pwdEditText.getText().toString().trim();

		// Checks run in order and only the first failure is shown: empty code, empty password,
		// then a password that differs from the stored one; the code itself is not trimmed, so a
		// code of one space passes.
		if (verifyCode.length() == 0) {
			alertToast(verifyEditText, R.string.rebind7);
		} else if (password.length() == 0) {
			alertToast(pwdEditText, R.string.rebind5);
		} else if (!UserData.getInstance().password.equals(password)) {
			alertToast(pwdEditText, "密码输入错误！");
		} else {

			// The progress dialog opened here is closed at the start of onPostExecute, whatever
			// the outcome.
			showProgressDialog("", sForR(R.string.request_pro), true, true);
			createUEvent("rebind", "bind");

			new AsyncTask<Object, Object, Object>() {

				@Override
				protected Object doInBackground(Object... params) {

					ContentValues attr = new ContentValues();
					attr.put("code", verifyCode);

					// Only the verification code is sent; the new number went out in the earlier
					// change_phone request.
					return NetTools.getInstance().requestAction(
							"bind_new_phone", attr);
				}

				@Override
				protected void onPostExecute(Object result) {

					dismissProgressDialog();

					JSONObject json = (JSONObject) result;

					// The server's reason is the default error text; a result of "1" replaces it
					// with a wrong-code message.
					String reason = Tools.getJsonReason(json);

					boolean success = false;
					String code = null;

					if (json != null) {
						try {
							Object resultValue = json.get("result");
							// code stays null when the request returned nothing, and that null is
							// what commitUEvent receives.
							code = "" + resultValue;
							// Only a result equal to the string "0" counts as success; it is the
							// only path that stores the new number and skips the error dialog.
							if ("0".equals(resultValue)) {
								success = true;

								UserData.getInstance().phone = tvNewPhone
										.getText().toString();

								// commit writes the preference synchronously, so the number is
								// saved before the dialog appears.
								getDefaultPreferences()
										.edit()
										.putString(
												"phone",
												tvNewPhone.getText().toString())
										.commit();

								BaseDialog dialog = new BaseDialog(
										RebindActivity.this);
								dialog.setTitle(R.string.comm_pro);
								dialog.setMessage("绑定成功!");
								dialog.setCancelButton(R.string.comm_know);
								dialog.setListener(new BaseDialog.ActionListener() {
									@Override
									public void onClick(BaseDialog dialog,
											int buttonIndex) {
										// Pressing the dialog's single button closes this screen,
										// returning the user with the new number already stored.
										finish();
									}
								});

								dialog.show();
								getApp().updateBalance();
							} else if ("1".equals(resultValue)) {
								reason = "验证码输入有误!";
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					commitUEvent(code);

					if (!success) {
						showDialog(reason);
					}
				}

			}.execute();
		}
	}

	private void requestAction() {

		final String newPhone = newPhoneEditText.getText().toString();

		// The number is validated locally; an invalid one only raises a toast and no request or
		// usage event is made.
		if (!Tools.isMobileNumber(newPhone)) {
			alertToast(newPhoneEditText, R.string.findpwdhint);
		} else {
			showProgressDialog("", sForR(R.string.request_pro), true, true);
			createUEvent("rebind", "sms");

			new AsyncTask<Object, Object, Object>() {

				@Override
				protected Object doInBackground(Object... params) {

					ContentValues attr = new ContentValues();
					attr.put("new_phone", newPhone);
					return NetTools.getInstance().requestAction(
							"change_phone", attr);
				}

				@Override
				protected void onPostExecute(Object result) {
					dismissProgressDialog();
					JSONObject json = (JSONObject) result;

					// Results 0, -1 and 5 get fixed messages; any other result keeps the server's
					// reason, and a dialog is shown in every case, success included.
					String reason = Tools.getJsonReason(json);
					String code = null;
					if (json != null) {
						try {
							Object resultValue = json.get("result");
							code = "" + resultValue;
							if ("0".equals(resultValue)) {
								reason = "验证码已经发送到您的手机上, 请注意查收";
								// This screen never re-enables the button, so one code request is
								// allowed per visit; the number field is locked with it, so the
								// number bound and saved is the one the code was sent to.
								findViewById(R.id.user_rebind_request)
										.setEnabled(false);
								newPhoneEditText.setEnabled(false);
							} else if ("-1".equals(resultValue)) {
								reason = "密码输入有误！";
							} else if ("5".equals(resultValue)) {
								reason = "该手机已经被绑定！";
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					showDialog(reason);
					commitUEvent(code);
				}
			}.execute();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean intercept = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			intercept = super.onKeyDown(keyCode, event);
		}

		return intercept;
	}

}
