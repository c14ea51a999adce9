/*
 * Lists gift records one page at a time. queryAction sends search_gift_rec with the current pageNo
 * on a background thread; on result 0 it advances pageNo, records whether a next page exists and
 * returns the list, otherwise it returns a reason string. updateUI tells the two apart by casting:
 * an array is appended to the collected records, while a string triggers ClassCastException and is
 * shown in a dialog. A click on the footer row at position array.length() asks for the next page.
 */
package com.ixrozo.activity;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.core.NetTools;
import com.ixrozo.utils.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiveRecordAct extends BaseActivity 
{
	private static final String THIS_FILE = "GiveRecordAct";
	
	private View fv;
	private ListView lv;
	private RecordAdapter adapter;
	private JSONArray array;
	private boolean haveNext;
	/**
	 * Starts at 1 and rises only after a successful page, so a failed page is asked for again.
	 */
	private int pageNo = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_charts_give);
		init();
	}
	
	private void init(){
		setCustomTitle(R.string.gift_record, true);
		findViewById(R.id.tvcharts).setVisibility(View.GONE);
		findViewById(R.id.lincharts).setVisibility(View.GONE);
		lv = (ListView)findViewById(R.id.lvcharts);
		View v = LayoutInflater.from(this).inflate(R.layout.layout_showmore, null);
		// The footer is added before setAdapter, which older ListView versions require.
		lv.addFooterView(v);
		lv.setOnItemClickListener(listener);
		adapter = new RecordAdapter();
		lv.setAdapter(adapter);
		// Root view used to find the footer's show-more and progress views by id.
		fv = lv.getRootView();
		queryAction();
	}
	
	
	/*获取赠送记录，分页获取*/
	private void queryAction(){
		new AsyncTask<Object, Object, Object>(){

			@Override
			protected Object doInBackground(Object... params) {
				ContentValues values = new ContentValues();
				values.put("pageNo", pageNo);
				JSONObject json = NetTools.getInstance().requestAction("search_gift_rec", values);
				try {
					String reason = Tools.getJsonReason(json);
					if (json!=null){
						int result = json.getInt("result");
						if (result == 0){
							// pageNo and haveNext change on the background thread before the list
							// is returned.
							pageNo+=1;
							haveNext = ("y".equals(json.getString("ifHaveNextPage")));
							return json.getJSONArray("list");
						}
					}
					// Reached for a null reply or non-zero result; a null reason makes
					// onPostExecute skip updateUI.
					return reason;
				} catch (Exception e) {
					Log.e(THIS_FILE, "ExceptionrecomRecord="+e.getMessage());
				}
				return "系统繁忙(886), 请稍后再试!";
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgressDialog("", "正在查询...", true, true);
			}
			
			@Override
			protected void onPostExecute(Object result) {
				dismissProgressDialog();
				if (result!=null){
					updateUI(result);
				}
			}
		}.execute();
	}
	
	private void updateUI(Object result){
		try {
			// The first page becomes the array and later pages are appended; for example 10 then 5
			// records give 15 rows and a footer at position 15.
			if (array == null){
				array = (JSONArray) result;
			}else{
				JSONArray carray = (JSONArray)result;
				int size = carray.length();
				for (int i=0;i<size;i++){
					array.put(carray.getJSONObject(i));
				}
			}
			// With no records the empty notice tvcharts is shown instead of the list.
			if (array.length()>0){
				findViewById(R.id.lincharts).setVisibility(View.VISIBLE);
				findViewById(R.id.tvcharts).setVisibility(View.GONE);
				if (haveNext){
					fv.findViewById(R.id.linshowmore).setVisibility(View.VISIBLE);
					fv.findViewById(R.id.linshowmoreprog).setVisibility(View.GONE);
				}else{
					fv.findViewById(R.id.linshowmore).setVisibility(View.GONE);
					fv.findViewById(R.id.linshowmoreprog).setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			}else{
				findViewById(R.id.lincharts).setVisibility(View.GONE);
				findViewById(R.id.tvcharts).setVisibility(View.VISIBLE);
			}
		}catch (ClassCastException e) {
			// The footer offers show-more again, so the same page can be asked for.
			fv.findViewById(R.id.linshowmore).setVisibility(View.VISIBLE);
			fv.findViewById(R.id.linshowmoreprog).setVisibility(View.GONE);
			// Here result is the reason string returned by queryAction.
			showDialog((String) result);
			e.printStackTrace();
		}catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
	
	
	/*ListView相关*/
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		//如果点击的Item为最后的显示更多，则继续请求，否则不处理
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// The footer follows the last record, so with 15 records rows 0 to 14 are data and
			// position 15 is the footer; its progress view is shown until the next page arrives.
			if(position==array.length()){
				view.findViewById(R.id.linshowmore).setVisibility(View.GONE);
				view.findViewById(R.id.linshowmoreprog).setVisibility(View.VISIBLE);
				queryAction();
			}
		}
	};
	
	static class HolderView {
		TextView tvDate, tvTotal, tvType;
	}
	
	class RecordAdapter  extends BaseAdapter{
		@Override
		public int getCount() {
			// The footer is not counted here; the ListView adds it on its own.
			return (array==null)?0:array.length();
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
			HolderView hv;
			// Rows are reused, with their views kept in a HolderView tag to avoid repeated
			// lookups.
			if (convertView==null){
				convertView = LayoutInflater.from(GiveRecordAct.this).inflate(R.layout.list_item_give_record, null);
				hv = new HolderView();
				hv.tvDate =(TextView)convertView.findViewById(R.id.tvDate);
				hv.tvType = (TextView)convertView.findViewById(R.id.tvType);
				hv.tvTotal = (TextView)convertView.findViewById(R.id.tvTotal);
				convertView.setTag(hv);
			}else{
				hv = (HolderView) convertView.getTag();
			}
			try {
				JSONObject json = array.getJSONObject(position);
				hv.tvDate.setText(json.getString("giveTime"));
				hv.tvType.setText(json.getString("type"));
				hv.tvTotal.setText(json.getString("timeCount")+"分钟");
			} catch (Exception e) {
				e.printStackTrace();  
			}
			// Even rows are white and odd rows a light tone, set on every call since rows are
			// reused.
			convertView.setBackgroundColor(((position%2==0)?Color.WHITE: 0xfff7f5f1));
			return convertView;
		}
	}
}
