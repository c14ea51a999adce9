/*
 * Shows a spinning loading image, then one second after creation routes the user onward. On first
 * run it goes to the guide screen. It goes to login when the current IMSI differs from the stored
 * one or when no credentials are saved. Otherwise it calls login with the stored name, password
 * and phone, then opens the main tabs. The spinner restarts itself from its end listener, and init
 * calls finish before navigating.
 */
package com.ixrozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.ixrozo.R;
import com.ixrozo.data.UserData;
import com.ixrozo.utils.SmartBarUtils;
import com.ixrozo.utils.Tools;

import java.lang.reflect.Method;

public class SplashActivity extends BaseRLActivity {

	private ImageView loadingImageView ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
			// When findMethod is set, the action bar is hidden and made collapsable through
			// reflection, so the class still loads where getActionBar is absent. Any failure is
			// only logged, and the splash continues.
			if(UserData.getInstance().findMethod){ //SmartBar
				Method getActionBarMethod = getClass().getMethod("getActionBar");
				Object actionBar = getActionBarMethod.invoke(this);
				Method hide = actionBar.getClass().getMethod("hide");
				hide.invoke(actionBar);
				
				SmartBarUtils.setActionBarViewCollapsable(actionBar, true);

				Method m = actionBar.getClass().getMethod(
						"setDisplayOptions",
						int.class);
				m.invoke(actionBar, 1);

			}
		}catch(Exception e){
			e.printStackTrace();
		}
		setContentView(R.layout.layout_splash);

		// Marks in shared user data that this launch is coming through the splash screen.
		UserData.getInstance().isSplash = true;
		
		// init runs 1000 ms later on the main thread, unless the splash was left (back) by then.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!isFinishing()) init();
			}
		}, 1000);
		
		loadingImageView = (ImageView)findViewById(R.id.iv_loading);
		
		beginAni();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	Animation.AnimationListener aniListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			beginAni(); //重复旋转
		}
	};
	
	
	private void init() {
		
		// finish only marks the activity to close, so the navigation below still runs in this call
		// and the splash is not left behind it.
		finish();
		
		boolean hasChangeImsi = false;
		String imsi = Tools.getIMSI(this);
		// first_login defaults to true, so a fresh install takes this branch; the flag is then
		// written as false, and the current IMSI is stored for later comparison.
		boolean firstLogin = getDefaultPreferences().getBoolean("first_login", true);
		if(firstLogin){
			makeShortCut();
			getDefaultPreferences().edit().putString("imsi", imsi).commit();
			getDefaultPreferences().edit().putBoolean("first_login", false).commit();

			gotoActivity(GuidesActivity.class);
		}else{
			String prevImsi = getDefaultPreferences().getString("imsi", null);
			// A null IMSI always counts as changed, even when the stored value is null too; the
			// new value is stored and login is shown.
			if(imsi == null || !imsi.equals(prevImsi)){
				hasChangeImsi = true;
			}
			
			if(hasChangeImsi){
				getDefaultPreferences().edit().putString("imsi", imsi).commit();
				gotoActivity(LoginActivity.class);
			}else{
				
				String name = getDefaultPreferences().getString("username", null);
				String password = getDefaultPreferences().getString("password",null);
				String phone = getDefaultPreferences().getString("phone", null);
				
				// Auto-login needs both name and password, while phone may be null; the main tabs
				// are opened right after login is called.
				if(name != null && password != null){
					
					login(name, password, phone, null, null); //自动登录 手机可能为空
					
					gotoActivity(MainTabActivity.class);
				}else{
					gotoActivity(LoginActivity.class);
				}
			}
		}
	}
	
	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key release is swallowed on the splash; other keys get the default handling.
		if(keyCode == KeyEvent.KEYCODE_MENU){
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}



	/**
	 * Sends the launcher's install-shortcut broadcast for a shortcut that starts MainTabActivity,
	 * with the app name and icon. The duplicate=false extra asks the launcher not to add a second
	 * copy; this runs only on first run.
	 */
	private void makeShortCut(){
		//快捷方式启动的Intent  
		Intent intent = new Intent(this,MainTabActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		
		//创建快捷方式的广播Intent  
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");  
		//拷贝前面创建的Intent  
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,intent);    
		//设置快捷方式的名称  
		String appName = getString(R.string.app_name);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);    
		//不允许重复创建  
		shortcut.putExtra("duplicate", false);
		//设置快捷方式的图标  
		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);  
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,icon);    
		sendBroadcast(shortcut);
	}
	
	private void beginAni() {
		final int fromDegree = 0;
		final int toDegree = 360;
		// Makes one full turn around the view centre in 2000 ms at constant speed. fillAfter keeps
		// the end angle, and aniListener starts a new turn when this one ends.
		RotateAnimation ra = new RotateAnimation(fromDegree, toDegree,	Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setAnimationListener(aniListener);
		ra.setFillAfter(true);
		ra.setDuration(2000);
		ra.setInterpolator(new LinearInterpolator());
		loadingImageView.startAnimation(ra);
		ra.startNow();
	}

}
