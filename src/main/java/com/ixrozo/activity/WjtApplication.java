/*
 * Process-wide setup and shared account services. onCreate initialises UserData, configures
 * NetTools with a host, invite code, version name and brand, publishes the instance in appContext,
 * and starts PlaceUtil, MessageHelper, WjtService and UserAgent. updateBalance refreshes the
 * account fields of UserData on a worker thread and brackets the work with two broadcasts, which
 * UserCenterActivity listens for. initData loads the area code, call log and contacts in the
 * background. sipCall checks the SIP flag, the own number and the balance before dialing through
 * UserAgent, and preferences come from a default file or a per-user one.
 */
package com.ixrozo.activity;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixrozo.R;
import com.ixrozo.core.NetTools;
import com.ixrozo.data.UserData;
import com.ixrozo.helper.MessageHelper;
import com.ixrozo.objects.ContactData;
import com.ixrozo.service.WjtService;
import com.ixrozo.utils.CallLogUtil;
import com.ixrozo.utils.ContactUtil;
import com.ixrozo.utils.PlaceUtil;
import com.ixrozo.utils.Tools;
import com.ixrozo.voip.UserAgent;
import com.ixrozo.voip.api.SipConfigManager;

import org.json.JSONObject;

public class WjtApplication extends Application {
	private final static String THIS_FILE = "WjtApplication";
	/**
	 * Set before the worker starts and cleared at its end, so updateBalance calls made during a
	 * refresh return at once.
	 */
	private boolean isQueryBalance;
	public static WjtApplication appContext = null;
	private int balanceTry;
	private final int tryMax = 10;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(THIS_FILE,"DotalkApplication onCreate");
		// UserData is initialised first because the rest of startup and every later method read
		// it.
		UserData.getInstance().init(this);
		
		String host = getResources().getString(R.string.service_host);
		// "mobile/" is appended with no separator, so service_host must end in one for the path to
		// form.
		host += "mobile/";
		String invite = "1239";
		String versionName = Tools.getVersionName(this);
		String channel = getResources().getString(R.string.app_channel); //渠道号去掉字母后作为邀请码
		// The invite code is the channel with all ASCII letters removed, so "ab12c3" becomes
		// "123"; the default is kept only when channel is null.
		if(channel != null){
			channel = channel.replaceAll("[A-Za-z]", "");
			invite = channel;
		}
		String brand = getResources().getString(R.string.brand);
		NetTools.init(host, invite, versionName, brand);
		appContext = this;
		PlaceUtil.init(this);
		MessageHelper.getInstance().init(this);
		startService(new Intent(this, WjtService.class));   //start service
		
