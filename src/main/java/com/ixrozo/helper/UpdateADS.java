/*
 * Fetches the ad list for one page from the server, at most once per day per instance, and caches
 * it locally. Titles, actions and pages go into a per-page SharedPreferences file, and images go
 * into private files. updateADS runs the request on an AsyncTask, guarded by the updating flag. It
 * sends message 3 to the handler once at the start if cached ads already exist, and again after a
 * fetch that stored at least one ad. The getters then read back what the last fetch committed.
 * prevDate lives only in memory, so a new instance fetches again on its first call.
 */
package com.ixrozo.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.ixrozo.core.NetTools;
import com.ixrozo.data.UserData;
import com.ixrozo.utils.Tools;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateADS {
	
	private static final String THIS_FILE = "UpdateADS";
	
	/**
	 * Days are compared as formatted strings, so a fetch repeats only when today's string differs
	 * from prevDate.
	 */
	private static final String DATE_FORMAT = "yyyyMMdd";
	
	/**
	 * The same key is sent in the request and stored in preferences, so the server gets back the
	 * last sequence it returned.
	 */
	private static final String SHOW_SEQ = "showSeq";
	
	private Handler handler;
	private Context mContext;
	private String mPage;
	private String requestAction;
	/**
	 * Set while a task is pending and cleared only in onPostExecute, so calls made in between are
	 * dropped.
	 */
	private boolean updating;
	/**
	 * Ensures the early cached-ads message is sent at most once per instance.
	 */
	private boolean init;
	/**
	 * Starts as "0", which never equals a yyyyMMdd string, so the first call always fetches.
	 */
	private String prevDate="0";
	
	public UpdateADS(Context cxt,String action,Handler handler,String page) {
		mContext = cxt;
		this.handler = handler;
		mPage = page;
		requestAction = action;
	}
	public UpdateADS(Context cxt, Handler handler,String page) {
		this(cxt,"getAds", handler, page);
	}
	
	/**
	 * The page name is part of the file name, so each page keeps its own ad entries and counters.
	 */
	private SharedPreferences getADSPreferences(){
		return mContext.getSharedPreferences("cn.tallk.ads."+mPage, Context.MODE_PRIVATE);
	}

	/**
	 * Only reports whether today's fetch has succeeded yet; it starts no request.
	 */
	public boolean checkUpdateState() {
		boolean res = false;
		String currDate = Tools.Date2String(new Date(), DATE_FORMAT);
		if (!currDate.equals(prevDate)) {
			res = true;
		}
		return res;
	}

	public void updateADS() {
		Log.i(THIS_FILE, "updateADS >>>>>>>>>");
		if (updating) {
			return;
		} else {
			updating = true;
		}
		// Lets the UI show cached ads right away, before the network result arrives.
		if (!init && getAdsCount() > 0 && handler != null) {
			init = true;
			handler.sendEmptyMessage(3);
		}
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
			
			
			@Override
			protected Object doInBackground(Object... params) {
				Object result = null;
				JSONObject map = null;
				String currDate = Tools.Date2String(new Date(), DATE_FORMAT);
				// The date is checked again on the background thread; a day already fetched yields
				// a null result and no message.
				if (currDate.equals(prevDate)) {
					return result;
				}
				// Missing credentials fall back to "10000" so the request always carries uid and
				// pwd.
				String userid=UserData.getInstance().kcid!=null?UserData.getInstance().kcid:"10000";
				String password=UserData.getInstance().password!=null?UserData.getInstance().password:"10000";
				ContentValues values = new ContentValues();
				values.put(SHOW_SEQ, getADSPreferences().getInt(SHOW_SEQ, 0));
				values.put("page", mPage);
				values.put("uid", userid);
				values.put("pwd", password);
				map = NetTools.getInstance().requestAction(requestAction, values);
				int index = 0;
				SharedPreferences.Editor edit = getADSPreferences().edit();
				if (map != null) {
					try {
						if (map.getInt("result") == 0) {
							int showSeq = map.getInt(SHOW_SEQ);
							JSONArray arr = map.getJSONArray("list");
							if (arr != null && arr.length() > 0) {
								for (int i = 0; i < arr.length(); i++) {
									JSONObject tmpMap = arr.getJSONObject(i);
									String action = tmpMap.isNull("action") ? null
											: tmpMap.getString("action");
									String page = tmpMap.isNull("page") ? null
											: tmpMap.getString("page");
									String downUrl = tmpMap.isNull("downUrl") ? null
											: tmpMap.getString("downUrl");
									String title = tmpMap.isNull("title") ? null
											: tmpMap.getString("title");
									// The image file is named from the item's page and position,
									// e.g. page "home" at index 2 gives "home_ad2". A failed
									// download is only logged, and the text fields are still
									// stored.
									downPic(downUrl, page + "_ad" + index);
									
									edit.putString("title" + index, title);
									edit.putString("action" + index, action);
									edit.putString("page" + index, page);
									
									index++;
								}
								// The loop can end normally only after every item, because an
								// exception jumps to the catch. So showSeq is saved only when the
								// whole list was processed.
								if (index == arr.length()) {
									edit.putInt(SHOW_SEQ, showSeq);
								}
								if (index > 0) {
									result = new Object();
								}
							}
							// Set whenever result is 0, even for an empty list, so an empty answer
							// also counts as done for today.
							prevDate = currDate;

						}
					} catch (Exception e) {
						Log.e(THIS_FILE, "parser josn exception:"
								+ e.getMessage());
					}
				}
				// adCount changes only when at least one item was written. Items written before a
				// mid-loop exception are still committed here with their partial count.
				if (index != 0) {
					edit.putInt("adCount", index);
				}
				edit.commit();

				return result;

			}

			@Override
			protected void onPostExecute(Object result) {
				// Runs on the UI thread, which re-enables updateADS before the handler is
				// notified.
				updating = false;
				if (result != null && handler != null) {
					handler.sendEmptyMessage(3);
				}
			}
		};
		task.execute();

	}

	/**
	 * The bytes are written only if they decode as a bitmap, so undecodable downloads never reach
	 * the file. Returns true only after a successful write.
	 */
	private boolean downPic(String downUrl, String imageName) {
		boolean downok = false;
		try {
			byte[] img = NetTools.httpGetter(downUrl);
			if (img != null) {
				Bitmap myBitmap = BitmapFactory.decodeByteArray(img, 0,
						img.length);
				if (myBitmap == null) {
					Log.w(THIS_FILE, "can't downPic:" + downUrl);
				} else {
					OutputStream os = mContext.openFileOutput(imageName, Context.MODE_PRIVATE);
					try {
						os.write(img);
					} finally {
						os.close();
					}
					downok = true;
				}
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "downPic exception:" + e.getMessage());
		}
		return downok;
	}

	/**
	 * Returns null when the file is missing, cannot be read or does not decode. The buffer is
	 * sized from available() on the local file stream.
	 */
	private Bitmap getLocalBitmap(String key) {
		Bitmap bitmap = null;
		try {
			File file = mContext.getFileStreamPath(key);
			if (file.exists()) {				
				InputStream fis = mContext.openFileInput(key);
				if (fis != null) {
					byte[] buffer;
					try {
						buffer = new byte[fis.available()];
						fis.read(buffer);
					} finally {
						fis.close();
					}
					bitmap = BitmapFactory.decodeByteArray(buffer, 0,
							buffer.length);
				}
			}
		} catch (Exception e) {
			Log.e(THIS_FILE,
					"getLocalBitmap (" + key + ") Exception:" + e.getMessage());
		}
		return bitmap;
	}

	public int getAdsCount() {
		return getADSPreferences().getInt("adCount", 0);
	}

	/**
	 * The argument is appended to the key as text, so an Integer 0 reads "action0".
	 */
	public String getAction(Object ad) {
		return getADSPreferences().getString("action" + ad, null);
	}

	public String getTitle(Object ad) {
		return getADSPreferences().getString("title" + ad, null);
	}

	public Bitmap getBitmap(int index) {
		return getLocalBitmap(mPage + "_ad" + index);
	}

	/**
	 * The array length follows adCount; a missing entry becomes an empty string.
	 */
	public String[] getAllPages() {
		int count = getAdsCount();
		String[] pages = new String[count];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = getADSPreferences().getString("page" + i, "");
		}
		return pages;
	}

	public Bitmap getBitmap(String page, int index) {
		return getLocalBitmap(page + "_ad" + index);
	}

	/**
	 * Tries indexes 0 to adCount-1 and returns the first image that loads, or null if none does.
	 */
	public Bitmap getBitmap(String page) {
		Bitmap icon = null;
		int count = getAdsCount();
		for (int i = 0; i < count; i++) {
			icon = getBitmap(page, i);
			if (icon != null) {
				break;
			}
		}
		return icon;
	}


}
