/*
 * Runs the dial-pad tab: digit keys build a number, and that number is turned into a letter-class
 * regex that filters the shared contact list, while the call log can be narrowed by call type. The
 * typed number lives in both callNumberEditText and callNum, and every key handler rewrites both
 * before calling filterContact, which re-runs updateUI and broadcasts the number. A dynamically
 * registered receiver drives keypad show and hide animations, balance refresh, clearing the number
 * and call-log reloads. Two popups are kept: pop chooses the call-type filter, and popdial is the
 * bar shown while a number is being typed.
 */
package com.ixrozo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.adapter.CallLogAdapter;
import com.ixrozo.adapter.FilterAdapter;
import com.ixrozo.data.UserData;
import com.ixrozo.helper.GuideHelper;
import com.ixrozo.objects.CallData;
import com.ixrozo.objects.ContactData;
import com.ixrozo.utils.CallLogUtil;
import com.ixrozo.utils.ContactUtil;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.BaseDialog;
import com.ixrozo.view.PopView;
import com.ixrozo.voip.UserAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Listens for its own clicks, list item clicks and long clicks; the registered receiver is removed
 * in onDestroy, so each created instance registers exactly once.
 */
public class KeypadActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,View.OnLongClickListener {
	private static final String THIS_FILE = "KeypadActivity";
	private TextView tv_balance,tv_title;
	private ProgressBar prbRefresh;
	private View ivRefresh;
	private StringBuilder callNum;
	private EditText callNumberEditText;
	private ListView callListView,contactListView;
	private View calllogTitle,rlyt_view;
	private ImageView displayImageView,ivspiicon;
	private PopupWindow pop,popdial;
	private FilterAdapter filterAdapter;
	private CallLogAdapter callAdapter;
	/**
	 * Also passed to CallogDetailAct and used to pick the bulk-delete entry in the long-press
	 * menu.
	 */
	private int callType=0;// 0=全部,1=已接,2=拨出,3=未接;
	/**
	 * Starts true and is only changed by the keypad-state broadcast, so a repeated state with the
	 * same value does not restart the animation.
	 */
	private boolean isKeypadShow =true;
	/**
	 * Event time of the last back press that showed the exit prompt, in the uptime clock of
	 * KeyEvent.getEventTime.
	 */
	private long time;
	private View keypadView,addContactView;
	private ToneGenerator tonePlayer;
	public static final String KEY = "1234567890";
	public static final String [] KEYS = {"1","2","3","4","5","6","7","8","9","0"};
	/**
	 * Regex character classes indexed like KEY, so a digit's position in KEY selects the letters
	 * it stands for; for example '2' is at index 1 and becomes "[2ABCacb]".
	 */
	public static final String [] KEY_PAD_NUMBER={"[1]","[2ABCacb]","[3DEFdef]","[4GHIghi]",
		"[5JKLjkl]","[6MNOmno]","[7PQRSpqrs]","[8TUVtuv]","[9WXYZwxyz]","[0]"};
	private Vibrator mVibrator ;
	/**
	 * Key view ids in the same order as KEYS and the first ten TONES; init stores each array index
	 * as the view's tag, and that tag is how the digit listener finds both the character and the
	 * tone.
	 */
	final int[] ids=new int[]{R.id.rlyt_key1,R.id.rlyt_key2,R.id.rlyt_key3,R.id.rlyt_key4,R.id.rlyt_key5,R.id.rlyt_key6,
			R.id.rlyt_key7,R.id.rlyt_key8,R.id.rlyt_key9,R.id.rlyt_key0};
	
	/**
	 * Holds the subset of mList for a non-zero callType; cleared and refilled on each
	 * filterCallLog call and also handed to the bulk-delete calls.
	 */
	private List<CallData> listcallogFilter ;
	private List<CallData> mList;
	
