/*
 * Shows the signed-in user's account screen. It fills its labels from the UserData singleton,
 * shows or hides the optional invite, VIP and share rows by feature flags, and sends taps on its
 * rows and buttons to other screens or to a web bill page. A receiver registered in init and
 * unregistered in onDestroy re-runs updateInfo whenever the balance-update action arrives, so the
 * figures follow each balance refresh. The back key needs two presses within a short window to
 * close the app.
 */
package com.ixrozo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.data.UserData;
import com.ixrozo.utils.MD5;
import com.ixrozo.utils.Tools;

public class UserCenterActivity extends BaseActivity  implements View.OnClickListener {
	private TextView messageCountTextView;
	/**
	 * Event time, in uptime milliseconds, of the last back press that showed the exit toast; it
	 * starts at 0.
	 */
	private long time;//上次按返回键的时间
	private ImageView userImg;
	private TextView vipTextView;
	private TextView inviteTextView;
	private TextView shareTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab_center);
		init();
	}
	private void init() {
		setCustomTitle(R.string.tab_userc, false);
		findViewById(R.id.iv_set).setOnClickListener(this);
		
		userImg = (ImageView) this.findViewById(R.id.user_info_image);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.wjt.balance.update");
		// init runs once from onCreate, and onDestroy unregisters this same receiver, so the two
		// calls must stay paired.
		registerReceiver(receiver, filter);
		
		findViewById(R.id.tv_rebind).setOnClickListener(this);
		findViewById(R.id.tv_mbill).setOnClickListener(this);
		findViewById(R.id.tv_giff_record).setOnClickListener(this);
		findViewById(R.id.tv_return_record).setOnClickListener(this);
		vipTextView = (TextView)findViewById(R.id.btn_vip);
		vipTextView.setOnClickListener(this);
		findViewById(R.id.btn_charge).setOnClickListener(this);
		inviteTextView = (TextView)findViewById(R.id.btn_invite);
		inviteTextView.setOnClickListener(this);
		shareTextView = (TextView)findViewById(R.id.btn_sns);
		shareTextView.setOnClickListener(this);
		// ids and isShow are parallel arrays: the flag at index i decides the visibility of the
		// row at ids[i].
		int[] ids = new int[]{R.id.llyt_invite,R.id.llyt_vip,R.id.llyt_sns};
		boolean[] isShow = new boolean[]{
			UserData.getInstance().haveInvite,
			UserData.getInstance().haveVIP,
			UserData.getInstance().haveSNS
		};
		// j counts only visible rows, so the shading alternates among the rows actually shown.
		// With invite hidden and VIP and share shown, VIP gets bg_gray2_mid (j=0) and share gets
		// resource 0, which clears its background (j=1).
		for(int i=0,j=0; i<ids.length; i++){
			View temp = findViewById(ids[i]);
			temp.setVisibility(isShow[i] ? View.VISIBLE : View.GONE);
			if(isShow[i]){
				temp.setBackgroundResource(j%2==0 ? R.drawable.bg_gray2_mid : 0);
				j++;
			}
			
		}
		// This must run after vipTextView is assigned above, because updateInfo may set that
		// view's text.
		updateInfo();
	}
	
	private void setMessageButton(){
		View temp = LinearLayout.inflate(this, R.layout.widget_news, null);
		messageCountTextView = (TextView)temp.findViewById(R.id.tv_message_count);
	}

	/**
	 * Reads every value from the UserData singleton. It is called from init and again from the
	 * receiver, and each call simply overwrites the labels.
	 */
	private void updateInfo() {
		TextView phoneTextView = (TextView) findViewById(R.id.user_info_phone);
		TextView nameTextView = (TextView) findViewById(R.id.user_info_name);
		
		nameTextView.setText(UserData.getInstance().kcid);
		phoneTextView.setText(UserData.getInstance().phone);
		TextView balanceTextView = (TextView) findViewById(R.id.tv_balance);
		TextView totalTimeTextView = (TextView) findViewById(R.id.tv_totaltime);
		TextView balanceValidTextView = (TextView) findViewById(R.id.tv_balance_validtime);
		TextView vipValidTextView = (TextView) findViewById(R.id.tv_vip_validtime);
		
		// An empty or null balance shows "0" and an empty valid date shows "0天", so neither label
		// is left blank.
		balanceTextView.setText(TextUtils.isEmpty(UserData.getInstance().balance) ? "0" : UserData.getInstance().balance);
		balanceValidTextView.setText(TextUtils.isEmpty(UserData.getInstance().validDate) ? "0天" : UserData.getInstance().validDate);
		
		String callTime = String.format("可以拨打电话%d分钟", UserData.getInstance().totalCallTime);
		// With SIP enabled, two figures are shown: sipCallTime as direct and totalCallTime as
		// callback. For example, 30 and 120 give "国内:直拨30分钟/回拨120分钟"; otherwise only totalCallTime
		// is shown.
		if(UserData.getInstance().haveSip){
			callTime = String.format("国内:直拨%d分钟/回拨%d分钟", UserData.getInstance().sipCallTime, UserData.getInstance().totalCallTime);
		}
		totalTimeTextView.setText(callTime);
		
		// Only a non-empty VIP validity time switches the button to the renewal label and adds the
		// clock icon; otherwise the layout's defaults stay.
		if(!TextUtils.isEmpty(UserData.getInstance().vipValidTime)){
			vipTextView.setText("续期");
			vipValidTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clock, 0, 0, 0);
			vipValidTextView.setText(UserData.getInstance().vipValidTime);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread and may touch views.
	 * WjtApplication.updateBalance sends this action from its worker thread after writing the
	 * UserData fields.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("cn.wjt.balance.update".equals(intent.getAction())){
				updateInfo();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The double-press exit applies only when findActionBarTabsShowAtBottom() is false;
		// otherwise the base class handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && !findActionBarTabsShowAtBottom()) {
			// Example: a press at 10000 shows the toast and stores 10000. A second press at 11500
			// is 1500 ms later, under 2300, so the app closes; a press at 13000 would show the
			// toast again. The key is consumed either way.
			if(event.getEventTime() - time < 2300){
				closeApp();
			}else{
				showToast("再按一次退出");
				time = event.getEventTime();
			}
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.tv_rebind:
				gotoActivity(RebindActivity.class);
				break;
			case R.id.btn_charge:
				slideToMainTab(this, "RechargeActivity");
				break;
			case R.id.iv_set:
				gotoActivity(SettingActivity.class);
				break;
			case R.id.tv_mbill:
				String kcid = UserData.getInstance().kcid;
				// The query carries the kcid, the MD5 of the password, and a sign that is the MD5
				// of kcid concatenated with that hash.
				String password = MD5.md5(UserData.getInstance().password);
				String sign = MD5.md5(kcid + password);
				String url = sForR(R.string.mbill_url);
				// When mbill_url is empty, the page is built from service_wap: a trailing port
				// after the last ':' is cut, then "/mbill.php" is appended. The last > 5 test
				// keeps a scheme colon, found at index 4 or 5, from being cut when there is no
				// port.
				if(TextUtils.isEmpty(url)){
					url =  getResources().getString(R.string.service_wap);
					if(url!=null){           //去掉地址末尾的端口号
						int last = url.lastIndexOf(':');
						if(last != -1 && last > 5){
							url = url.substring(0, last);
						}
					}
					url += "/mbill.php";
				}
				url = String.format("%s?act=bill&kc=%s&pwd=%s&sign=%s", url, kcid, password, sign);
				Tools.browseWeb(this, url);
				break;
			case R.id.tv_giff_record:
				gotoActivity(GiveRecordAct.class);
				break;
			case R.id.tv_return_record://返现记录
				gotoActivity(ReturnRecordActivity.class);
				break;
			case R.id.btn_invite:
				gotoActivity(InviteActivity.class);
				break;
			case R.id.btn_vip:
				gotoActivity(VipActivity.class);
				break;
			case R.id.btn_sns:
				SharedPreferences.Editor edit = getDefaultPreferences().edit();
				edit.putString("share", "getShareContent");
				// commit() writes synchronously, so the value is stored before ShareActivity is
				// launched.
				edit.commit();
				gotoActivity(ShareActivity.class);
				break;
		}
	}

}
