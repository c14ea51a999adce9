/*
 * Singleton wrapper around DownloadManager for the update package. startDownload enqueues the file
 * and stores its id and path; getState reads them back and asks DownloadManager about progress;
 * Tools.openFile reads the same stored id to install the result. The instance holds no fields, so
 * all state lives in SharedPreferences and survives restarts.
 */
package com.ixrozo.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * Downloads the update package with the system DownloadManager. The download id and the target
 * path are kept in preferences, so every instance and later process sees the last download.
 */
public class DownloadUtil {

	private static final String THIS_FILE = "DownloadUtil";
	private static final String PREFS_NAME = "com.ixrozo.download";
	private static final String KEY_ID = "download.id";
	private static final String KEY_PATH = "download.path";

	/**
	 * These are the values getState returns; STATE_DOWNLOADING takes precedence over a file that
	 * is already present.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_DOWNLOADED = 2;

	private static DownloadUtil instance;

	private DownloadUtil() {
	}

	public static synchronized DownloadUtil getInstance() {
		if (instance == null) {
			instance = new DownloadUtil();
		}
		return instance;
	}

	/**
	 * Starts downloading url into the app's external download folder, replacing an earlier file of
	 * the same name. code (the upgrade code, 0 when unknown) is not needed for that.
	 */
	public void startDownload(Context context, String url, int code) {
		try {
			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			Uri uri = Uri.parse(url);
			// The last URL segment names both the notification and the file, so a URL ending in
			// "/app.apk" saves as "app.apk". A URL with no path segment falls back to
			// "update.apk".
			String name = uri.getLastPathSegment();
			if (TextUtils.isEmpty(name)) {
				name = "update.apk";
			}
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setTitle(name);
			request.setMimeType("application/vnd.android.package-archive");
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			String path = null;
			// getExternalFilesDir returns null when external storage is unavailable. In that case
			// no destination is set, DownloadManager picks its own location, and the stored path
			// becomes null, so getState can report only downloading or none.
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (dir != null) {
				File file = new File(dir, name);
				// Removing the old file first means the saved path points at the new download once
				// it finishes.
				if (file.exists()) {
					file.delete();
				}
				path = file.getAbsolutePath();
				request.setDestinationUri(Uri.fromFile(file));
			}
			long id = dm.enqueue(request);
			// commit writes synchronously, so a getState call right after already sees the new id.
			// An earlier download's id is overwritten, not cancelled.
			getPreferences(context).edit().putLong(KEY_ID, id).putString(KEY_PATH, path).commit();
			Toast.makeText(context, "正在后台下载" + name, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e(THIS_FILE, "startDownload error:" + e.toString());
			Toast.makeText(context, "下载失败, 请稍后再试", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 1 while the last download is pending, running or paused (its file may exist already), else
	 * 2 when the saved file exists, otherwise 0.
	 */
	public int getState(Context context) {
		long id = getDownloadId(context);
		if (id != -1) {
			Cursor c = null;
			try {
				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				c = dm.query(new DownloadManager.Query().setFilterById(id));
				// An id DownloadManager no longer knows gives an empty cursor and falls through to
				// the file check; finished and failed downloads do the same.
				if (c != null && c.moveToFirst()) {
					int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
					if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
							|| status == DownloadManager.STATUS_PAUSED) {
						return STATE_DOWNLOADING;
					}
				}
			} catch (Exception e) {
				Log.e(THIS_FILE, "getState error:" + e.toString());
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		String path = getSavePath(context);
		// For example, a finished download whose file is still in place gives 2; once the user
		// deletes the file it gives 0.
		return path != null && new File(path).exists() ? STATE_DOWNLOADED : STATE_NONE;
	}

	/** The DownloadManager id of the last download, or -1. */
	public long getDownloadId(Context context) {
		return getPreferences(context).getLong(KEY_ID, -1);
	}

	/** The absolute path of the last download's file, or null. */
	public String getSavePath(Context context) {
		return getPreferences(context).getString(KEY_PATH, null);
	}

	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
