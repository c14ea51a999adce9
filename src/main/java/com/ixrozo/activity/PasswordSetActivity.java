/*
 * Changes the account password: the user enters the old password, a new one and a confirmation,
 * and a show-password switch toggles all three fields. Input is checked locally and for network
 * access, then a background task sends both passwords through wjtJNI.crypt in a "change_password"
 * request. On result "0" the new password is stored in UserData, NetTools and preferences and a
 * dialog is shown, which offers an immediate login when the user is not logged in; any other
 * outcome shows the server's reason. A user event is opened before the request and committed with
 * the result code afterwards.
 */
package com.ixrozo.activity;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.core.NetTools;
import com.ixrozo.data.UserData;
import com.ixrozo.jni.wjtJNI;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.BaseDialog;

import org.json.JSONObject;

/**
 * 设置密码页面
 */
public class PasswordSetActivity extends BaseRLActivity implements View.OnClickListener {

	private EditText etPassword;
	private EditText etPasswordnew;
	private EditText etPasswordsure;
	private String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_passwordset);
		init();
	}

	void init() {
		setCustomTitle(R.string.pwdsettitle, true);
		// When the caller supplies the current password it is prefilled, the forgot-password link
		// is hidden and focus goes straight to the new field.
		String password = getIntent().getStringExtra("password");
		// Used only as the account for the login offered after success; when absent the current
		// kcid is used.
		username = getIntent().getStringExtra("username");

		TextView tvforgetpwd = (TextView) findViewById(R.id.user_forget_passsword);
		tvforgetpwd.setOnClickListener(this);
		tvforgetpwd.setVisibility(password == null ? View.VISIBLE : View.GONE);

		etPassword = (EditText) findViewById(R.id.et_password);
		etPassword.setText(password);
		etPassword.addTextChangedListener(new MyTextWatcher(etPassword));
		etPasswordnew = (EditText) findViewById(R.id.et_passwordnew);
		if (password != null) {
			etPasswordnew.requestFocus();
		}
		etPasswordnew.addTextChangedListener(new MyTextWatcher(etPasswordnew));
		etPasswordsure = (EditText) findViewById(R.id.et_passwordsure);
		etPasswordsure.addTextChangedListener(new MyTextWatcher(etPasswordsure));

		final CheckBox cb_showpwd = (CheckBox) findViewById(R.id.cb_showpwd);
		findViewById(R.id.lin_showpwd).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping anywhere on the row flips the checkbox, which then changes the fields in
				// its own listener.
				cb_showpwd.setChecked(!cb_showpwd.isChecked());
			}
		});
		cb_showpwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				etPassword.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				etPasswordnew.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				etPasswordsure
						.setInputType(!isChecked ? InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD
								: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

				// Moves the caret to the end of each field after its input type has been changed.
				etPassword.setSelection(etPassword.length());
				etPasswordnew.setSelection(etPasswordnew.length());
				etPasswordsure.setSelection(etPasswordsure.length());
			}
		});

		findViewById(R.id.btn_passwordset).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_forget_passsword:
			finish();
			gotoActivity(FindPasswordActivity.class);
			break;
		// 修改密码
		case R.id.btn_passwordset:
			final String pwd = etPassword.getText().toString().trim();
			// Checked after trim, so spaces do not count; empty input gets its own message, and
			// for example "abc" gets the too-short message.
			if (pwd.length() < 6) {
				alertToast(etPassword, pwd.length() == 0 ? R.string.pwdset2 : R.string.pwdshort);
				return;
			}
			final String pwdnew = etPasswordnew.getText().toString().trim();
			if (pwdnew.length() < 6) {
				alertToast(etPasswordnew, pwdnew.length() == 0 ? R.string.pwdset33 : R.string.pwdshort);
				return;
			}
			final String pwdsure = etPasswordsure.getText().toString().trim();
			if (pwdsure.length() == 0) {
				alertToast(etPasswordsure, R.string.pwdset7);
				return;
			}
			// The confirmation needs no length check of its own because it must equal the new
			// password, which already has at least six characters.
			if (!pwdsure.equals(pwdnew)) {
				alertToast(etPasswordsure, R.string.pwdrepeterror);
				return;
			}
			if (!Tools.isNetworkAvailable()) {
				showNetworkException(false);
				return;
			}
			createUEvent("password", "reset");

			// Captured before the task starts because the login after success needs it.
			final String userid = null != username ? username : UserData.getInstance().kcid;
			new AsyncTask<Object, Object, Object>() {

				@Override
				protected Object doInBackground(Object... params) {
					ContentValues attr = new ContentValues();
					attr.put("oldpwd", wjtJNI.crypt(pwd));
					// pwdsure is sent as the new password; it equals pwdnew at this point.
					attr.put("newpwd", wjtJNI.crypt(pwdsure));
					return NetTools.getInstance().requestAction("change_password", attr);
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					showProgressDialog("", sForR(R.string.request_pro), true, true);
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					dismissProgressDialog();
					JSONObject json = (JSONObject) result;
					String reason = Tools.getJsonReason(json);
					String code = null;
					boolean success = false;
					if (null != json) {
						try {
							// Prefixing "" turns the value into a string, so a numeric 0 and a
							// string "0" both count as success.
							code = "" + json.get("result"); //$NON-NLS-1$
							if ("0".equals(code)) {  //$NON-NLS-1$
								success = true;
								UserData.getInstance().password = pwdsure;
								// The new password is saved in memory, in the network layer and in
								// preferences so later requests and logins use it.
								NetTools.getInstance().setAccount(UserData.getInstance().kcid, pwdsure);
								getDefaultPreferences().edit().putString("password", pwdsure).commit();

								BaseDialog dialog = new BaseDialog(PasswordSetActivity.this);
								dialog.setTitle(R.string.comm_pro);
								dialog.setMessage("密码修改成功, 请保管好您的密码!");
								dialog.setCancelButton(R.string.comm_know);
								dialog.setListener(new BaseDialog.ActionListener() {

									@Override
									public void onClick(BaseDialog dialog, int buttonIndex) {
										// Button 1 only exists when the user is not logged in, so
										// only then can this branch log in; any other button
										// closes the page.
										if (buttonIndex == 1) {
											showProgressDialog("", "登录中...", true, false);
											loginAction(userid, pwdsure, "normal");
										} else {
											finish();
										}
									}
								});
								if (!UserData.getInstance().isLogin) {
									dialog.setOtherButtons(new String[] { "马上登录" });
								}
								dialog.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// code stays null when there was no response or it could not be read, and the
					// event is committed either way.
					commitUEvent(code);
					// A null response, a non-zero result or an exception while handling success
					// all end here with the reason dialog.
					if (!success) {
						showDialog(R.string.comm_pro, reason);
					}
				}
			}.execute("");
			break;
		default:
			break;
		}
	}

	/**
	 * 监听密码框
	 */
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				etPasswordnew.setTextSize(14);
			} else if (s.length() == 1) {
				etPasswordnew.setTextSize(18);
			}
		}
	};

	@Override
	protected void onLoginFaild(String result) {
		dismissProgressDialog();
		showDialog(result);
	}

}
