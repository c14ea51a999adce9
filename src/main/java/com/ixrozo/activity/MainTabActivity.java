/*
 * Hosts five child activities in a TabHost and switches between them with either a bar of five
 * bottom buttons or, when UserData's findMethod flag is set, an action bar in tabs mode that is
 * driven entirely through reflection. onCreate first routes the user to splash or login, and only
 * a logged-in user gets the tabs, the broadcast receiver and the keypad state. A dynamic proxy
 * stands in for ActionBar.TabListener and ActionMode.Callback and forwards every call to invoke,
 * which dispatches by method name to the public handlers. Keypad visibility is kept in
 * isKeypadShow, mirrored in two icon views, and announced to other components by broadcast.
 */
package com.ixrozo.activity;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.data.UserData;
import com.ixrozo.helper.MessageHelper;
import com.ixrozo.utils.DownloadUtil;
import com.ixrozo.utils.SmartBarUtils;
import com.ixrozo.utils.Tools;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 主页
 */
@SuppressLint("NewApi")
public class MainTabActivity extends TabActivity implements View.OnClickListener ,InvocationHandler{

	private static final String THIS_FILE = "MainTabActivity";
	
	/**
	 * These tags name the TabHost tabs added in setupIntent; setCurrentTabByTag and slideTab need
	 * exact string equality with them.
	 */
	public static final String TAG_RECHARGE = "RechargeActivity";
	public static final String TAG_EARN = "EarnActivity";
	public static final String TAG_KEYPAD = "KeypadActivity";
	public static final String TAG_USER_CENTER = "UserCenterActivity";
	public static final String TAG_CONTACTS = "ContactsActivity";
	
	/**
	 * Membership list for isMainTab; the shown code does not use the order of its entries.
	 */
	public static final String[] MAIN_TABS = new String[]{TAG_KEYPAD, TAG_CONTACTS, 
		TAG_EARN,TAG_RECHARGE,TAG_USER_CENTER};
		
	private TabHost mHost;
	private Intent keypadIntent;
	private Intent contactsIntent;
	private Intent earnIntent;
	private Intent rechargeIntent;
	private Intent settingIntent;

	/**
	 * The five bottom buttons, button1 to button5, in the same order as the arrays inside
	 * slideTab.
	 */
	private View[] tabButtons;
	private View selectedView;
	/**
	 * Id of the highlighted bottom button; tabClickListener compares against it to tell a repeat
	 * tap from a tab switch.
	 */
	private int currentSelected = R.id.button1;
	private int curTabPosition = 0;

	/**
	 * Last number received by broadcast; callViewShowAuto treats both null and empty as no number.
	 */
	private String keypadNumber = "";

	private View keypadIconShowView;
	private View keypadIconHiddenView;
	private boolean isKeypadShow = true;
	/**
	 * Copied from UserData in onCreate; true selects the action-bar path and the options menu.
	 */
	private boolean findMethod;
	/**
	 * Held as Object because both interfaces are loaded by name; the same instance serves as every
	 * tab listener and as the action mode callback.
	 */
	private Object proxyHandler;
	private Object actionBar;
	private Object actionMode;

