package com.ixrozo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.utils.Tools;

/**用户登录*/
public class LoginActivity extends BaseRLActivity implements View.OnClickListener {

	private TextView registTextView;
	private EditText loginNameEditText;
	private EditText loginPasswordEditText;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);
		init();
	}
	
	/**初始化*/
	private void init() {
		// The "logout" extra holds a string resource id for the title, and R.string.login is used
		// when the extra is absent.
		int titleid = getIntent().getIntExtra("logout", R.string.login);
		//标题
		setCustomTitle(titleid, true);
		
		//是否可以注册
		boolean canRegist = getIntent().getBooleanExtra("canRegist", true);
		//隐藏返回按钮
		findViewById(R.id.iv_title_back).setVisibility(View.GONE);
		
		//免费注册txt初始化，下划线
        registTextView = (TextView) findViewById(R.id.tv_regist);
        // The registration link is underlined so it reads as clickable; its surrounding row is
        // hidden below when canRegist is false.
        Tools.underlineTextView(registTextView);  
        //注册监听
        findViewById(R.id.tv_regist).setOnClickListener(this);
        
        //设置免费注册是否可见
        findViewById(R.id.llyt_regist).setVisibility(
        		canRegist ? View.VISIBLE : View.GONE);
        
		//登录
		findViewById(R.id.user_login).setOnClickListener(this);
		//忘记密码
		findViewById(R.id.user_forget_passsword).setOnClickListener(this);
		
		
		//登录帐号密码
		loginNameEditText = (EditText) findViewById(R.id.user_login_name);
		loginPasswordEditText = (EditText) findViewById(R.id.user_login_pwd);
		
		//已保存的手机号
		String phone = getDefaultPreferences().getString("phone", null);
		// A non-empty saved phone wins, and a null or empty one falls back to the device's SIM
		// number.
		if (phone != null && phone.length() > 0) {
			loginNameEditText.setText(phone);
		} else {
			//获取sim卡手机号
			loginNameEditText.setText(Tools.getDevicePhone(this));
		}
		// Focus goes to the password field only when a login name was prefilled.
		if (loginNameEditText.getText().length() == 0) {
			loginNameEditText.requestFocus();
		} else {
			loginPasswordEditText.requestFocus();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_login:  //登录
			//判断帐号密码有效性
			String name = loginNameEditText.getText().toString().trim();
			// Input is trimmed, so a whitespace-only name counts as empty and no login starts.
			if (name.length() == 0) {
				alertToast(loginNameEditText, R.string.loginpro1);
				break;
			}
			// Leading and trailing spaces are also dropped from the password before it is sent.
			String pwd = loginPasswordEditText.getText().toString().trim();
			if (pwd.length() == 0) {
				alertToast(loginPasswordEditText, R.string.loginpro2);
				break;
			}
			
			//判断网络
			if (!Tools.isNetworkAvailable()) {
				showNetworkException(false);
				break;
			}
			//开始登录
			showProgressDialog("", "登录中...", true, false);
			// The callbacks overridden below each dismiss the progress dialog opened here.
			loginAction(name, pwd,"normal");
			break;

		/** 忘记密码 **/
		case R.id.user_forget_passsword:
			gotoActivity(FindPasswordActivity.class);
			break;
		case R.id.tv_regist:  //免费注册
			gotoActivity(RegisterActivity.class);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onRegistResult(String phone, boolean regist) {
		dismissProgressDialog();
		//如果是注册用户，提示用户登录
		if (regist) {
			String tips = "您已经是注册用户, 请使用帐号密码登录!";
			showDialog(tips);
		}
	}

	
	@Override
	protected void onRegistFaild(String result) {
		dismissProgressDialog();
		// On this failure the user is sent to registration instead of seeing an error.
		gotoActivity(RegisterActivity.class);
	}

	@Override
	protected void onLoginFaild(String result) {
		dismissProgressDialog();
		// The failure text is shown unchanged in a dialog.
		showDialog(result);
	}
}
