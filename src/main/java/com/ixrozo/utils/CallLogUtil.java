package com.ixrozo.utils;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

import com.ixrozo.core.LLog;
import com.ixrozo.objects.CallData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通话记录工具类，负责通话记录的读取、缓存和删除
 */
public class CallLogUtil {
	private static final String TAG = "CallLogUtil";//打印log时使用的标签
	public static final String ACTION_CALLLOG_UPDATE = "com.ixrozo.callog.update";//广播message
    
	private static CallLogUtil instance = null;//单例
	private Context mContext;//应用上下文
	private List<CallData> mList;// Call log 存储列表
	private Map<String, CallData> callMap = new HashMap<String, CallData>();// 存储数据
	public static final String PHONE_NUMBER_UNKNOWN = "Unknow";
	public String incomingNumber = null;
	private int mCount;

	/**
	 * With a null Handler, onChange runs on a binder thread rather than the main thread, so
	 * update() and the broadcast it sends happen off the UI thread.
	 */
	private ContentObserver callogObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
		    Log.w(TAG, ">>>>>>>>>>>>Call log on Change selfChange = " + selfChange);
			// A pending incomingNumber means this change is answered by removing the newest
			// incoming record instead of reloading; the cache is refreshed only on a change that
			// arrives while incomingNumber is null.
			if(incomingNumber != null)
			{
				CallLogUtil.getInstance().clearRecvCall();
				incomingNumber = null;
			}
			else
			{
				update();
			}
		}
	};

	/**
	 * 获取私有类的实例
	 */
	public static synchronized CallLogUtil getInstance() {
		// Lazy creation under the class lock; init(...) must still be called before the delete and
		// insert methods, which use mContext.
		if (instance == null) {
			instance = new CallLogUtil();
		}
		return instance;
	}
    
	private CallLogUtil() {
	}

	public void init(Application context) {
        mContext = context;
		// Watches CONTENT_URI and everything below it; the first load then runs synchronously on
		// the caller's thread.
		mContext.getContentResolver().registerContentObserver(
				CallLog.Calls.CONTENT_URI, true,
				callogObserver);
		Log.d(TAG, "Call Log init .........>");
		update();
	}

	public CallData getCallData(String phone) {
		return callMap.get(phone);
	}

	public List<CallData> getList() {
		return mList;
	}
	

	private synchronized void update() {
		List<CallData> callList = new ArrayList<CallData>();
		Map<String, CallData> map = new HashMap<String, CallData>();
		// Before init there is no context, so nothing is loaded and no broadcast is sent.
		if (null == mContext)
			return;
		Log.i(TAG, "Call Log update .........>");
		Cursor c = null;
		try {
			//只读取100条通话记录
			final String[] CALL_LOG_SUMMARY_PROJECTION = new String[] {
				CallLog.Calls._ID,
				CallLog.Calls.NUMBER,
				CallLog.Calls.DATE,
				CallLog.Calls.CACHED_NAME,
				CallLog.Calls.TYPE
				};
			//按时间降序排列
			final String sortOrder = CallLog.Calls.DATE + " DESC";
			c = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, CALL_LOG_SUMMARY_PROJECTION, null, null, sortOrder);
			// mCount counts every row, including those skipped below for short numbers or the
			// limit.
			mCount = c.getCount();
			int limit = 0;
			while (c.moveToNext()) {
				int id = c.getInt(0);
				String phone = c.getString(1);
				phone = ContactUtil.filterNumber(phone);
				// Numbers under 7 characters after filtering are dropped without counting toward
				// the limit.
				if (phone.length() < 7)
					continue;
				// limit is tested before it is incremented, so 101 rows are kept and the 102nd
				// qualifying row stops the scan.
				if(limit++ > 100)
					break;
				
				final long date = c.getLong(2);
				final String name = c.getString(3);
				final int type = c.getInt(4);
				// Rows are grouped by filtered number; because of the DESC order the name and _id
				// come from the newest row and records are added newest first.
				CallData cData = map.get(phone);
				if(cData == null){
					cData = new CallData();
					cData.name = name;
					cData.setPhone(phone);
					cData._id = id;
					callList.add(cData);
					map.put(phone, cData);
				}
				cData.addRecord(id,type,date);
			}
		} catch (Exception e) {
			Log.e(TAG, "CallLogUtil exception:" + e.toString());
			return;
		}finally{
			if(c != null)
				c.close();
		}
		// New collections replace the old ones only after the scan, so getList() and getCallData()
		// never return a half-built result.
		callMap = map;
		mList = callList;
	    mContext.sendBroadcast(new Intent(ACTION_CALLLOG_UPDATE));

	}
    
	/** 
     * @param number 呼叫的电话号码
     * @param name 呼叫的名字
     * 向通话记录中插入新的数据
     */
	public void insert(String number,String name)
	{
		try {
			// Shares this lock with getRecvCallId(), so within this process an insert and the
			// lookup of the newest incoming row do not interleave.
			synchronized (CallLog.Calls.CONTENT_URI) {
				ContentResolver resolver = mContext.getContentResolver(); 
				ContentValues insertValues = new ContentValues();
				insertValues.put(CallLog.Calls.NUMBER, number);
				insertValues.put(CallLog.Calls.CACHED_NAME, name);//通话记录的姓名
				insertValues.put(CallLog.Calls.DATE, System.currentTimeMillis());//添加通讯的时间
				insertValues.put(CallLog.Calls.DURATION, "1");//通讯的时长，这里自动设为一秒
				insertValues.put(CallLog.Calls.TYPE, "2");//标记通讯记录类型，2表示打出电话，1表示接入电话，3表示未接电话
				insertValues.put(CallLog.Calls.NEW ,"1");//标记为新记录
				resolver.insert(CallLog.Calls.CONTENT_URI, insertValues);
			}
		} catch (Exception e) {
			LLog.e("-----insertCallLog Exception:" + e.getMessage());
		}
	}
	
	/** 
	 * @param id 电话通话记录的ID
	 * 通过电话通话记录的_id删除通话记录
	 */
    public void deleteID(int id) {
		ContentResolver resolver = mContext.getContentResolver();
		int deleted = resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID+" = ?", new String[]
				{String.valueOf(id)});
		Log.i("CallLogUtil","delCallLogDetail_byId="+deleted);
	}
    
    /** 
     * @param phoneNumber 电话号码
     * 通过电话号码删除通话记录
     */
    public void deletePhone(String phoneNumber) {
		ContentResolver resolver = mContext.getContentResolver();
		// Matches the stored NUMBER exactly, so a number passed through filterNumber() may not
		// match a row stored with spaces or a prefix.
		int deleted = resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + " = ?", new String[]{phoneNumber});
		Log.i("CallLogUtil","deleteCallLogWithPhone:"+phoneNumber+" at row:"+deleted);
	}
    
    /** 
     * @param list 删除的数据列表
     * @param type 通话记录类型
     * @param context Application
     * 删除通话记录，若list 不为空的话，先清除list再根据类型删除，如果list列表为空，则删除所有通话记录
     */
    public void delCallLog(List<CallData> list, int type,Context context)  {
    	try {
			// Uses the passed context, not mContext, so this works before init.
			ContentResolver cr = context.getContentResolver();
			int deleted = 0;
			// The caller's list is emptied here; a null list deletes every call log row instead of
			// one type.
			if(list!=null)
			{
				list.clear();
				String where = CallLog.Calls.TYPE + " = "+type;
				// Type 3 also removes type 4 rows.
				if(type==CallLog.Calls.MISSED_TYPE){
					 where = CallLog.Calls.TYPE + " =3 or "+ CallLog.Calls.TYPE+ " = 4";
				}
				deleted = cr.delete(CallLog.Calls.CONTENT_URI, where, null);
				
				Log.d("CallLogUtil", "delCallLog_allByType=" + deleted + ";type="+type);
			}
			else
			{
				deleted = cr.delete(CallLog.Calls.CONTENT_URI, null, null);
				
				Log.d("CallLogUtil", "delCallLog_all=" + deleted);
			}
		} catch (Exception e) {
			Log.e(TAG, "delCallLog type("+type+") exception:"+e.toString());
		}
    }
    
    /** 
     * @param phones 号码列表
     * 根据电话号码删除通话记录
     */
    public void deletePhones(List<String> phones) {
		// Builds one placeholder per number, e.g. three numbers give "number IN (?,?,?)".
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		String[] where = new String[phones.size()];
		for(int i =  0;i <where.length;i ++) {
			where[i] = phones.get(i);
			if(i != 0)
				sb.append(",");
			sb.append("?");
		}
		sb.append(")");
		ContentResolver resolver = mContext.getContentResolver();
		int deleted = resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + " IN "+ sb.toString(), where);
		Log.i("CallLogUtil","deleteCallLogWithPhone:"+where.toString()+" at row:"+deleted);
	}
    
    /** 
     * 判断通话记录是否已经变化
     */
    public boolean isCallLogHasChanged() {
    	Cursor cursor = null;
 		int count = 0;
		try {
			ContentResolver cr = mContext.getContentResolver();
			cursor = cr.query(CallLog.Calls.CONTENT_URI, new String[] 
							{ "_id" }, null, null, null);
			count = cursor.getCount();
			cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Always returns true; the current row count is only logged next to mCount from the last
		// update.
		LLog.i("count=" + count + " maxcount = " + mCount);
		return true;
    }
    
    private int getCallLogCount() {
    	Cursor cursor = null;
		int count = 0;
		try {
			ContentResolver cr = mContext.getContentResolver();
			cursor = cr.query(CallLog.Calls.CONTENT_URI, new String[] 
							{ "_id" }, null, null, null);
			count = cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
    }


    /** 
     * 清除接入的电话记录
     */
    public void clearRecvCall() {
		try {
			int id = getRecvCallId();
			// id is -1 when no incoming row exists or the query failed; incomingNumber is then
			// kept.
			if (id != -1 && incomingNumber != null) {
				if (PHONE_NUMBER_UNKNOWN.equals(incomingNumber)) {
					deleteID(id);
				} else {
					// Requiring both _id and number keeps a newer incoming call from a different
					// number from being removed.
					ContentResolver resolver = mContext.getContentResolver();
					int deleted = resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ? and " + CallLog.Calls.NUMBER + " = ?", new String[] { String.valueOf(id), incomingNumber });
					LLog.i("-----clearRecvCall success=" + deleted+":"+incomingNumber);
				}
				incomingNumber = null;
			}
			Log.i("CallLogUtil", "clearRecvCall id = " + id);
		} catch (Exception e) {
			Log.i("CallLogUtil", "Exception_clearRecvCall ="+e.getMessage());
		}
    }
    
    /** 
     * 获取接入电话记录ID
     * @return 返回电话ID
     * 根据通话记录TYPE = 1 (CallLog.Calls.INCOMING_TYPE)来获取最新一条的ID
     */
    private int getRecvCallId() {
    	Cursor cursor = null;
		int id = -1;
		try {
			synchronized (CallLog.Calls.CONTENT_URI) {
				ContentResolver cr = mContext.getContentResolver();
				
				// 按时间降序排列
				final String sortOrder = CallLog.Calls.DATE + " DESC";
				
				// A null projection returns all columns, so _id is looked up by name.
				cursor = cr.query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.TYPE +" = ?", new String[]{String.valueOf(CallLog.Calls.INCOMING_TYPE)}, sortOrder);
				if (cursor.moveToFirst()) {
					id = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
				}
			}
		} catch (Exception e) {
			LLog.e("Exception_getRecvCallId ="+e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}
}
