/*
 * Shows the user's invite records fetched from the server, and a ranking list of random numbers
 * when there are none. onCreate binds the views and hides the empty panel. queryAction then clears
 * the shared list, fetches on a background thread and fills list with RecomRecord entries, joining
 * each phone with local contact data. onPostExecute either shows an error dialog, binds
 * RecomAdapter over list and shows its count, or reveals the empty panel. initData must create
 * list before queryAction runs, because queryAction clears it first.
 */
package com.ixrozo.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.core.NetTools;
import com.ixrozo.objects.ContactData;
import com.ixrozo.objects.PhoneData;
import com.ixrozo.utils.ContactUtil;
import com.ixrozo.utils.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**推荐记录
 *
 */
public class RecommendRecordAct extends BaseActivity {
	
	ListView lvRecomRecord;
	TextView tvTotal;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_charts_recommend);
		
		init();
	}
	
	private void init(){
		setCustomTitle(R.string.invite_record, true);
		lvRecomRecord = (ListView) findViewById(R.id.lvRecomList);
		tvTotal = (TextView) findViewById(R.id.tvrecomListTotal);
		// The empty-record panel stays hidden until a successful query returns no records.
		findViewById(R.id.linNoRecord).setVisibility(View.GONE);
		
		initData();
	}
	
	List<RecomRecord> list;
	
	private void initData(){
		list = new ArrayList<RecomRecord>();
		queryAction();
	}
	
	/**
	 * 本地随机生成排行数据
	 */
	private List<Map<String,String>> initCharts(){
		// Builds ten rows for the SimpleAdapter, keyed by num, account and total. Totals start
		// from 100 and each row subtracts a random 1 to 10, so they fall row by row and never go
		// below 0; for example, draws of 3 and 5 give 97 then 92.
		List<Map<String,String>> lm = new ArrayList<Map<String,String>>();
		Random random = new Random();
		int top = 100;
		for(int i=0;i < 10;i++){
			Map<String,String> map = new HashMap<String, String>();
			// nextInt() % 900 lies in -899..899, so abs plus 100 gives 100..999, which is shown
			// after the masked prefix.
			int sum = Math.abs(random.nextInt() % 900);
			sum += 100;
			map.put("num", ""+(i+1));
			map.put("account", "23**"+(sum));
			int invite = Math.abs(random.nextInt() % 10) +1;
			top -= invite;
			map.put("total", ""+top);
			lm.add(map);
		}
		return lm;
	}
	
	private void queryAction(){
		// Cleared before each query so records from an earlier call are not kept.
		list.clear();
		// The event opened here is closed by commitUEvent in doInBackground with the result code,
		// which stays null when no JSON came back.
		createUEvent("invite", "record");
		new AsyncTask<Object, Object, Object>() {
			protected Object doInBackground(Object... params) {
				JSONObject json = NetTools.getInstance().requestAction("Invite_Num");
				String reason = null;
				String code = null;
				try {
					reason = Tools.getJsonReason(json);
					// reason starts as whatever getJsonReason reports and is cleared only when
					// result is 0, so a non-null return means failure and onPostExecute shows it.
					if(json != null){
						int resultCode = json.getInt("result");
						code = String.valueOf(resultCode);
						if(resultCode == 0){
							reason = null;
							
							final String from = "yyyyMMddHHmmss";
							final String to = "yyyy年MM月dd日";
							
							JSONArray array = json.getJSONArray("invite");
							for(int i=0; i < array.length(); i++){
								JSONObject obj = array.getJSONObject(i);
								String phone = obj.getString("phone");
								String uid = obj.getString("uid");
								String timeString = obj.getString("time");
								// When the phone matches a local contact, the record takes its
								// name and area, and every PhoneData with the same number is
								// flagged isInvite on that contact object; otherwise the name
								// keeps its default and area stays null.
								ContactData cd = ContactUtil.getInstance().getContactData(phone);
								RecomRecord r = new RecomRecord();
								if(cd != null){
									r.name = cd.name;
									for (PhoneData pd : cd.phones) {
										if(phone.equals(pd.getPhone())){
											pd.isInvite = true;
										}
									}
									r.area = cd.getAreaByPhone(phone);
								}
								r.phone = phone;
								r.account = uid;
								if(timeString != null){
									// Server time in yyyyMMddHHmmss form is reformatted to a
									// year-month-day label.
									Date date = Tools.dateParse(timeString, from);
									r.date = Tools.Date2String(date, to);
								}
								// Inserting at index 0 reverses server order: entries A, B, C end
								// up as C, B, A.
								list.add(0,r);
							}
						}
					}
				} catch(Exception e){
					// Any parse or JSON failure replaces the reason with a busy message and code
					// 886. Records added before the failure stay in list but are not shown,
					// because the reason is non-null.
					reason = "系统繁忙(886), 请稍后再试!";
					code = "886";
				}
				commitUEvent(code);
				return reason;
			}
			
			protected void onPreExecute() {
				super.onPreExecute();
				showProgressDialog("", "正在查询...", true, true);
			}
			
			@Override
			protected void onPostExecute(Object result) {
				dismissProgressDialog();
				if(result != null){
					showDialog((String)result);
				} else {
					// With no error, a non-empty list is shown with its size. An empty one reveals
					// the no-record panel, whose button closes this screen, and fills the ranking
					// list from initCharts.
					if(list.size() > 0){
						lvRecomRecord.setVisibility(View.VISIBLE);
						lvRecomRecord.setAdapter(new RecomAdapter());
						tvTotal.setText(""+list.size());
					} else {
						findViewById(R.id.linNoRecord).setVisibility(View.VISIBLE);
						findViewById(R.id.btnRecomNow).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								//现在推荐
								finish();
							}
						});
						// ListView
						ListView lv = (ListView) findViewById(R.id.lvcharts);
						lv.setAdapter(new SimpleAdapter(RecommendRecordAct.this, 
								initCharts(), R.layout.list_item_recom_charts, 
								new String[]{"num","account","total"}, 
								new int[]{R.id.tvnum,R.id.tvAccount,R.id.tvTotal}));
					}
						
				}
			}
		}.execute();
	}
	
	class RecomAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public RecomRecord getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder = null;
			if(v == null){
				// Rows are inflated once and their TextViews cached in the ViewHolder tag.
				// Recycled rows reuse them and get all five fields rewritten, so no stale text
				// carries over.
				v = LayoutInflater.from(RecommendRecordAct.this).inflate(R.layout.list_item_recom_record, null);
				holder = new ViewHolder();
				holder.nameTextView = (TextView) v.findViewById(R.id.tvName);
				holder.phoneTextView = (TextView) v.findViewById(R.id.tvPhone);
				holder.areaTextView = (TextView) v.findViewById(R.id.tvArea);
				holder.accountTextView = (TextView) v.findViewById(R.id.tvAccount);
				holder.dateTextView = (TextView) v.findViewById(R.id.tvDate);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			RecomRecord r = list.get(position);
			holder.nameTextView.setText(r.name);
			holder.phoneTextView.setText(r.phone);
			holder.areaTextView.setText(r.area);
			holder.accountTextView.setText(r.account);
			holder.dateTextView.setText(r.date);
			return v;
		}
		
		private class ViewHolder {
			TextView nameTextView;
			TextView phoneTextView;
			TextView areaTextView;
			ImageView ivRech;
			TextView accountTextView;
			TextView dateTextView;
		}
	}
	
	class RecomRecord {
		/**
		 * Default name shown when the phone matches no local contact.
		 */
		String name = "陌生人";
		String phone;
		String area;
		String date;
		String account;
		String isRech;
	}
}