	private static final int UPDATE_CALLOG = 0;
	private static final int UPDATE_CONTACT= 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab_keypad);
		// init must run first, because it creates callAdapter and listcallogFilter, which
		// updateCallList uses through filterCallLog.
		init();
		updateCallList();
	
		// Registration covers the state broadcast this class also sends itself from lvOnTouchLis
		// and bt_dial_gone, so those sends come back to this receiver and trigger keypadAnim.
		IntentFilter filter=new IntentFilter("cn.wjt.keypad.state");
		filter.addAction("cn.wjt.balance.update");
		filter.addAction("com.ixrozo.callog.update");
		filter.addAction("cn.wjt.balance.will.update");
		filter.addAction("cn.wjt.clear.kepadnum");
		
		filter.addAction("com.ixrozo.place.init.completed");
		filter.addAction("com.ixrozo.contact.update");
		registerReceiver(receiver, filter);
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}

	private void updateBalance() {
		// A null balance is shown as empty text; the display icon is refreshed too, since call-way
		// changes reach here.
		String balance=UserData.getInstance().balance;
		tv_balance.setText(balance==null?"":balance);
		updateShowcall();
	}
	private void updateCallList(){
		// The adapter is only re-filtered when the shared list exists, because filterCallLog
		// iterates mList for any non-zero type.
		mList = CallLogUtil.getInstance().getList();
		if(mList!=null){
			filterCallLog(callType);
		}
	}
	@Override
	protected void initActionBar(){
		return;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		if(tonePlayer!=null){
			tonePlayer.release();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// pop is built in init, so it already exists whenever onPause runs.
		pop.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted rather than called directly, so the adapter refresh runs on a later pass of the
		// main looper.
		mHandler.sendEmptyMessage(UPDATE_CALLOG);
		updateShowcall();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first hides a visible keypad by broadcasting keypadshow=false; only with the keypad
		// gone does it use the two-press exit.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(keypadView.getVisibility()==View.VISIBLE){
				Intent intent=new Intent("com.ixrozo.keypad.number");
				intent.setPackage(getPackageName());
				intent.putExtra("keypadshow", false);
				sendBroadcast(intent);
				popdial.dismiss();
				return true;
			}
			// A second back within 2300 ms exits; for example, presses at 1000 and 2500 ms differ
			// by 1500, so closeApp runs, while a second press at 4000 ms just shows the prompt
			// again and becomes the new reference.
			if (event.getEventTime() - time< 2300) {
				closeApp();
			}else{
				showToast("再按一次退出");
				time = event.getEventTime();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void init() {
		tv_balance=(TextView) this.findViewById(R.id.tv_balance);
		
		rlyt_view = findViewById(R.id.rlyt_view);
		keypadView = findViewById(R.id.dialpad);
		keypadView.setOnClickListener(this);
		// The tag is the array index, not the digit, so key0 carries tag 9.
		for (int i = 0; i < ids.length; i++) {
			findViewById(ids[i]).setOnClickListener(digitClickListener);
			findViewById(ids[i]).setTag(i);
		}
		tv_title=(TextView) findViewById(R.id.tv_title);
		ivRefresh=findViewById(R.id.ivRefresh);
		prbRefresh=(ProgressBar) findViewById(R.id.prbRefresh);
		ivspiicon=(ImageView) findViewById(R.id.spiicon);
		callNum = new StringBuilder();
		calllogTitle=findViewById(R.id.calllog_title);
		calllogTitle.setOnClickListener(this);
		// Restores the call-way toggle from the "call.sip" preference, defaulting to off.
		findViewById(R.id.rlyt_callway).setSelected(getUserPreferences().getBoolean("call.sip", false));
		findViewById(R.id.keypad_balance).setOnClickListener(this);
		findViewById(R.id.rlyt_callway).setOnClickListener(this);
		findViewById(R.id.rlyt_keydel).setOnClickListener(this);
		findViewById(R.id.rlyt_keydel).setOnLongClickListener(this);
		
		callNumberEditText=(EditText) findViewById(R.id.et_call_num);
		displayImageView=(ImageView) findViewById(R.id.iv_display_call);
		
		displayImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the display feature the icon opens a prompt whose extra button (index 1)
				// leads to DisplayActivity; otherwise it flips the selected state and saves it as
				// "call.display".
				if(UserData.getInstance().isNoneDisplay()){
					BaseDialog dialog = new BaseDialog(KeypadActivity.this);
					dialog.setTitle(R.string.comm_pro);
					dialog.setMessage("您还没有开通去显功能");
					dialog.setCancelButton(R.string.comm_know);
					dialog.setOtherButtons(new String[]{"立即开通"});
					dialog.setListener(new BaseDialog.ActionListener() {
						@Override
						public void onClick(BaseDialog dialog, int buttonIndex) {
							switch (buttonIndex) {
							case 1:
								gotoActivity(DisplayActivity.class);
								break;
							}
						}
					});
					dialog.show();
				}else{
					displayImageView.setSelected(!displayImageView.isSelected());
					getUserPreferences().edit().putBoolean("call.display", displayImageView.isSelected()).commit();
					showToast("去电显示已经" + (displayImageView.isSelected()?"开启":"关闭"));
				}
			}
		});
		// popdial and filterAdapter must exist before filterCallLog(0) below, because updateUI
		// dismisses popdial and notifies filterAdapter.
		popdial = PopView.createAddContactPop(this, this);
		popdial.setAnimationStyle(R.style.anim_pop_dialpad);
		
		
		addContactView=findViewById(R.id.tv_add_contact);
		addContactView.setOnClickListener(this);
		
		findViewById(R.id.ll_none_call).setOnClickListener(this);
		
		listcallogFilter= new ArrayList<CallData>();
		
		callAdapter=new CallLogAdapter(this);
		callListView=(ListView)findViewById(R.id.call_list);
		callListView.setOnTouchListener(lvOnTouchLis);
		callListView.setAdapter(callAdapter);
		callListView.setVisibility(View.VISIBLE);
		callListView.setOnItemClickListener(this);
		callListView.setOnItemLongClickListener(callogItemLongClickLis);
		
		contactListView=(ListView)findViewById(R.id.cotnact_list);
		contactListView.setOnTouchListener(lvOnTouchLis);
		filterAdapter=new FilterAdapter(this);
		contactListView.setAdapter(filterAdapter);
		contactListView.setOnItemClickListener(this);
		
		pop = PopView.createChooseTypePop(KeypadActivity.this, KeypadActivity.this);
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				ivspiicon.setImageResource(R.drawable.ic_arrow_down);
			}
		});
		
		// mList may still be null here; type 0 only hands the list to the adapter without
		// iterating it, and onCreate fills it right after.
		filterCallLog(0);
		// Needs displayImageView, which is assigned above, because updateBalance refreshes the
		// display icon.
		updateBalance();
		
		// The free-call guide appears only when the string resource reads YES in any letter case
		// and the launching intent carries first="1".
		boolean first="YES".equalsIgnoreCase(sForR(R.string.have_regist_gift))&&"1".equals(getIntent().getStringExtra("first"));
		if(first){
			GuideHelper.showFreeGuideDialog(this, false);
		}
		
		//是否显示直拨切换
		boolean showCallway = UserData.getInstance().haveSip;
		// The call-way icon and the star placeholder take turns: exactly one of them is visible.
		findViewById(R.id.iv_callway).setVisibility(showCallway?View.VISIBLE:View.INVISIBLE);
		findViewById(R.id.tv_star).setVisibility(showCallway?View.INVISIBLE:View.VISIBLE);
		
	}
	private void updateShowcall(){
		if(!UserData.getInstance().isNoneDisplay()){
			displayImageView.setImageResource(R.drawable.btn_call_display);
			// With no saved choice, outgoing display counts as on.
			boolean select = getUserPreferences().getBoolean("call.display", true);
			if(select){
				displayImageView.setSelected(true);
			}else{
				displayImageView.setSelected(false);
			}
		}else{
			displayImageView.setImageResource(R.drawable.ic_keyboard_close_hui);
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the type chooser is open, the first touch anywhere only closes it and is consumed,
		// so it never reaches the views underneath.
		if(pop.isShowing()){
			pop.dismiss();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The contact branch looks up its item by row id rather than position, while the call-log
		// branch uses position.
		if(id>=0){
			if(parent==contactListView){
				ContactData cd = filterAdapter.getItem((int) id);
				// The star entry is compared with == against the literal and opens KFActivity
				// instead of a contact detail.
				if(cd.alpha=="★"){
					gotoActivity(KFActivity.class);
				}else{
					Intent intent=new Intent(this,ContactDetailAct.class);
					intent.putExtra("contactData", cd);
					startActivity(intent);
					overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_right2left);
				}
			}else if(parent==callListView){
				String phone= getResources().getString(R.string.service_phone);
				CallData cd = callAdapter.getItem(position);
				// A call-log row whose number equals the service_phone resource also opens
				// KFActivity; every other row opens its detail, with the current filter type and
				// row position.
				if(phone!=null&&phone.equals(cd.getPhone())){
					gotoActivity(KFActivity.class);
				}else{
					Intent intent=new Intent(this,CallogDetailAct.class);
					intent.putExtra("calldata", cd);
					intent.putExtra("callType", callType);
					intent.putExtra("position", position);
					startActivity(intent);
					overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_right2left);
				}
			}
		}
	}
	/**
	 * 根据筛选过滤
	 * 0=全部,1=已接,2=拨出,3=未接;
	 */
	private void filterCallLog(int pos){
		// The filtered list is reused across calls, so it must be cleared before refilling.
		listcallogFilter.clear();
		if(pos!=0){
			// i counts every entry of mList, not just matches, so each kept record stores its
			// index in the full list; for example with last-record types [1, 2, 3] and pos 2 only
			// the second entry is kept, with position 1.
			int i=0;
			for(CallData dt : mList){
				CallData.Record rd = dt.getLastRecord();
				// The missed filter keeps every record type of 3 or more; the received and
				// outgoing filters need an exact type match.
				if(pos==3){
					if(rd.type>=3){
						dt.position=i;
						listcallogFilter.add(dt);
					}
				}else{
					if(rd.type==pos){
						dt.position=i;
						listcallogFilter.add(dt);
					}
				}
				++i;
			}
			callAdapter.setListData(listcallogFilter) ;
		}else{
			// Type 0 shows mList itself, and the stored positions of its entries are left as they
			// were.
			callAdapter.setListData(mList);
		}
		callAdapter.notifyDataSetChanged();
		updateUI();
	}
	
	
	private void updateUI() {
		final View lin_edit = findViewById(R.id.lin_title);
		final View ll_none_call = findViewById(R.id.ll_none_call);
		
		// Filter mode means the number field has any text; it then shows rlyt_view in place of the
		// title bar and the empty-log hint.
		if(isFilterMode()){//如果在匹配模式了
			ll_none_call.setVisibility(View.GONE);
			lin_edit.setVisibility(View.GONE);
			rlyt_view.setVisibility(View.VISIBLE);
		}else{
			popdial.dismiss();
			
			rlyt_view.setVisibility(View.GONE);
			lin_edit.setVisibility(View.VISIBLE);
			// Outside filter mode the empty-log hint shows when mList is null or has no entries.
			if (mList != null && mList.size()>0) {
				ll_none_call.setVisibility(View.GONE);
			}else{
				ll_none_call.setVisibility(View.VISIBLE);
			}
		}
		mHandler.sendEmptyMessage(UPDATE_CALLOG);
		filterAdapter.notifyDataSetChanged();
	}
	
	private boolean isFilterMode(){
		return !TextUtils.isEmpty(callNumberEditText.getText().toString());
	}
	
	/**
	 * 按匹配位置对联系人排序
	 */
	class MatchComparator implements Comparator<ContactData>{
		@Override
		public int compare(ContactData h1, ContactData h2) {
			// Orders contacts by how early their short-pinyin match starts, and only falls back to
			// full-pinyin presence when neither has a short match.
			int match = 0;
			if(h1.matchPY != null || h2.matchPY != null){
				// A missing match counts as position 100; for example matchPY "abc" with PY "b"
				// gives 1, which sorts ahead of a contact with no short match.
				Integer m1 = h1.matchPY != null ? h1.matchPY.indexOf(h1.PY):100;
				Integer m2 = h2.matchPY != null ? h2.matchPY.indexOf(h2.PY):100;
				match = m1.compareTo(m2);
			}else if(h1.matchPinyin != null || h2.matchPinyin != null){
				Integer m1 = h1.matchPinyin != null ?0:100;
				Integer m2 = h2.matchPinyin != null ?0:100;
				match = m1.compareTo(m2);
			}
			// Returns 0 when neither kind of match is set; Collections.sort keeps equal elements
			// in order, so such contacts stay in list order.
			return match;
		}
	}
	
