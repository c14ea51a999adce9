/*
 * Stores app messages in a SQLite table message3, held in the file dm.sqlite under the app's files
 * directory. It also feeds those messages to a queue of pop-up dialogs. init must succeed before
 * any other call, because every query uses the database that init opens. Rows come back as
 * MessageData through query(Cursor), which reads by column position. addToDialog rebuilds the
 * msgList queue. showDialog then shows the queued messages one at a time, marks each one read when
 * it is dismissed, and moves on to the next.
 */
package com.ixrozo.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.ixrozo.R;
import com.ixrozo.activity.BaseActivity;
import com.ixrozo.activity.DialogAct;
import com.ixrozo.activity.FreeDetailActivity;
import com.ixrozo.data.MessageData;
import com.ixrozo.utils.DownloadUtil;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.BaseDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class MessageHelper {

	private static final String THIS_FILE = "MessageHelper";
	
	private static MessageHelper instance;
	
	/**
	 * Queue of dialogs waiting to be shown, kept sorted by order. Entries with temp set survive a
	 * rebuild in addToDialog; all other entries are replaced.
	 */
	private Vector<MessageData> msgList = new Vector<MessageData>();
	
	private SQLiteDatabase database;

	private String dbPath;
	/**
	 * Set only after the table is created, so an init that threw can be tried again on a later
	 * call.
	 */
	private boolean hasInit;
	/**
	 * isShowing stops a second dialog from opening while one is on screen. showMD is the message
	 * currently displayed; addToDialog skips it so the same message is not queued twice.
	 */
	private boolean isShowing;
	private MessageData showMD;
	
	private MessageHelper(){}
	
	public static MessageHelper getInstance(){
		if(instance == null){
			instance = new MessageHelper();
		}
		return instance;
	}
	
	public void init(Context context){
		if(hasInit)return;
		try{
			String dirPath = context.getFilesDir().getAbsolutePath();
			this.dbPath = dirPath+"/dm.sqlite";
			File dbFile = new File(dbPath);
			if(!dbFile.exists()){
				dbFile.createNewFile();
			}
			openDatabase();
			// Drops any message2 table each time init succeeds up to this point, discarding its
			// rows.
			String sql = "DROP TABLE IF EXISTS message2";
			database.execSQL(sql);
			// The column list gives 16 columns. Index 11 is a column named text, which sits
			// between data1 and data2. query(Cursor) relies on exactly these positions.
			sql = "CREATE TABLE IF NOT EXISTS message3 (_id integer PRIMARY KEY,category text,title text,content text,time text, " +
					"action text, account text,state text, type text, data text, data1, text, data2 text, data3 text,data4 text,id integer)";
			database.execSQL(sql);
			hasInit = true;
		}catch (Exception e) {
			Log.e(THIS_FILE, "init error:"+e.toString());
		}
	}
	
	/**
	 * 根据消息id查询这条记录的rowid
	 * @param newsId
	 * @return
	 */
	public int queryROWID(String account,String category,int newsId){
		int id = -1;
		try{
			// A newsId of 0 means no server id, so no query runs. The result -1 therefore covers
			// three cases: id 0, no match, or an error.
			if(newsId!=0){
				String sql = "SELECT _id FROM message3 WHERE account = ? AND category = ? AND  id = ?";
				Cursor c = database.rawQuery(sql, new String[]{account,category,newsId+""});
				if(c.moveToFirst()){
					id = c.getInt(0);
				}
				c.close();
			}
		}catch(Exception e){
			Log.e(THIS_FILE, "queryROWID error:"+e.toString());
		}
		return id;
	}
	
	/**
	 * 插入一条新的短信记录
	 * @param message
	 * @return:当前消息的ROWID
	 */
	public int insert(MessageData message) {
		int row = -1;
		try{
			// Returns the new row id from SQLiteDatabase.insert, narrowed to int. It is -1 when
			// the insert fails or throws.
			row = (int) database.insert("message3", null , message.toValues());
			Log.i(THIS_FILE, "insert to row:"+row);
		}catch (Exception e) {
			Log.e(THIS_FILE, "insert error:"+e.toString());
		} 
		return row;
	}
	
	/**
	 * 删除短信记录
	 * @param ROWID
	 */
	public void deleteById(int ROWID) {
		try{
			String sql = "DELETE FROM message3 WHERE _id = ?";
			database.execSQL(sql,new Object[]{ROWID});
			Log.i(THIS_FILE, "delete row:"+ROWID);
		}catch (Exception e) {
			Log.e(THIS_FILE, "delete error:"+e.toString());
		}
	}
	
	
	/**
	 * 更新短信记录阅读状态
	 * @param _id
	 * @param state
	 */
	public void updateState(int _id ,String state){
		try{
			ContentValues values = new ContentValues();
			values.put("state", state);
			// The queries treat state "0" as unread. showDialog writes "1" here once its dialog is
			// dismissed.
			database.update("message3", values , "_id=?", new String[]{_id+""});
		}catch (Exception e) {
			Log.e(THIS_FILE, "updateState error:"+e.toString());
		}
	}
	
	public void updateState(String account ,String category,String state){
		try{
			ContentValues values = new ContentValues();
			values.put("state", state);
			// Updates every row that matches both the category and the account.
			database.update("message3", values , "category=? AND account=?", new String[]{category,account});
		}catch (Exception e) {
			Log.e(THIS_FILE, "updateState error:"+e.toString());
		}
	}
	
	/**
	 * 今天收到的未读弹框消息
	 * @param account
	 * @return 返回弹框的通知栏
	 */
	public List<MessageData> queryPopUnreadToday(String account) {
		List<MessageData> list = new ArrayList<MessageData>();
		try{
			// Formats today as yyyyMMdd and parses it back, which drops the time of day. Its epoch
			// milliseconds are then compared with the time column, which query reads with getLong.
			Date today = Tools.dateParse(Tools.Date2String(new Date(), "yyyyMMdd"), "yyyyMMdd");
			String sql = "SELECT * FROM message3 WHERE account = ? AND type = ? AND state = ?"+
					" AND time > ?"+
					" ORDER BY time DESC";
			// Selects only rows with type "pop" and state "0".
			Cursor c = database.rawQuery(sql, new String[]{account,"pop","0",today.getTime()+""});
			while(c.moveToNext()){
				MessageData md = query(c);
				list.add(md);
			}
			c.close();
		}catch (Exception e) {
			Log.e(THIS_FILE, "queryWithLimit error:"+e.toString());
		}
		return list;
	}
	
	/**
	 * 根据rowid查询消息数据
	 * @param id
	 */
	public List<MessageData> queryWithId(int id) {
		List<MessageData> list = new ArrayList<MessageData>();
		try{
			String sql = "SELECT * FROM message3 WHERE _id = ?ORDER BY time DESC ";
			// _id is the primary key, so the list holds at most one message.
			Cursor c = database.rawQuery(sql, new String[]{id+""});
			while(c.moveToNext()){
				MessageData md = query(c);
				list.add(md);
			}
			c.close();
		}catch (Exception e) {
			Log.e(THIS_FILE, "queryWithId error:"+e.toString());
		}
		return list;
	}
	/**
	 * 查询组下消息数据
	 * @param limit 最多返回的条数
	 */
	public List<MessageData> queryWithLimit(String account,String category,int limit) {
		List<MessageData> list = new ArrayList<MessageData>();
		try{
			// limit is concatenated into the SQL as an int. SQLite treats a negative limit, such
			// as -1, as no limit.
			String sql = "SELECT * FROM message3 WHERE account = ? AND category = ? ORDER BY time DESC LIMIT "+limit;
			Cursor c = database.rawQuery(sql, new String[]{account,category});
			while(c.moveToNext()){
				MessageData md = query(c);
				list.add(md);
			}
			c.close();
		}catch (Exception e) {
			Log.e(THIS_FILE, "queryWithLimit error:"+e.toString());
		}
		return list;
	}
	
	public List<MessageData> queryWithLimit(String account,String category,String type,int limit) {
		List<MessageData> list = new ArrayList<MessageData>();
		try{
			String sql = "SELECT * FROM message3 WHERE account = ? AND category = ? AND type = ? ORDER BY time DESC LIMIT "+limit;
			Cursor c = database.rawQuery(sql, new String[]{account,category,type});
			while(c.moveToNext()){
				MessageData md = query(c);
				list.add(md);
			}
			c.close();
		}catch (Exception e) {
			Log.e(THIS_FILE, "queryWithLimit error:"+e.toString());
		}
		return list;
	}
	
 	/**
	 * 返回某组消息的记录条数
	 * @return 返回数据表中记录的条数
	 */
	public int queryCount(String account,String category){
		int count = 0;
		try{
			String sql = "SELECT  count(*) FROM message3 WHERE account = ? AND category = ?";
			Cursor c = database.rawQuery(sql, new String[]{account,category});
			if(c.moveToFirst()){
				count = c.getInt(0);
			}
			c.close();
		} catch(Exception e) {
			Log.i(THIS_FILE, "queryCount Exception:"+e.getMessage());
		}
		return count;
	}
	
 	/**
	 * 返回未读的记录条数
	 * @param account
	 * @param type
	 * @return
	 */
	public int queryUnreadCount(String account,String type){
		int count = 0;
		try{
			// Counts unread rows across all categories of the account; the overload that also
			// takes a category narrows the count to that one category.
			String sql = "SELECT  count(*) FROM message3 WHERE account = ? AND state = ? AND type = ?";
			Cursor c = database.rawQuery(sql, new String[]{account,"0",type});
			if(c.moveToFirst()){
				count = c.getInt(0);
			}
			c.close();
		} catch(Exception e) {
			Log.i(THIS_FILE, "queryUnreadCount Exception:"+e.getMessage());
		}
		return count;
	}

	public int queryUnreadCount(String account,String category,String type){
		int count = 0;
		try{
			String sql = "SELECT  count(*) FROM message3 WHERE account = ? AND category = ? AND state = ? AND type = ?";
			Cursor c = database.rawQuery(sql, new String[]{account,category,"0",type});
			if(c.moveToFirst()){
				count = c.getInt(0);
			}
			c.close();
		} catch(Exception e) {
			Log.i(THIS_FILE, "queryUnreadCount Exception:"+e.getMessage());
		}
		return count;
	}
	
	/**
	 * 查询不同组的消息短信
	 * @param account
	 */
	public List<MessageData> queryGroup(String account) {
		List<MessageData> list = new ArrayList<MessageData>();
		try{
			// Returns one row per category. No aggregate is used, so the query does not fix which
			// row of a group supplies the other columns. The groups are then sorted newest first
			// by that row's time.
			String sql = "SELECT * FROM message3 WHERE account = ?  GROUP BY category ORDER BY time DESC ";
			Cursor c = database.rawQuery(sql, new String[]{account});
			while(c.moveToNext()){
				MessageData md = query(c);
				list.add(md);
			}
			c.close();
		}catch (Exception e) {
			Log.e(THIS_FILE, "queryGroup error:"+e.toString());
		}
		return list;
	}
	
	/**
	 * 查询不同组的消息短信
	 * @param account
	 */
	public List<MessageData> queryGroup(String account,String type) {
		List<MessageData> list = new ArrayList<MessageData>();
		try{
			String sql = "SELECT * FROM message3 WHERE account = ? AND type = ? GROUP BY category ORDER BY time DESC ";
			Cursor c = database.rawQuery(sql, new String[]{account,type});
			while(c.moveToNext()){
				MessageData md = query(c);
				list.add(md);
			}
			c.close();
		}catch (Exception e) {
			Log.e(THIS_FILE, "queryGroup error:"+e.toString());
		}
		return list;
	}
	
	/**
	 * Maps each column by position according to the CREATE statement, skipping index 11, the
	 * column named text. Reordering the columns breaks this mapping. Errors propagate to the
	 * caller's catch, which logs them and returns whatever was collected so far.
	 */
	private MessageData query(Cursor c) throws Exception{
		MessageData md = new MessageData();
		md.setROWID(c.getInt(0));
		md.setCategory(c.getString(1));
		md.setTitle(c.getString(2));
		md.setContent(c.getString(3));
		md.setTime(c.getLong(4));
		md.setAction(c.getString(5));
		md.setAccount(c.getString(6));
		md.setState(c.getString(7));
		md.setType(c.getString(8));
		md.setData(c.getString(9));
		md.setData1(c.getLong(10));
		md.setData2(c.getLong(12));
		md.setData3(c.getString(13));
		md.setData4(c.getString(14));
		md.setId(c.getInt(15));
		md.setActionName(c.getString(14));
		return md;
	}

	private void all() {
		String sql = "SELECT * FROM message3";
		Cursor c = database.rawQuery(sql, null);
		while(c.moveToNext()){
			int count = c.getColumnCount();
			for(int i=0;i<count;i++){
				Log.d("test", c.getColumnName(i)+"======"+c.getString(i));
			}
		}
	}

	public int openDatabase() {
		// Uses the dbPath that init sets; openOrCreateDatabase creates the file if it is missing.
		database = SQLiteDatabase.openOrCreateDatabase(dbPath,null);
		return 0;
	}

	public void closeDatabase() {
		database.close();
	}
	
	public void addToDialog(String account,MessageData... mds){
		// Walks backwards so that removing index i does not shift entries the loop has yet to
		// visit.
		for(int i=msgList.size()-1;i>=0;i--){
			MessageData md = msgList.get(i);
			if(!md.temp){
				msgList.remove(i);
			}
		}
		if(mds!=null){
			for(MessageData md:mds){
				msgList.add(md);
			}
		}
		// Adds today's unread pop rows, skipping the message already on screen by comparing ROWID.
		List<MessageData> list = queryPopUnreadToday(account);
		for(MessageData md:list){
			if(showMD!=null&&showMD.getROWID()==md.getROWID()){
				continue;
			}
			msgList.add(md);
		}
		// Collections.sort is stable, so entries with equal order keep their insertion order: the
		// given messages first, then database rows newest first.
		Collections.sort(msgList,new OrderComparator() );
	}
	
	public boolean canShowDialog(){
		return msgList.size()>0;
	}
	
	public void showDialog(final Context context){
		// Does nothing when the queue is empty or a dialog is already open. The next dialog opens
		// from the click handler.
		if(canShowDialog()&&!this.isShowing){
			this.isShowing = true;
			// The message is taken off the queue before it is shown; showMD covers it until it is
			// dismissed.
			final MessageData md = msgList.remove(0);
			this.showMD = md;
			String title = md.getTitle();
			BaseDialog dialog = new BaseDialog(context);
			dialog.setTitle(title);
			dialog.setCancelable(md.isCancel());
			// data3 takes precedence as the message body. When data3 is null or empty, content is
			// used instead.
			String desc = md.getData3();
			if(TextUtils.isEmpty(desc)){
				desc = md.getContent();
			}
			dialog.setMessage(desc);
			if(md.isCancel()){
				dialog.setCancelButton(R.string.comm_know);
			}
			
			// The extra button appears only when action is non-empty. Its label is actionName, or
			// "去看看" when that is null.
			if(!TextUtils.isEmpty(md.getAction())){
				dialog.setOtherButtons(new String[]{md.getActionName()!=null?md.getActionName():"去看看"});
			}
			dialog.setListener(new BaseDialog.ActionListener(){
				@Override
				public void onClick(BaseDialog dialog, int buttonIndex) {
					MessageHelper.this.isShowing = false;
					MessageHelper.this.showMD = null;
					updateState(md.getROWID(), "1");
					// Index 0 only moves on to the next queued dialog. Any other index runs the
					// message's action and does not open the next dialog.
					if(buttonIndex==0){
						showDialog(context);
					}else{
						// For an update, a finished download opens DialogAct with the
						// "com.ixrozo.downloaded" action. Otherwise a download starts from data,
						// with data2 narrowed to int.
						if("UpdateActivity".equals(md.getAction())){
							if(DownloadUtil.getInstance().getState(context)==DownloadUtil.STATE_DOWNLOADED){
								Intent it = new Intent("com.ixrozo.downloaded");
								it.setClass(context, DialogAct.class);
								context.startActivity(it);
							}else{
								DownloadUtil.getInstance().startDownload(context, md.getData(), (int)md.getData2());
							}
						}else if(md.getAction().indexOf("Activity")!=-1){
							BaseActivity.slideActivity(context, md.getAction());
						}else{
							Intent intent = new Intent(context,FreeDetailActivity.class);
							intent.putExtra("data", md);
							context.startActivity(intent);
						}
					}
					// The broadcast is sent only once the queue is empty, not after every dialog.
					if(msgList.size()==0){
						Intent intent = new Intent("cn.wjt.notice.center");
						context.sendBroadcast(intent);
					}
				}
			});
			dialog.show();
		}
	}
	
	private boolean canAction(String action){
		boolean can = false;
		try{
			Class.forName("com.wyt.activity."+action);
			can = true;
		}catch(Exception e){
		}
		return can;
	}
	
	private class OrderComparator implements Comparator<MessageData>{
	    
	    @Override
	    public int compare(MessageData src, MessageData dest){
	        // Sorts ascending, so a message with order 1 is shown before one with order 5.
	        return Integer.valueOf(src.order).compareTo(dest.order);
	    }
	}
}
