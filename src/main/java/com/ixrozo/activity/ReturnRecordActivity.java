/*
 * Lists the user's return records page by page, with a footer row that loads the next page.
 * queryAction fetches the current pageNo on a background thread and returns either the page's JSON
 * array or an error reason. updateUI merges the page into the shared array, adds split date fields
 * and a flag that hides repeated month headers, then refreshes RecordAdapter and the footer.
 * pageNo, haveNext and curMonth change only on success paths and carry across pages. Clicking the
 * footer, whose position equals the array's length, runs queryAction again.
 */
package com.ixrozo.activity;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.core.NetTools;
import com.ixrozo.utils.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

/**返币记录
 *
 */
public class ReturnRecordActivity extends BaseActivity {
	
	/**
	 * Month label (the first seven characters of timeRange) of the last processed record; each
	 * next record is compared with it to decide whether it opens a new month group.
	 */
	private String curMonth = "";
	private ListView lv;
	private RecordAdapter adapter;
	/**
	 * Every record loaded so far, in server order. It is null until the first page arrives, and
	 * the adapter reports 0 rows while it is null.
	 */
	private JSONArray array;
	/**
	 * Next page to request, starting at 1 and raised only when the server answers result 0.
	 */
	private int pageNo = 1; 
	/**
	 * Set from ifHaveNextPage on each successful page; only the value y counts as true.
	 */
	private boolean haveNext;
	private View rootView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_charts_return);
		
		init();
	}
	
	private void init(){
		setCustomTitle(R.string.return_record, true);
		
		// Both the list panel and the empty text start hidden; updateUI shows one of them once
		// data arrives.
		findViewById(R.id.tvcharts).setVisibility(View.GONE);
		findViewById(R.id.lincharts).setVisibility(View.GONE);
		
		lv = (ListView) findViewById(R.id.lvcharts);
		View v = LayoutInflater.from(this).inflate(R.layout.layout_showmore, null);
		// The footer is added to the ListView and sits after all record rows, at position
		// array.length().
		lv.addFooterView(v);
		lv.setOnItemClickListener(listener);
		adapter = new RecordAdapter();
		lv.setAdapter(adapter);
		// The root view is kept so updateUI can find the footer's show-more and progress rows.
		rootView = lv.getRootView();
		
		queryAction();
	}
	
	/**按页查询返币记录, 成功时返回记录列表, 否则返回错误原因
	 */
	private void queryAction(){
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				ContentValues values = new ContentValues();
				values.put("pageNo", pageNo);
				
				JSONObject json = NetTools.getInstance().requestAction("search_rebund_rec", values);
				String reason = null;
				try {
					reason = Tools.getJsonReason(json);
					if(json != null){
						int result = json.getInt("result");
						if(result == 0){
							pageNo += 1;
							haveNext = "y".equals(json.getString("ifHaveNextPage"));
							// On success the page array itself is returned, so onPostExecute
							// receives either a JSONArray or a String reason.
							return json.getJSONArray("list");
						}
					}
				} catch(Exception e){
				}
				// When reason is null as well, onPostExecute skips updateUI and the footer keeps
				// whatever state it had.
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
					updateUI(result);
				}
			}
			
		}.execute();
	}

	/**
	 * 合并新查询到的记录并刷新列表; result 为错误原因时弹出提示
	 */
	private void updateUI(Object result){
		try {
			// 表明是第一次刷
			if(array == null){
				array = (JSONArray) result;
				int size = array.length();
				for(int i=0;i < size;i++){
					JSONObject jn = array.getJSONObject(i);
					String date = jn.getString("timeRange");
					// timeRange is cut by position: characters 0-6 become the month label yday,
					// 8-9 the day dday, and 11 onward the time, which fits a yyyy-MM-dd HH:mm
					// layout.
					String yday = date.substring(0, 7);
					String dday = date.substring(8,10);
					String time = date.substring(11);
					jn.put("yday", yday);
					jn.put("dday", dday);
					jn.put("time", time);

					// isgone is true when this record shares the previous record's month, so only
					// the first record of each month shows a header. Because curMonth carries
					// over, a page that continues the same month shows no repeated header.
					jn.put("isgone", yday.equals(curMonth));
					curMonth = yday;
				}
			} else { // 应该是点击查看更多
				// Later pages are tagged the same way and appended to array, so the adapter sees
				// one growing list.
				JSONArray carray = (JSONArray) result;
				int size = carray.length();
				for(int i=0;i < size;i++){
					JSONObject jn = carray.getJSONObject(i);
					String date = jn.getString("timeRange");
					String yday = date.substring(0, 7);
					String dday = date.substring(8,10);
					String time = date.substring(11);
					jn.put("yday", yday);
					jn.put("dday", dday);
					jn.put("time", time);
					
					jn.put("isgone", yday.equals(curMonth));
					curMonth = yday;
					array.put(jn);
				}
			}
			
			// update ui
			if(array.length() > 0){
				findViewById(R.id.lincharts).setVisibility(View.VISIBLE);
				findViewById(R.id.tvcharts).setVisibility(View.GONE);
				// The show-more row is offered only while haveNext is true; the progress row is
				// hidden either way.
				if(haveNext){
					rootView.findViewById(R.id.linshowmore).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.linshowmoreprog).setVisibility(View.GONE);
				} else {
					rootView.findViewById(R.id.linshowmore).setVisibility(View.GONE);
					rootView.findViewById(R.id.linshowmoreprog).setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			} else {
				findViewById(R.id.lincharts).setVisibility(View.GONE);
				findViewById(R.id.tvcharts).setVisibility(View.VISIBLE);
			}
			
		} catch(ClassCastException e){
			// A String result is an error reason, not a page of records. The footer offers
			// show-more again, so the same page can be asked for.
			rootView.findViewById(R.id.linshowmore).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.linshowmoreprog).setVisibility(View.GONE);
			showDialog((String)result);
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	class RecordAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return array == null ? 0 : array.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView hv = null;
			if(convertView == null){
				convertView = LayoutInflater.from(ReturnRecordActivity.this).inflate(R.layout.list_item_return_record,null);
				hv = new HolderView();
				hv.headtext = (TextView) convertView.findViewById(R.id.head_text);
				hv.tvDay = (TextView) convertView.findViewById(R.id.tvDay);
				hv.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				hv.tvType = (TextView) convertView.findViewById(R.id.tvType);
				hv.tvMeal = (TextView) convertView.findViewById(R.id.tvMeal);
				hv.tvMealname = (TextView) convertView.findViewById(R.id.tvMealname);
				hv.tvState = (TextView) convertView.findViewById(R.id.tvState);
				
				hv.call_server = (Button) convertView.findViewById(R.id.call_server);
				hv.call_server.setOnClickListener(callServerClickListener);
				
				convertView.setTag(hv);
			
			} else {
				hv = (HolderView) convertView.getTag();
			}
			
			try {
				JSONObject json = array.getJSONObject(position);
				
				// Header visibility and text come from the fields added in updateUI. A row lacking
				// any of these keys throws and keeps whatever the recycled view last showed.
				boolean isgone = json.getBoolean("isgone");
				String yday = json.getString("yday");
				String dday = json.getString("dday");
				String time = json.getString("time");
				String type = json.getString("type");
				String state = json.getString("timeCount");
				String meal = json.getString("toPkg");

				if(isgone){
					hv.headtext.setVisibility(View.GONE);
				} else {
					hv.headtext.setVisibility(View.VISIBLE);
					hv.headtext.setText(yday);
				}
				
				
				hv.tvDay.setText(dday+"日");
				hv.tvTime.setText(time);
				hv.tvType.setText(type);
				hv.tvMeal.setText(meal);
				hv.tvMealname.setText("");
				// timeCount is shown with a minutes suffix, and the meal name is cleared on every
				// bind.
				hv.tvState.setText(state+"分钟");
			} catch(Exception e){
				e.printStackTrace();
			}
			
			// Even positions are white and odd ones a light tint, giving striped rows.
			convertView.setBackgroundColor(position%2==0?Color.WHITE:0xffF7F5F1);
			return convertView;
		}
		
		class HolderView {
			TextView headtext;
			TextView tvDay;
			TextView tvTime;
			TextView tvType;
			TextView tvMeal;
			TextView tvMealname;
			TextView tvState;
			Button call_server;
		}
	}
	
	View.OnClickListener callServerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Tools.callServer(ReturnRecordActivity.this);
		}
	};
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only the footer matches, since its position equals the number of records. It swaps
			// the show-more row for the progress row before fetching the next page.
			if(position == array.length()){
				view.findViewById(R.id.linshowmore).setVisibility(View.GONE);
				view.findViewById(R.id.linshowmoreprog).setVisibility(View.VISIBLE);
				// 点击查看更多
				queryAction();
			}
		}
		
	};
}