private void filterContact(final String number){
	// The list is read once per call; if it is null, nothing runs, including the updateUI call and
	// the number broadcast.
	List<ContactData> list = ContactUtil.getInstance().getList();
	if (list != null) {
	  // Posted to the list view's queue, so matching and view changes run on the UI thread after
	  // the current click returns.
	  contactListView.post(new Runnable() {
		@Override
		public void run() {
	        try{
	        	StringBuilder sb=new StringBuilder();
	        	// Each typed character becomes one class, so "23" builds "[2ABCacb][3DEFdef]"; any
	        	// exception in this block is printed and the views are left as they were.
	        	for(int i=0;i<number.length();i++){
	        		char c=number.charAt(i);
	        		if(c=='+'){
	        			sb.append(KEY_PAD_NUMBER[10]);
	        		}else{
	         			int index=KEY.indexOf(c);
	            		sb.append(KEY_PAD_NUMBER[index]);
	        		}
	        	}
	        	String regex=sb.toString();

	        	addContactView.setVisibility(View.GONE);
	        	if(regex.length()>0){
		  			List<ContactData> tempList = new ArrayList<ContactData>();
		  			regex=regex.replace("+", "\\+");
		  			regex=regex.replace("*", "\\*");
		  			Pattern p = Pattern.compile(regex);
		  			// p matches anywhere in a field and ps only at its start; both go to
		  			// ContactData.isMatch.
		  			Pattern ps = Pattern.compile("^"+regex);
		  			ContactData d = null;
		  			for(int i = 0,max = list.size();i < max ; i++){
		  				d = list.get(i);
		  				if(d.isMatch(p,ps)){
		  					tempList.add(d);
		  				}
		  			}
		  			// Both lists are hidden first, so with no matches only the add-contact view
		  			// shows.
		  			contactListView.setVisibility(View.GONE);
					callListView.setVisibility(View.GONE);
					Collections.sort(tempList,new MatchComparator());
		  			if(tempList.size()>0){
		  				contactListView.setVisibility(View.VISIBLE);
		  				filterAdapter.setListData(tempList);
		  				tv_title.setText(R.string.contacttl);
		  				
		  				// While contacts are listed, the call-log title can't open the type
		  				// chooser.
		  				calllogTitle.setEnabled(false);
		  				ivspiicon.setVisibility(View.GONE);
		  			}else{//未找到匹配的联系人
		  				addContactView.setVisibility(View.VISIBLE);
		  			}
		  		}else{
		  			// An empty number returns to the full call log and resets callType to 0.
		  			contactListView.setVisibility(View.GONE);
					callListView.setVisibility(View.VISIBLE);
					tv_title.setText(R.string.callogall);
					callType=0;
					calllogTitle.setEnabled(true);
					ivspiicon.setVisibility(View.VISIBLE);
		  		}
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
			// Runs even after an exception, so the layout and the broadcast number always follow
			// the latest input.
			updateUI();
			//广播当前输入的号码
			Intent intent = new Intent("com.ixrozo.keypad.number");
			intent.setPackage(getPackageName());
			intent.putExtra("number", number);
			sendBroadcast(intent);
		}
	  });
	}
}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_none_call:
			// Opens MainTabActivity with the contacts tab selected.
			Intent intent =new Intent();
			intent.putExtra("tab", "ContactsActivity");
			intent.setClass(this,MainTabActivity.class);
			startActivity(intent);
			break;
		// Each type choice sets callType, the title and the filter together, so the long-press
		// menu and the detail screen see the same type.
		case R.id.tvOut:
			callType = 2;
			tv_title.setText(R.string.spiOut);
			pop.dismiss();
			filterCallLog(2);
			break;
		case R.id.tvIn:
			callType = 1;
			tv_title.setText(R.string.spiIn);
			pop.dismiss();
			filterCallLog(1);
			break;
		case R.id.tvMis:
			callType = 3;
			tv_title.setText(R.string.spiMis);
			pop.dismiss();
			filterCallLog(3);
			break;
		case R.id.tvAll:
			callType = 0;
			tv_title.setText(R.string.spiAll);
			pop.dismiss();
			filterCallLog(0);
			break;
		case R.id.bt_dial_gone:
			Intent intent1=new Intent("cn.wjt.keypad.state");
			intent1.setPackage(getPackageName());
			intent1.putExtra("state", false);
			sendBroadcast(intent1);
			popdial.dismiss();
			break;
		case R.id.calllog_title:
			ivspiicon.setImageResource(R.drawable.ic_arrow_up);
			Rect r = new Rect();
			ivspiicon.getGlobalVisibleRect(r);
			pop.setAnimationStyle(R.style.animtranslucent_pop);
			// Places the chooser 2 pixels below the arrow icon's bottom, computed from the icon's
			// top in screen coordinates plus its height.
			pop.showAtLocation(ivspiicon, Gravity.TOP, 0, r.top+ivspiicon.getHeight()+2);
			break;
		case R.id.rlyt_keydel:
			// Reads from the field and rebuilds callNum from what remains, keeping the two in
			// step.
			String elString=callNumberEditText.getText().toString();
			int length = elString.length();
			if(length>0){
				String substring=elString.substring(0, length-1);
				callNum=new StringBuilder(substring);
				callNumberEditText.setText(substring);
				filterContact(substring);
				// When the last digit is removed the dial bar is closed as well.
				if(substring.length()==0){
					popdial.dismiss();
				}
				return;
			}
			// Only reached when the field was already empty: the call log is shown and no
			// filtering happens.
			callListView.setVisibility(View.VISIBLE);
			break;
		case R.id.rlyt_callway:
			// Has no effect for users without SIP; switching on also needs canUseVoip, while
			// switching off always works.
			if(UserData.getInstance().haveSip){
				if(!v.isSelected()&&!canUseVoip(this)){
					showToast("请在WIFI或3G网络下使用直拨");
					return;
				}
				v.setSelected(!v.isSelected());
				if(v.isSelected()){
					getUserPreferences().edit().putBoolean("call.sip", true).commit();
				}else{
					getUserPreferences().edit().putBoolean("call.sip", false).commit();
				}
				// The new mode is saved as "call.sip" and passed to UserAgent, and updateBalance
				// refreshes the balance and display icon.
				UserAgent.getInstance().setSipActive(v.isSelected());
				showToast(v.isSelected()?"已为直拨方式（音质受网络影响大，建议在wifi下使用）":"已为回拨方式（音质更好，使用流量极少）");
				updateBalance();
			}
			break;
		case R.id.llyt_call:
			// Dials callNum, which the digit and delete handlers keep equal to the field text.
			callPhone(callNum.toString());
			break;
		case R.id.bt_dial_add:
			Tools.addContact(this, callNum.toString(), null);
			break;
		case R.id.keypad_balance:
			getApp().updateBalance();
			break;
		case R.id.tv_add_contact:
			Tools.addContact(this, callNum.toString(), null);
			break;
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.rlyt_keydel:
			// Long-press on delete empties the buffer, filters with "", so the full log comes
			// back, and then clears the field.
			callNum.delete(0, callNum.length());
			filterContact("");
			callNumberEditText.setText(callNum);
			popdial.dismiss();
			break;
		case R.id.DeleteCharacterButton:
			callNumberEditText.setText("");
			filterContact("");
			callListView.setVisibility(View.VISIBLE);
			// Pattern {0, 10} with repeat -1 vibrates once for 10 ms with no delay.
			mVibrator.vibrate(new long[]{0,10},-1);
			break;
		}
		// Every long click is consumed, so no normal click follows it.
		return true;
	}
	
	/**
	 * Showing acts when the animation starts; hiding waits for its end, so the pad stays visible
	 * while it slides out.
	 */
	private void keypadAnim(boolean showkeypad){
		Animation ani=AnimationUtils.loadAnimation(this, showkeypad?R.anim.keypad_show:R.anim.keypad_hidden);
		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if(showkeypad){
					// The dial bar comes back with the keypad only when a number is already typed.
					if (callNumberEditText.length()>0) {
						popdial.showAtLocation(new View(KeypadActivity.this), Gravity.BOTTOM, 0, 0);
						popdial.update();
					}
					keypadView.setVisibility(View.VISIBLE);
					pop.dismiss();
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(!showkeypad){
					keypadView.setVisibility(View.GONE);
				}
			}
		});
		keypadView.startAnimation(ani);
	}
	
	static final int[] TONES =
		{
			ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
			ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4,
			ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6,
			ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
			ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_0,
			ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P
		};
	View.OnClickListener digitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Starts from the field text rather than the old callNum, so for example text "13"
			// with tag 4 appends KEYS[4]="5" and gives "135".
			String number=callNumberEditText.getText().toString();
			String cnum= KEYS[Integer.parseInt(v.getTag().toString())];
			callNum=new StringBuilder(number);
			String temp=callNum.append(cnum).toString();
			callNumberEditText.setText(temp);
			filterContact(temp);
			// Opens the dial bar once the number is non-empty, unless it is already showing.
			if(temp.length()!=0){
				if(!popdial.isShowing()){
					popdial.showAtLocation(v, Gravity.BOTTOM, 0, 0);
					popdial.update();
				}
			}
			// Tones play only when the "openKeyVoice" preference is on, which defaults to off.
			boolean keyVoiceOn=getDefaultPreferences().getBoolean("openKeyVoice", false);
			//按键音开启时播放对应的按键音
			if(keyVoiceOn){
				try {
					// The generator is created lazily on the system stream at volume 90, reused
					// for every key, and released in onDestroy.
					if(tonePlayer==null){
						tonePlayer = new ToneGenerator(AudioManager.STREAM_SYSTEM, 90);
					}
					// Plays a 100 ms tone chosen with the same tag index as KEYS.
					tonePlayer.startTone(TONES[Integer.parseInt(v.getTag().toString())], 100);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	};
	View.OnTouchListener lvOnTouchLis=new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch on either list asks for the keypad to hide and closes the dial bar;
			// returning false lets the list still scroll and take clicks.
			Intent intent=new Intent("cn.wjt.keypad.state");
			intent.setPackage(getPackageName());
			intent.putExtra("state", false);
			sendBroadcast(intent);
			popdial.dismiss();
			return false;
		}
	};
	AdapterView.OnItemLongClickListener callogItemLongClickLis=new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
			// Builds the menu for one call-log row: invite, add to contacts, delete one, bulk
			// delete for the current type, and cancel.
			final CallData cd= callAdapter.getItem(position);
			final BaseDialog dialog = new BaseDialog(KeypadActivity.this);
			dialog.setTitle(R.string.callogtl);
			dialog.setmidconView(R.layout.dialog_listview);
			ListView lv=(ListView) dialog.findViewById(R.id.lvContent);
			final List<Object> liststr=new ArrayList<Object>();
			ContactData cdd = ContactUtil.getInstance().getContactData(cd.getPhone());
			// The invite entry is skipped for the service number (spaces removed) and for rows
			// without a name; a name equal to the noname string is shown as the number instead.
			if(cd!=null&&!cd.getPhone().replaceAll(" ","").equals(sForR(R.string.service_phone))){
				if(cd.name!=null){
					String phone =sForR(R.string.noname).equals(cd.name)?cd.getPhone():cd.name;
					// The span from index 2 to phone length + 2 is colored.
					liststr.add(Tools.colorTextView(sForR(R.string.callog_recom)+phone+sForR(R.string.callog_recomuse),2,phone.length()+2,Color.rgb(150, 16, 36)));
				}
			}
			
			// The add-to-contacts entry appears only when the row has no name and no contact
			// matches its number.
			if(TextUtils.isEmpty(cd.name)&&cdd==null){
				liststr.add(Tools.colorTextView(sForR(R.string.callog_add)+cd.getPhone()+sForR(R.string.callog_tocontact) ,2,cd.getPhone().length()+2,Color.rgb(150, 16, 36)));
			} 
	        liststr.add(sForR(R.string.callog_del_one));
	        String str="";
			// Any callType beyond 2 gets the missed-calls bulk entry.
			switch (callType) {
			case 0:
				str=sForR(R.string.callog_del_all);
				break;
			case 1:
				str=sForR(R.string.callog_del_inall);
				break;
			case 2:
				str=sForR(R.string.callog_del_outall);
				break;
			default:
				str=sForR(R.string.callog_del_misall);
				break;
			}
	        liststr.add(str);
	        liststr.add(sForR(R.string.callog_calcel));
	        lv.setAdapter(new ArrayAdapter<Object>(KeypadActivity.this, R.layout.layout_list_item, liststr ));
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,int itemPosition, long id) {
					// The chosen entry is recognized by searching its text for each resource
					// string, so one entry can trigger more than one action; the menu closes after
					// any choice.
					String getstr=liststr.get(itemPosition).toString();
					if(getstr.indexOf((sForR(R.string.callog_add)))!=-1){
						Tools.addContact(KeypadActivity.this,cd.getPhone() , "");
					}
					if(getstr.indexOf((sForR(R.string.callog_recom)))!=-1){
						Intent intent =new Intent(KeypadActivity.this, InviteActivity.class);
						intent.putExtra("phone", cd.getPhone());
						gotoActivity(intent);
					}
					if(getstr.indexOf((sForR(R.string.del_one)))!=-1){
						CallLogUtil.getInstance().deletePhone(cd.getPhone());
						mHandler.sendEmptyMessage(UPDATE_CALLOG);
					}
					if(getstr.indexOf((sForR(R.string.del_inall)))!=-1){
						CallLogUtil.getInstance().delCallLog(listcallogFilter,1,KeypadActivity.this);
						mHandler.sendEmptyMessage(UPDATE_CALLOG);
					}
					if(getstr.indexOf((sForR(R.string.del_outall)))!=-1){
						CallLogUtil.getInstance().delCallLog(listcallogFilter,2,KeypadActivity.this);
						mHandler.sendEmptyMessage(UPDATE_CALLOG);
					}
					if(getstr.indexOf((sForR(R.string.del_misall)))!=-1){
						CallLogUtil.getInstance().delCallLog(listcallogFilter,3,KeypadActivity.this);
						mHandler.sendEmptyMessage(UPDATE_CALLOG);
					}
					// Deleting every record needs a second confirmation; only button 1 deletes,
					// removing every number in mList.
					if(getstr.indexOf((sForR(R.string.del_all)))!=-1){
						BaseDialog dialog = new BaseDialog(KeypadActivity.this);
						dialog.setTitle(R.string.comm_pro);
						dialog.setMessage(R.string.del_allpro);
						dialog.setOtherButtons(new int[]{R.string.comm_ok});
						dialog.setCancelButton(R.string.comm_cancel);
						dialog.setListener(new BaseDialog.ActionListener() {
							@Override
							public void onClick(BaseDialog dialog, int buttonIndex) {
								switch (buttonIndex) {
								case 1:
									List<String> lt=new ArrayList<String>();
									for(CallData data:mList)
										lt.add(data.getPhone());
									CallLogUtil.getInstance().deletePhones(lt);
									break;
								}
							}
						});
						dialog.show();
					}
					dialog.dismiss();
				}
			});
	        dialog.show();
			return true;
		}
	};
	
	
	BroadcastReceiver receiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(THIS_FILE, "onReceive action:" + intent.getAction());
			if ("cn.wjt.keypad.state".equals(intent.getAction())){
				boolean shownum = intent.getBooleanExtra("state", false);
				// The animation runs only when the requested state differs from the remembered
				// one.
				if(shownum!=isKeypadShow){
					isKeypadShow = shownum;
					keypadAnim(shownum);
				}
			}else if ("cn.wjt.balance.will.update".equals(intent.getAction())) {
				ivRefresh.setVisibility(View.GONE);
				prbRefresh.setVisibility(View.VISIBLE);
			} else if("cn.wjt.balance.update".equals(intent.getAction())){
				ivRefresh.setVisibility(View.VISIBLE);
				prbRefresh.setVisibility(View.GONE);
				updateBalance();
			}else if ("cn.wjt.clear.kepadnum".equals(intent.getAction())) {
				callNumberEditText.setText("");
				filterContact("");
				callListView.setVisibility(View.VISIBLE);
			}else if ("com.ixrozo.place.init.completed".equals( intent.getAction())) {
				callAdapter.notifyDataSetChanged();
			}else if("com.ixrozo.contact.update".equals(intent.getAction())){
				// A contact update only re-filters the current list; a call-log update first
				// reloads mList from CallLogUtil.
				filterCallLog(callType);
			}else if("com.ixrozo.callog.update".equals(intent.getAction())){
				updateCallList();
			}
		}
	};


	/**
	 * Created on the main thread with the activity, so each message is handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_CALLOG:
				callAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

}
