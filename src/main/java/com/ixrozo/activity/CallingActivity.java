/*
 * Shows the dial-back screen: it works out the number to ask the server to call, shows the contact
 * or the number's region, and sends a "call" request with the stored account. When the request
 * succeeds, it records the call and sets PhoneReceiver.inCallback so the incoming callback can be
 * answered automatically. A receiver for the off-hook broadcast records success. A 20-second
 * timeout, or coming back after being paused, closes the screen.
 */
package com.ixrozo.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.core.NetTools;
import com.ixrozo.core.PhoneReceiver;
import com.ixrozo.data.UserData;
import com.ixrozo.objects.ContactData;
import com.ixrozo.objects.PhoneData;
import com.ixrozo.utils.CallLogUtil;
import com.ixrozo.utils.ContactUtil;
import com.ixrozo.utils.PlaceUtil;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.BaseDialog;

import org.json.JSONObject;

public class CallingActivity extends BaseActivity {
	private static final String THIS_FILE = "CallingActivity";
	private boolean onpause;
	/**
	 * How long the screen waits before finishing with a "timeout" event; success does not cancel
	 * this, so the screen always closes within 20 s.
	 */
	private int CALLBACK_TIMEOUT = 20 * 1000;
	private String callphone = "";
	private String phone = "";
	private String name = "";
	private static final int MESSAGE_TIMEOUT = 0x01;
	private static final int MESSAGE_HANDUP = 0x00;
	int curIndex = 0;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_TIMEOUT:
				commitUEvent("timeout");
				finish();
				break;
			case MESSAGE_HANDUP:
				break;
			default:
				break;
			}
		}
	};
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.ixrozo.phone.offhook".equals(intent.getAction())) {
				commitUEvent("0");
				Log.i(THIS_FILE, "----------自动接听成功--------");
			}
		}
	};
	private boolean appisHide;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(THIS_FILE, "savedInstanceState = " + savedInstanceState);
		// Registered before the restored-state exit too, as onDestroy always unregisters it.
		IntentFilter intentfilter = new IntentFilter("com.ixrozo.phone.offhook");
		registerReceiver(receiver, intentfilter);
		// A recreated instance closes immediately instead of sending a second call request.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		setContentView(R.layout.layout_calling);

		if (!Tools.isNetworkAvailable()) {
			showNetworkException(true);
			// Without a network, init is skipped, so no request and no timeout are started.
			return;
		}
		init();
	}
	private TextView areaTextView;
	private ImageView wheelImageView;
	private TextView nameTextView;
	private ImageView imgPerson;
	private void init() {
		Intent intent = getIntent();
		phone = intent.getStringExtra("phone");
		if (phone == null) {
			appisHide = true;
			// Numbers that arrive as intent data instead of a "phone" extra mark the launch as
			// coming from outside, and on return the app is hidden.
			phone = intent.getData().toString();			
		}
		phone = ContactUtil.filterNumber(phone);
		// A 16-digit number with one of these 5-digit prefixes is reduced to the remaining 11
		// digits.
		if (phone.length() == 16) {
			String key = phone.substring(0, 5);
			if (key.equals("12593") || key.equals("17951"))
				phone = phone.substring(5);
		}
		callphone = phone;
		boolean isLocalPhone = (phone.length() == 8 || phone.length() == 7) && !PlaceUtil.isTelecomNumber(phone);
		// For example, a 7- or 8-digit local number with stored area code "021" becomes "021" plus
		// the number; 800 and 400 numbers are sent unchanged.
		if (isLocalPhone && !phone.startsWith("800") && !phone.startsWith("400")) {
			// 没有0时拨打时采用手机所在地区号加上电话号码
			String localarea = getDefaultPreferences().getString("localcode", getDefaultPreferences().getString("phonecode", ""));
			// With no "localcode" or "phonecode" saved, a local number cannot be completed, so the
			// screen closes.
			if ("".equals(localarea)) {
				showToast(R.string.phone_area);
				finish();
				return;
			}
			callphone = localarea + callphone;
		}
		
		ImageView ivdisplay = (ImageView)findViewById(R.id.iv_display);
		boolean displayEnable = getUserPreferences().getBoolean("call.display", true);
		if(UserData.getInstance().isNoneDisplay() || !displayEnable)
			ivdisplay.setImageResource(R.drawable.bg_dialback_eye_close);
		else
			ivdisplay.setImageResource(R.drawable.bg_dialback_eye);
		
		nameTextView = (TextView)findViewById(R.id.txt_call_name);
		areaTextView = (TextView)findViewById(R.id.txt_Location_Info);
		imgPerson    =(ImageView)findViewById(R.id.img_person);
		//获取联系人信息
		String area = "";
		ContactData cd = ContactUtil.getInstance().getContactData(phone);
		if(cd!=null){
			name = cd.name;
			nameTextView.setText(cd.name);
			Bitmap headimage = cd.getHeadImage();
			if(headimage != null){
				imgPerson.setImageBitmap(Tools.toRoundBitmap(headimage));
			}
			area = cd.getAreaByPhone(phone);
		}else{
			//不是联系人时按实际拨打的号码显示归属地
			PhoneData pd = new PhoneData();
			pd.setPhone(callphone);
			// The region comes from callphone, so for local numbers it reflects the added area
			// code.
			area = pd.getArea();
			nameTextView.setText(pd.getDisplayPhone());
		}
		areaTextView.setText(area);
		point();
		
		
		
		callOutAction();
		mHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, CALLBACK_TIMEOUT);
	}
	private Runnable runnabletime;

	private void point() {
		final LinearLayout layPoint = (LinearLayout)findViewById(R.id.layPoint);
		runnabletime = new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < layPoint.getChildCount(); i++) {
					ImageView iv = (ImageView) layPoint.getChildAt(i);
					if(curIndex==i){
						iv.setImageResource(R.drawable.bg_dialback_pointlinght);
					}else{
						iv.setImageResource(R.drawable.bg_dialback_point);
					}
				}
				// Paints dot curIndex as lit, then advances it and wraps to 0 after the last
				// child; with 3 dots the lit index runs 0, 1, 2, 0, … once per second.
				curIndex++;
				mHandler.postDelayed(this, 1000);
				if(curIndex == layPoint.getChildCount()){
					curIndex = 0;
				}
			}
		};
		mHandler.post(runnabletime);
	}

	@Override
	protected void onPause() {
		super.onPause();
		onpause = true;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Any pause (for example, the callback call taking the foreground) means that returning
		// here closes the screen.
		if (onpause) {
			finish();
			if (appisHide){
				Tools.hideApp(this);
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the auto-answer flag so later unrelated incoming calls are not treated as the
		// callback.
		PhoneReceiver.inCallback = false;
		mHandler.removeMessages(MESSAGE_TIMEOUT);
		mHandler.removeCallbacks(runnabletime);
		unregisterReceiver(receiver);
	}
	private void callOutAction() {
		createUEvent("call", "normal");
		new Thread() {
			public void run() {
				final ContentValues attr = new ContentValues();
				final String pwd = getDefaultPreferences().getString("password", null);
				final String kcid = getDefaultPreferences().getString("username", null);
				final String display = getUserPreferences().getBoolean("call.display", true)? "on" : "off";
				attr.put("uid", kcid);
				attr.put("pwd", pwd);
				attr.put("called_number", callphone);
				attr.put("display", display);
				// The request is sent even when the credentials are null; that case is handled on
				// the UI thread, which then sends the user to login.
				final JSONObject json = NetTools.getInstance().requestAction("call", attr);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pwd == null || kcid == null) {
							showToast(R.string.calling_nologin);
							gotoActivity(LoginActivity.class);
							finish();
						} else {
							parserResult(json);
						}
					}
				});
			}
		}.start();
	}
	private void parserResult(JSONObject json) {
		// The reply can arrive after the timeout or Back has already closed the screen, and then
		// it is ignored.
		if (isFinishing())
			return;
		String err = "网络请求失败, 请重试";
		try {
			if (json != null) {
				err = Tools.getJsonReason(json);
				String result = json.get("result") + "";
				commitUEvent(result);
				// Only result "0" starts waiting for the callback; any other result, or no reply
				// at all, shows the reason in a dialog that closes the screen when tapped.
				if ("0".equals(result)) {
					// 添加监听事件
					phoneListener();
					return;
				}
			} else {
				commitUEvent("404");
			}
			showDialog(err).setListener(new BaseDialog.ActionListener() {
				@Override
				public void onClick(BaseDialog dialog, int buttonIndex) {
					finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void phoneListener() {
		CallLogUtil.getInstance().insert(phone, name);
		Log.i(THIS_FILE, "回拔请求成功, 监听来电");
		boolean isAutoHandUp = getDefaultPreferences().getBoolean("auto.handup", true);
		// Defaults to true, so the callback is answered automatically unless "auto.handup" is
		// turned off.
		PhoneReceiver.inCallback = isAutoHandUp;
		sendBroadcast(new Intent("cn.wjt.clear.kepadnum"));
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returning false for Menu stops the key from reaching the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyUp(keyCode, event);
	}
}
