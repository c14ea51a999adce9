/*
 * Registration screen: it prefills a phone number, validates it and starts automatic registration.
 * Callbacks then lead either to a prompt to log in or to full registration followed by login. The
 * canLogin extra decides the title's flag and whether the login link is visible. Each callback
 * first dismisses the progress dialog opened by the step before it.
 */
package com.ixrozo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.data.UserData;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.BaseDialog;

/**注册界面
 *
 */
public class RegisterActivity extends BaseRLActivity implements View.OnClickListener {
	
	private final static String PREFS_FIRST_REGIST = "com.ixrozo.first.regist";
	Button btnRegist;
	TextView tvRegistn;
	private EditText phoneEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_register);
		
		init();
		findViewById(R.id.adsView).setVisibility(View.GONE);
		findViewById(R.id.adsView).setVisibility(View.VISIBLE);
		initAdsView();
	}
	
	private void init(){
		// canLogin defaults to false, which passes true to setCustomTitle and hides the login
		// link.
		boolean canLogin = getIntent().getBooleanExtra("canLogin", false);
		setCustomTitle(R.string.regist_title, !canLogin);

		phoneEditText = (EditText) findViewById(R.id.user_register_phone);
		btnRegist = (Button) findViewById(R.id.user_register);
		btnRegist.setOnClickListener(this);
		
		// The prefill order is the stored account phone, then the device number; only when both
		// are null does the field take focus and open the keypad.
		String phone = UserData.getInstance().phone;
		// 如果本地没有账号, 取本机号码
		if(phone == null){
			phone = Tools.getDevicePhone(this);
		}
		
		if(phone == null){
		    phoneEditText.requestFocus();
			Tools.showkeypad(phoneEditText);
		} else {
			//把光标设置到最后
			phoneEditText.setText(phone);
			phoneEditText.setSelection(phoneEditText.length());
		}
		
		if(!canLogin){
			findViewById(R.id.tv_login).setVisibility(View.GONE);
		}
		findViewById(R.id.tv_login).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.user_register:
			//注册
			String phone = phoneEditText.getText().toString();
			// An invalid number shows a hint on the field and stops here, without hiding the
			// keypad or touching the network.
			if(!Tools.isMobileNumber(phone)){
				alertToast(phoneEditText, R.string.findpwdhint);
				break;
			}
			
			Tools.hidekeypad(phoneEditText);
			
			if(Tools.isNetworkAvailable()){
				showProgressDialog("", "正在注册帐号...", true, false);
				autoRegistAction(phone);
				// The first-registration flag is cleared as soon as registration starts, before
				// any result is known.
				getDefaultPreferences().edit().putBoolean(PREFS_FIRST_REGIST, false).commit();
			} else {
				showNetworkException(false);
			}
			
			break;
		case R.id.tv_login:
			finish();
			gotoActivity(LoginActivity.class);
			break;
		}
	}


	// 注册结果返回后调用, regist为true表示已是注册用户
	protected void onRegistResult(String phone, boolean regist){
		dismissProgressDialog();
		// A result arriving while the screen is finishing is dropped after the progress dialog
		// closes, so no dialog or second request starts on a closing activity.
		if(isFinishing())
			return;
		
		if(regist){
			String tips = "您已经是注册用户, 请使用账号密码登录!";
			BaseDialog dialog = new BaseDialog(this);
			// The dialog cannot be cancelled, so its only way out is the login button, which
			// closes this screen and opens LoginActivity.
			dialog.setCancelable(false);
			dialog.setTitle(R.string.comm_pro);
			dialog.setMessage(tips);
			dialog.setOtherButtons(new String[]{"登录"});
			dialog.setListener(new BaseDialog.ActionListener() {
				public void onClick(BaseDialog dialog, int buttonIndex) {
					finish();
					gotoActivity(LoginActivity.class);
				}
			});
			dialog.show();
		} else {
			showProgressDialog("", "正在注册中, 请稍候...", true, true);
			registAction(phone);
		}
	}

	// 注册失败后调用
	protected void onRegistFaild(String result){
		dismissProgressDialog();
		showDialog(result);
	}

	// 收到从服务端发送的短信调用
	protected void onSmsReceiver(String username, String password){
		dismissProgressDialog();
		// The username and password from the SMS are used to log in at once, passing normal as the
		// third argument.
		loginAction(username, password, "normal");
	}

	// 登录失败后调用
	protected void onLoginFaild(String result) {
		dismissProgressDialog();
		showDialog(result);
	}

	// 短信发送超时时调用
	protected void onSmsTimeout(){
		dismissProgressDialog();
		showDialog("注册失败, 请重试");
	}
}