		UserAgent.getInstance().init(this);
	}
	
	/**
	 * 更新用户余额和账上数据信息
	 */
	protected void updateBalance(){
		// Without an id or password nothing is queried and no broadcast is sent, so listeners keep
		// their old figures.
		if(UserData.getInstance().kcid == null || UserData.getInstance().password == null){
			Log.w(THIS_FILE, " this userid or password 's null>>>>> ");
			return;
		}
		Log.w(THIS_FILE, " updateBalance searchBalance .isQueryBalance = " + isQueryBalance);
		
		if(isQueryBalance){
			return;
		}
		isQueryBalance = true;
		new Thread(){
			@Override
			public void run() {
				// The "will update" broadcast goes out before the request. The update broadcast
				// below is sent even when the request fails or returns null, so receivers always
				// get an end signal.
				Intent i = new Intent("cn.wjt.balance.will.update");
				sendBroadcast(i);
				String kcid = UserData.getInstance().kcid;
				String password = UserData.getInstance().password;
				try {
					ContentValues cv = new ContentValues();
					cv.put("uid", kcid);
					cv.put("pwd", password);
				
					// Fields are written one by one. A missing key throws JSONException, caught
					// below, which leaves the earlier fields new and the later ones old.
					JSONObject obj = NetTools.getInstance().requestAction("search_account", cv);
					if(obj != null){
						UserData.getInstance().balance = obj.getString("basicbalance");
						UserData.getInstance().phone = obj.getString("phone");
						UserData.getInstance().validDate = obj.getString("valid_date");
						UserData.getInstance().callTime = obj.getInt("calltime")+"";
						// totalCallTime starts from dbacktime, and each "包月" package adds its
						// call_time. For example, dbacktime 100 with one such package of "60"
						// gives 160.
						UserData.getInstance().totalCallTime = obj.getInt("dbacktime");
						UserData.getInstance().vipValidTime = obj.getString("vip_validtime");
						UserData.getInstance().giftbalance = obj.getString("giftbalance");
						UserData.getInstance().giftsum = obj.getString("giftsum");
						UserData.getInstance().rebundsum = obj.getString("rebundsum");
						UserData.getInstance().displayTime = obj.getString("display_vaild_date");
						// A JSON null is stored as a Java null rather than read through getString.
						UserData.getInstance().familyValidDate = obj.isNull("family_valid_date") ? null :obj.getString("family_valid_date");
						UserData.getInstance().packagelist = obj.getJSONArray("packagelist");
						UserData.getInstance().sipCallTime = obj.getInt("ddircttime");
						
						if(UserData.getInstance().packagelist != null){
							int len = UserData.getInstance().packagelist.length();
							for(int i1 = 0; i1 < len ; i1++){
								JSONObject pkg = UserData.getInstance().packagelist.getJSONObject(i1);
								if(pkg.getString("packagetitle").equals("包月")){
									String packageTime =pkg.getString("call_time");
									UserData.getInstance().totalCallTime += Integer.parseInt(packageTime);
								}
							}
						}
						
						// refreshDate is stamped only after every field and package has parsed.
						UserData.getInstance().refreshDate = Tools.getCurDate();
					}
				} catch (Exception e) {
					Log.e(THIS_FILE, "search account error:" + e.toString());
				}
				Intent i1 = new Intent("cn.wjt.balance.update");
				sendBroadcast(i1);
				
				// The flag is cleared last, after the end broadcast, so a new refresh cannot start
				// while this one is still running.
				isQueryBalance = false;
			}
		}.start();
	}

	/**
	 * 初始化一些数据
	 */
	protected void initData() {
		// Runs on its own thread. The first exception skips the remaining steps and is only
		// printed.
		Thread initThread = new Thread() {
			@Override
			public void run() {
				try {
					initPhoneArea();
					CallLogUtil.getInstance().init(WjtApplication.this);
					ContactUtil.getInstance().initContacts(WjtApplication.this, Tools.getCustomContacts(WjtApplication.this), true);
				} catch (Exception e) {
					 e.printStackTrace();
				}
			}
		};
		initThread.start();
	}
	
	/**
	 * The area code comes from the region found by the mobile lookup, or from the set_localcode
	 * resource when none is found. It is saved as "phonecode" in the default preferences file, and
	 * nothing is saved when the phone is null.
	 */
	private void initPhoneArea() {
		String phoneNumber = UserData.getInstance().phone;
		String areaCode = null;
		if(phoneNumber != null){
			String phoneArea = PlaceUtil.queryMobile(phoneNumber);
			if(phoneArea!=null){
			    areaCode = PlaceUtil.queryTelecomCode(phoneArea);
			}else{
				areaCode = getResources().getString(R.string.set_localcode);
			}
		    SharedPreferences prefs = getSharedPreferences("cn.wjt.preferences.default", MODE_PRIVATE);
		    prefs.edit().putString("phonecode", areaCode).commit();
		}
	}
	
	/** 得到通用的配置信息*/
	public SharedPreferences getDefaultPreferences() {
		return getSharedPreferences("cn.wjt.preferences.default", MODE_PRIVATE);
	}
	
	/** 该方法得到的配置信息是多用户的,这样保证每个用户的配置信息都不一样*/
	public SharedPreferences getUserPreferences(){
		// A stored username "u1" selects the file "cn.wjt.preferences.default.u1". An empty or
		// missing username falls back to the default file, so settings written before login land
		// there.
		SharedPreferences defaultPreferences = getDefaultPreferences();
		String username = defaultPreferences.getString("username", null);
		if(TextUtils.isEmpty(username)) return getDefaultPreferences();
		    
		//get user's all sp
		return getSharedPreferences("cn.wjt.preferences.default" + "." + username, MODE_PRIVATE);
	}
	
	/** sip呼叫 */
	public void sipCall(String calledNumber){
		// Returns silently when SIP is not enabled for the user.
		if(!UserData.getInstance().haveSip){
			return;
		}
		
		// calledNumber must be non-null, since equals is called on it.
		if(calledNumber.equals(UserData.getInstance().phone)){
			Toast.makeText(this, "不能呼叫本机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		
		double balance = 0;
		if(UserData.getInstance().balance != null){
			// "元" is stripped before parsing, so "0.50元" gives 0.5 and shows the low-balance
			// toast, but the call still proceeds. A null balance stays at 0 and shows no toast.
			String estr = UserData.getInstance().balance.replaceAll("元", "");
			balance = Double.parseDouble(estr);
		}
		
		if(balance > 0 && balance < 1){
			Toast.makeText(this, "尊敬的用户，您的话费余额不足1元，为了确保通话畅通，请及时充值！", Toast.LENGTH_SHORT).show();
		}
		
		String toCall = calledNumber;
		// Numbers that Tools.isMobileNumber accepts get a leading "0" for dialing, while the
		// contact lookup below still uses the number as given.
		if(Tools.isMobileNumber(calledNumber)){
			toCall = "0"+calledNumber;
		}
		String fromuser = null;
		
		try {
			ContactData cd = ContactUtil.getInstance().getContactData(calledNumber);
			// With no matching contact, -1 is stored; the id is saved before the call starts.
			int cid = cd != null ? cd.contact_id : -1;
			SipConfigManager.setPreferenceIntegerValue(getApplicationContext(), "sip.contact.id", cid);
			
			// The own phone is sent as caller ID only when the per-user "call.display" preference
			// is true, which is the default; otherwise fromuser stays null.
			if(getUserPreferences().getBoolean("call.display", true)){
				fromuser = UserData.getInstance().phone;
			}
			
			UserAgent.getInstance().sipCall(fromuser, toCall,null);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "呼叫失败，请重试！", Toast.LENGTH_SHORT).show();
		}
	}
	
	
}
