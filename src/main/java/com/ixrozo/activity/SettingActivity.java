/*
 * Builds the settings screen. init wires every row listed in settingIds to this activity as its
 * click listener. onClick then dispatches by view id to other activities, to HTML pages in the
 * app's assets, to browser URLs, to an update check, or to the exit dialog. Both dialog flows
 * record a user event with createUEvent before the dialog is shown, and commit it as cancel or
 * success from the dialog callback.
 */
package com.ixrozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ixrozo.R;
import com.ixrozo.data.UserData;
import com.ixrozo.helper.NotifiManager;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.BaseDialog;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Every id here must exist in layout_tab_setting, since init calls setOnClickListener on each
	 * findViewById result without a null check. Adding a row means adding its id here and a case
	 * in onClick.
	 */
	static final int[] settingIds = {
			
		R.id.setrebind, R.id.findpwd, R.id.setpassword, R.id.setcomset, 
		R.id.set_explain, R.id.sethelp, R.id.setfeedback, R.id.setuprage, R.id.setAbout, R.id.setlogout,R.id.btn_exit,R.id.setwap,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab_setting);
		init();
	}

	private void init(){
		setCustomTitle(R.string.setset, true);
		
		for(int id : settingIds){
			findViewById(id).setOnClickListener(this);
		}

		// When the service_wap string resource is empty, the whole wap row container is hidden, so
		// the setwap case can only run when a URL exists.
		if(TextUtils.isEmpty(sForR(R.string.service_wap))){
			findViewById(R.id.llyt_wap).setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.setrebind: 
			gotoActivity(RebindActivity.class);
			break;
		case R.id.findpwd:
			gotoActivity(FindPasswordActivity.class);
			break;
			
		case R.id.setpassword:
			gotoActivity(PasswordSetActivity.class);
			break;
			
		case R.id.setcomset:
			gotoActivity(ComSetActivity.class);
			break;
			
		case R.id.set_explain:
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("title", "资费说明");
			i.putExtra("url", "file:///android_asset/explain.html");
			gotoActivity(i);
			break;
		case R.id.sethelp:
			Intent helpIntent = new Intent(this,WebViewActivity.class);
			helpIntent.putExtra("title","帮助说明");
			helpIntent.putExtra("url","file:///android_asset/help.html");
			gotoActivity(helpIntent);
			break;
			
		case R.id.setfeedback:
			// The feedback URL is the service_feedback base, then a fixed path and query, with the
			// app version name and the current user's kcid appended as they are.
			String urlfeedback = new StringBuilder(String.valueOf(sForR(R.string.service_feedback))).append("/feedback/list.action?feedback.productId=kc&feedback.clientVer=")
				.append(Tools.getVersionName(this)).append("&feedback.uid=")
				.append(UserData.getInstance().kcid).append("&feedback.info=aboutkcandroid").toString();
			Tools.browseWeb(this, urlfeedback);
			break;
		case R.id.setuprage:
			// With no network this shows the network error and skips updateAction; the break
			// inside the if leaves the switch.
			if(!Tools.isNetworkAvailable()){
				showNetworkException(false);
				break;
			}
			updateAction(this);
			break;
		case R.id.setwap:
			Tools.browseWeb(this, sForR(R.string.service_wap));
			break;
		case R.id.setAbout:
			gotoActivity(AboutActivity.class);
			break;
		case R.id.setlogout:
			Intent intent = new Intent(this, LoginActivity.class);
			// The logout extra carries a string resource id, not text, and canRegist opens the
			// login screen with registration allowed.
			intent.putExtra("logout", R.string.setlogout);
			intent.putExtra("canRegist", true);

			gotoActivity(intent);
			break;
		case R.id.btn_exit:
			logoutExit();
			break;
		}
	}
	
	/**
	 * Opens HelpChildActivity with the given resource id under the extra key resid, then plays a
	 * right-to-left slide transition.
	 */
	private void gotoHelp(int resId){
		Intent intent = new Intent();
		intent.setClass(this, HelpChildActivity.class);
		intent.putExtra("resid", resId);
		
		startActivity(intent);
		overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_right2left);
	}

	private void logoutAction(){
		BaseDialog dialog = new BaseDialog(this);
		dialog.setMessage("确认注销当前用户吗？");
		dialog.setCancelButton(R.string.comm_cancel);
		dialog.setOtherButtons(new int[]{R.string.comm_ok});
		
		// The event is opened before the dialog shows and committed in the listener. buttonIndex 0
		// is the cancel button, and any other index is the OK button.
		createUEvent("logout", "normal");

		dialog.setListener(new BaseDialog.ActionListener() {
			
			@Override
			public void onClick(BaseDialog dialog, int buttonIndex) {
				if(buttonIndex == 0){
					commitUEvent("cancel");
				}else {
					// User data and the saved password are cleared before activities close and
					// login opens, so the splash auto-login finds no password on the next launch.
					UserData.getInstance().clear(); //清除用户数据
					getDefaultPreferences().edit().remove("password").commit(); //清除密码

					closeAllActivity();
					gotoActivity(LoginActivity.class);
					
					NotifiManager.cancelAll(SettingActivity.this);//remove all notify.
					
					commitUEvent("success");

				}
			}
		});
		dialog.show();
	}

	private void logoutExit(){
		BaseDialog dialog = new BaseDialog(this);
		dialog.setMessage("\n确认退出吗？\n");
		dialog.setCancelButton(R.string.comm_cancel);
		dialog.setOtherButtons(new int[]{R.string.comm_ok});

		createUEvent("logout", "exit");
		
		dialog.setListener(new BaseDialog.ActionListener() {

			@Override
			public void onClick(BaseDialog dialog, int buttonIndex) {
				if (buttonIndex == 0) {
					commitUEvent("cancel");
				} else {

					// Unlike logoutAction, this keeps the saved password in preferences, so the
					// next launch can auto-login from the splash screen.
					closeAllActivity();
					UserData.getInstance().exit();
					
					commitUEvent("success");

				}
			}
		});
		dialog.show();
	}
}