	private TextView messageCountTextView;
	/**
	 * Set only after the receiver is registered, so onDestroy does not unregister on the splash
	 * and login paths that finish early.
	 */
	private boolean init;
	View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A repeat tap matters only on the keypad button, where it toggles the keypad; repeat
			// taps on the other buttons are ignored.
			if (v.getId() == currentSelected) {
				if (currentSelected == R.id.button1) {
					keypadShow(!isKeypadShow);
				}
			} else {
				switch (v.getId()) {
				case R.id.button1:
					mHost.setCurrentTabByTag(TAG_KEYPAD);
					keypadShow(true);
					break;
				case R.id.button2:
					mHost.setCurrentTabByTag(TAG_CONTACTS);
					break;
				case R.id.button3:
					mHost.setCurrentTabByTag(TAG_RECHARGE);
					break;
				case R.id.button4:
					// Clears the notice flag as the earn tab is opened.
					UserData.getInstance().hasNewNotice=false;
					mHost.setCurrentTabByTag(TAG_EARN);
					break;
				case R.id.button5:
					mHost.setCurrentTabByTag(TAG_USER_CENTER);
					break;

				default:
					break;
				}
				// Updated after the switch so that the next tap is compared against the newly
				// shown tab.
				currentSelected = v.getId();
				if (currentSelected != R.id.button1) {
					callViewShow(false);
				}
				// Leaves exactly one button selected, the one that was tapped.
				for (View b : tabButtons) {
					b.setSelected(b.getId()==v.getId());
				}
			}
		}
	};
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// With keypadshow true (the default), the number extra replaces keypadNumber, and a
			// missing extra stores null and skips the refresh; with false the keypad is hidden.
			if ("com.ixrozo.keypad.number".equals(intent.getAction())) {
				boolean showkeypad = intent.getBooleanExtra("keypadshow", true);
				if(showkeypad){
					keypadNumber = intent.getStringExtra("number");
					if(keypadNumber!=null){
						callViewShowAuto();
					}
				}else{
					keypadShow(false);
				}
			}
			// keypadShow sends this same action, so this branch only sets the state and icons and
			// does not broadcast again, which would otherwise loop.
			if ("cn.wjt.keypad.state".equals(intent.getAction())) {
				boolean show = intent.getBooleanExtra("state", false);
				isKeypadShow = show;
				if (isKeypadShow) {
					keypadIconShowView.setVisibility(View.GONE);
					keypadIconHiddenView.setVisibility(View.VISIBLE);
                    callViewShowAuto();
				} else {
					keypadIconShowView.setVisibility(View.VISIBLE);
					keypadIconHiddenView.setVisibility(View.GONE);
					callViewShow(false);
				}
			}else if("cn.wjt.notice.center".equals(intent.getAction())){
				updateMessageCount();
				MessageHelper.getInstance().showDialog(MainTabActivity.this);
			}else if("cn.wjt.notice.pop".equals(intent.getAction())){
				updateMessageCount();
				MessageHelper.getInstance().showDialog(MainTabActivity.this);
			}else if("cn.wjt.signin".equals(intent.getAction())){
				//签到信息提示对话框
				intent.setClass(MainTabActivity.this, DialogAct.class);
				startActivity(intent);
			}else if("com.ixrozo.downloaded".equals(intent.getAction())){
			}else if("cn.wjt.slide.tab".equals(intent.getAction())){
				String tab = intent.getStringExtra("tab");
				// A slide request without a tab extra is ignored.
				if(tab==null)return;
				slideTab(tab);
			}
			
			if("android.intent.action.DOWNLOAD_COMPLETE".equals(intent.getAction())){
				// The extra key is DownloadManager's download id; a missing extra gives 0, and
				// only the id recorded by DownloadUtil opens the dialog.
				long downloadId = intent.getLongExtra("extra_download_id", 0);
				if(downloadId==DownloadUtil.getInstance().getDownloadId(MainTabActivity.this)){
					Intent it = new Intent("com.ixrozo.downloaded");
					it.setClass(MainTabActivity.this, DialogAct.class);
					startActivity(it);
				}
			}
		}
	};
	private static final int MENU_CALL_ID = 1;
	private static final int MENU_ADD_CONTACT_ID = 2;
	
	/**
	 * Linear, case-sensitive scan; a null name returns false because equals(null) is false.
	 */
	public static boolean isMainTab(String activityName){
		boolean isMainTab = false;
		for(String tab : MAIN_TABS){
			if(tab.equals(activityName)){
				isMainTab = true;
				break;
			}
		}
		return isMainTab;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Three-way gate: splash first, then login, and the main setup runs only when both flags
		// are set.
		if(!UserData.getInstance().isSplash){
			gotoSplash();
		}else if(!UserData.getInstance().isLogin){
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}else{
			BaseActivity.addActvity(this);
			findMethod = UserData.getInstance().findMethod;
			// Without the action bar, setUiOptions(0) is called reflectively and the title is
			// removed; requestWindowFeature must run before setContentView or the window rejects
			// it. A reflection failure is only printed.
			if (!findMethod) {
				try {
					Method method = getWindow().getClass().getMethod(
							"setUiOptions", int.class);
					method.invoke(getWindow(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			setContentView(R.layout.layout_tab_main);
			keypadIntent = new Intent(this, KeypadActivity.class);
			// Passes the launch intent's first extra through to the keypad tab.
			keypadIntent.putExtra("first", getIntent().getStringExtra("first"));
			contactsIntent = new Intent(this, ContactsActivity.class);
			rechargeIntent= new Intent(this, RechargeActivity.class);
			earnIntent = new Intent(this,EarnActivity.class);
			settingIntent = new Intent(this, UserCenterActivity.class);
	
			// initButtons must run first so the keypad icon views exist; the action-bar path below
			// then points them at views in the custom tab.
			initButtons();
			setupIntent();
	
			if (findMethod) {
				// 隐藏原来的tabbar
				try {
					// Both the platform tab widget and the custom bottom bar are hidden, so the
					// action bar is the only tab control.
					getTabWidget().setVisibility(View.GONE);
					findViewById(R.id.tabbar).setVisibility(View.GONE);
	
					// actionbar的监听
					Class[] interfaces = new Class[] {
							Class.forName("android.app.ActionBar$TabListener"),
							Class.forName("android.view.ActionMode$Callback")};
					proxyHandler = Proxy.newProxyInstance(getClass()
							.getClassLoader(), interfaces, this);
					actionBar = BaseActivity.getActionBarObject(this);
	
					Method method = actionBar.getClass().getMethod(
							"setNavigationMode", int.class);
					method.invoke(actionBar, 2); // ActionBar.NAVIGATION_MODE_TABS
	
					// resId 0 adds the keypad tab without an icon, because a custom layout is set
					// on it next.
					Object tab = addTab2ActionBar(0);
					method = tab.getClass().getMethod("setCustomView", int.class);

					method.invoke(tab, R.layout.layout_tab_keypad_item);
	
					addTab2ActionBar(R.drawable.ic_tab_contact_selector);
					addTab2ActionBar(R.drawable.ic_tab_recharge_selector);

					// Points the keypad icon fields at the custom tab view, so keypadShow toggles
					// the icons shown in the action bar.
					method = tab.getClass().getMethod("getCustomView");
					View tabKeypad = (View) method.invoke(tab);
					tabKeypad.setSelected(true);
					keypadIconShowView = tabKeypad
							.findViewById(R.id.tab_dial_imb_new);
					keypadIconHiddenView = tabKeypad
							.findViewById(R.id.tab_dial_hidden_imb_new);
	
					SmartBarUtils.setActionBarTabsShowAtBottom(actionBar, true);
					SmartBarUtils.setActionModeHeaderHidden(actionBar, false);
	
					method = actionBar.getClass().getMethod("setDisplayOptions",
							int.class);
					// A value of 0 clears every action bar display option.
					method.invoke(actionBar, 0);
	
				} catch (Exception e) {
					// Any reflection failure stops the rest of the action-bar setup at that step
					// and is only logged.
					Log.e(THIS_FILE, "findMethod exception:" + e.toString());
				}
			}
	
			IntentFilter filter = new IntentFilter(
					"com.ixrozo.keypad.number");
			filter.addAction("cn.wjt.keypad.state");
			filter.addAction("cn.wjt.notice.pop");
			filter.addAction("cn.wjt.notice.center");
			filter.addAction("cn.wjt.signin");
			filter.addAction("com.ixrozo.downloaded");
			filter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
			filter.addAction("cn.wjt.slide.tab");
			registerReceiver(receiver, filter);
			init = true;
			// On the first launch the flag is written back as false, so this branch runs once per
			// preferences file.
			if(getDefaultPreferences().getBoolean("isfirstfornew", true)){
				getDefaultPreferences().edit().putBoolean("isfirstfornew", false).commit();
				
			}
			// The receiver is already registered, so this instance also receives the state
			// broadcast sent here.
			keypadShow(true);
			messageCountTextView = (TextView) findViewById(R.id.tv_message_count);
			// The badge stays hidden until updateMessageCount finds unread messages.
			messageCountTextView.setVisibility(View.GONE);
		}

	}
	
	/**
	 * The null check covers calls before onCreate has assigned the badge view. A count of 0 hides
	 * the badge; a count of 3 shows it with the text 3.
	 */
	private void updateMessageCount() {
		if(messageCountTextView!=null){
			int count = MessageHelper.getInstance()
					.queryUnreadCount(UserData.getInstance().kcid, "center");
			if (count == 0) {
				messageCountTextView.setVisibility(View.GONE);
			} else {
				messageCountTextView.setVisibility(View.VISIBLE);
				messageCountTextView.setText(count + "");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Called on every resume so that pending messages are shown whenever the screen returns.
		MessageHelper.getInstance().showDialog(this);
	}

	/**
	 * Needs actionBar and proxyHandler set first. Creates a tab, gives it the proxy as listener,
	 * sets an icon only for a nonzero resId, appends it, and returns it so the caller can
	 * customise it further.
	 */
	private Object addTab2ActionBar(int resId) throws Exception {
		Class<?> clazz = Class
				.forName("android.app.ActionBar$TabListener");
		Method method = actionBar.getClass().getMethod("newTab");
		Object tab = method.invoke(actionBar);

		method = tab.getClass().getMethod("setTabListener", clazz);

		method.invoke(tab, proxyHandler);
		if (resId != 0) {
			method = tab.getClass().getMethod("setIcon", int.class);
			method.invoke(tab, resId);
		}
		method = actionBar.getClass().getMethod("addTab",
				Class.forName("android.app.ActionBar$Tab"));
		method.invoke(actionBar, tab);
		return tab;
	}
	
	public SharedPreferences getDefaultPreferences(){
		// Looks up the private preferences file by name on every call.
		return this.getSharedPreferences("cn.wjt.preferences.default", MODE_PRIVATE);
	}
	
	private void gotoSplash(){
		Intent intent = new Intent(this, SplashActivity.class);
		startActivity(intent);
		// finish removes this activity so that Back does not return to an empty tab screen.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseActivity.removeActivity(this);
		if(init)
		unregisterReceiver(receiver);
	}

	private void initButtons() {
		keypadIconShowView = findViewById(R.id.tab_dial_imb_new);
		keypadIconHiddenView = findViewById(R.id.tab_dial_hidden_imb_new);
		
		// One fifth of the window width, one slot per button; for example, a 1080 px window gives
		// 216.
		int width = Tools.getWindowsWidth(0.2);
		
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,(int) getResources()
				.getDimension(R.dimen.tabbar_height));
		
		flp.setMargins(width, 0, 0, 0);
		flp.gravity = Gravity.RIGHT;

		//定位点击下方移动的选择框
		this.tabButtons= new View[5];
		tabButtons[0]= findViewById(R.id.button1);
		tabButtons[1]= findViewById(R.id.button2);
		tabButtons[2]= findViewById(R.id.button3);
		tabButtons[3]= findViewById(R.id.button4);
		tabButtons[4]= findViewById(R.id.button5);
		
		// The selection indicator is one button wide and starts at x 0, under button1.
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
				width,
				AbsoluteLayout.LayoutParams.MATCH_PARENT,
				0,
				0);
		selectedView = findViewById(R.id.tab_selected);
		selectedView.setLayoutParams(lp);
		
		for(View b : tabButtons){
			b.setOnClickListener(tabClickListener);
			// The initial highlight matches currentSelected's default of button1.
			b.setSelected(b.getId()==R.id.button1);
		}
	}

	/**
	 * Updates the state and swaps the two icons, then always broadcasts the new state with this
	 * class as the sender.
	 */
	private void keypadShow(boolean show) {
		isKeypadShow = show;
		if (show) {
			keypadIconShowView.setVisibility(View.GONE);
			keypadIconHiddenView.setVisibility(View.VISIBLE);
            callViewShowAuto();
		} else {
			keypadIconShowView.setVisibility(View.VISIBLE);
			keypadIconHiddenView.setVisibility(View.GONE);
			callViewShow(false);
		}
		
		Intent intent = new Intent("cn.wjt.keypad.state");
		intent.putExtra("state", show);
		intent.putExtra("from", "MainTabActivity");
		sendBroadcast(intent);
	}
	
	private void callViewShow(boolean show){
		
	}
	
	private void callViewShowAuto(){
		// Passes true only when a non-empty number is held.
		callViewShow(keypadNumber != null && keypadNumber.length()>0);
	}
	
	
	/**
	 * Tab positions follow the order they are added: keypad 0, contacts 1, recharge 2, earn 3,
	 * user center 4; onTabSelected uses those positions as TabHost indexes.
	 */
	private void setupIntent() {
		this.mHost = getTabHost();
		mHost.addTab(buildTabSpec(TAG_KEYPAD, R.string.app_name,
				R.drawable.icon, keypadIntent));
		mHost.addTab(buildTabSpec(TAG_CONTACTS, R.string.app_name,
				R.drawable.icon, contactsIntent));
		mHost.addTab(buildTabSpec(TAG_RECHARGE, R.string.app_name,
				R.drawable.icon, rechargeIntent));
		mHost.addTab(buildTabSpec(TAG_EARN, R.string.app_name,
				R.drawable.icon, earnIntent));
		mHost.addTab(buildTabSpec(TAG_USER_CENTER, R.string.app_name,
				R.drawable.icon, settingIntent));
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return this.mHost
				.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon))
				.setContent(content);
	}

	@Override
	public void onClick(View v) {

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(Intent.ACTION_MAIN.equals(intent.getAction())){
			WjtApplication application = (WjtApplication) getApplication();

		}
		String tab = intent.getStringExtra("tab");
		if(tab!=null){
			slideTab(tab);
		}
	}

	/**
	 * Clears every button and highlights the match; for example, EarnActivity gives index 3 and
	 * button4, and an unknown tag leaves none highlighted and tabindex 0. The tab is also stored
	 * on the activity's intent.
	 */
	private void slideTab(String tab) {
		Log.i(THIS_FILE, "tab = "+tab);
		String[] TAB_HOST = new String[]{TAG_KEYPAD, TAG_CONTACTS, 
				TAG_RECHARGE,TAG_EARN,TAG_USER_CENTER};
		int[] ids = new int[]{R.id.button1, R.id.button2, 
				R.id.button3, R.id.button4, R.id.button5};
		int tabindex = 0;
		for(int k = 0; k < TAB_HOST.length; k++){
			tabButtons[k].setSelected(false);
			if(TAB_HOST[k].equals(tab)){
				tabindex = k;
				currentSelected = ids[k];
				tabButtons[k].setSelected(true);
			}
		}
		mHost.setCurrentTabByTag(tab);
		getIntent().putExtra("tab", tab);
		
		try {
			// The action bar is kept in step only when the action-bar path created it.
			if(actionBar!=null){
				Method method = actionBar.getClass().getMethod("setSelectedNavigationItem",
						int.class);
				method.invoke(actionBar, tabindex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 动画切换tab页
	 * @param v
	 */
	private void slideToTab(final View v){
		// Distance from the indicator to the target button; for example, a button at 432 and the
		// indicator at 0 slide it 432 px over 300 ms.
		float distance = v.getLeft() - selectedView.getLeft();
		Animation am = new TranslateAnimation(0, distance, 0, 0);
		am.setDuration(300);
		selectedView.startAnimation(am);
		am.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// TranslateAnimation only moves the drawing, so the layout x is set when it ends
				// to keep the indicator in place.
				AbsoluteLayout.LayoutParams selectedParams = (AbsoluteLayout.LayoutParams) selectedView.getLayoutParams();
				selectedParams.x = v.getLeft();
				selectedView.setLayoutParams(selectedParams);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		// The overflow menu is inflated only in action-bar mode.
		if (findMethod) {
			getMenuInflater().inflate(R.menu.menu_more, menu);
			result = true;
		} else {
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_more1:
			startActivity(new Intent(this, EarnActivity.class));
			break;
		case R.id.menu_more2:
			startActivity(new Intent(this, UserCenterActivity.class));			
			break;
		}
		closeOptionsMenu();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called reflectively so the proxy can be passed as the callback; the null check stops a
	 * second mode from starting while one is active.
	 */
	public void startActionMode() {
		if (actionMode == null) {
			try {
				Class<?> clazz = Class
						.forName("android.view.ActionMode$Callback");
				Method method = getClass().getMethod("startActionMode", clazz);
				actionMode = method.invoke(this, proxyHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void stopActionMode() {
		if (actionMode != null) {
			try {
				// finish leads to onDestroyActionMode through the proxy, which clears actionMode
				// so the mode can start again.
				Method method = actionMode.getClass().getMethod("finish");
				method.invoke(actionMode);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onTabReselected(Object tab, Object fragmentTransaction) {
		try {
			Method method = tab.getClass().getMethod("getPosition");
			int position = (Integer) method.invoke(tab);
			// Reselecting the keypad tab toggles the keypad; any other tab ends the action mode.
			if (position == 0) {
				keypadShow(!isKeypadShow);
			} else {
				stopActionMode();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onTabSelected(Object tab, Object fragmentTransaction) {
		try {
			Method method = tab.getClass().getMethod("getPosition");
			int position = (Integer) method.invoke(tab);
			TabHost tabHost = getTabHost();
			curTabPosition = position;
			// The action bar position is used directly as the TabHost index.
			tabHost.setCurrentTab(position);

			// Selecting the keypad tab always shows the keypad; leaving it ends the action mode.
			if (curTabPosition == 0) {
				keypadShow(true);
			} else {
				stopActionMode();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onTabUnselected(Object tab, Object fragmentTransaction) {
	}

	/**
	 * Collapses the action bar and hides the mode header, then adds the call and add-contact items
	 * with their ids.
	 */
	public boolean onCreateActionMode(Object actionMode, Menu menu) {
		try {
			SmartBarUtils.setActionBarViewCollapsable(actionBar, true);
			SmartBarUtils.setActionModeHeaderHidden(actionBar, true);
			Method method = actionBar.getClass().getMethod("setDisplayOptions",
					int.class);
			method.invoke(actionBar, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		menu.add(0, MENU_CALL_ID, 0, "呼叫").setIcon(R.drawable.ic_call);
		menu.add(0, MENU_ADD_CONTACT_ID, 0, "添加至联系人").setIcon(R.drawable.ic_add_contactbar);
		return true;
	}

	public boolean onPrepareActionMode(Object actionmode, Menu menu) {
		// Returning false reports that the menu was not changed.
		return false;
	}

	public void onDestroyActionMode(Object actionmode) {
		actionMode = null;
	}

	/**
	 * Dispatches proxy calls by method name only; any name not listed returns null, and
	 * onActionItemClicked returns false, so item clicks are not handled here.
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		Object result = null;
		String name = method.getName();
		if ("onPrepareActionMode".equals(name)) {
			result = onPrepareActionMode(args[0], (Menu) args[1]);
		} else if ("onDestroyActionMode".equals(name)) {
			onDestroyActionMode(args[0]);
		} else if ("onActionItemClicked".equals(name)) {
			result = false;
		} else if ("onCreateActionMode".equals(name)) {
			result = onCreateActionMode(args[0], (Menu) args[1]);
		} else if ("onTabReselected".equals(name)) {
			onTabReselected(args[0], args[1]);
		} else if ("onTabSelected".equals(name)) {
			onTabSelected(args[0], args[1]);
		}
		return result;
	}
}
