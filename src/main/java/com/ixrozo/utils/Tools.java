/*
 * Static helpers shared by the screens. They cover server reply text, network and SIM queries,
 * version checks with the update dialog, and intents to the browser, dialer, contacts and package
 * installer. They also handle bitmap and text styling, keyboard control and date formatting. The
 * update path runs checkNewVersion, then DownloadUtil.startDownload, then openFile using the same
 * stored download id.
 */
package com.ixrozo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.activity.WjtApplication;
import com.ixrozo.objects.ContactData;
import com.ixrozo.objects.PhoneData;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers. Methods without a Context parameter use WjtApplication.appContext.
 */
public class Tools {

	private static final String THIS_FILE = "Tools";
	private static final String APK_MIME = "application/vnd.android.package-archive";

	/**
	 * The server's "msg", else its "reason"; a fixed network-failure text for a null response.
	 */
	public static String getJsonReason(JSONObject json) {
		// isNull is true for both an absent key and a JSON null, so "msg": null falls through to
		// "reason". With neither key the result is "". For example, {"reason":"timeout"} gives
		// "timeout".
		if (json == null) {
			return "网络连接失败，请检查网络";
		}
		if (!json.isNull("msg")) {
			return json.optString("msg");
		}
		return json.optString("reason", "");
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) WjtApplication.appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when no network is active, which counts as unavailable.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isMobileNumber(String phone) {
		return PlaceUtil.isMobileNumber(phone);
	}

	/** The SIM's own number, or null when unknown. */
	public static String getDevicePhone(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Reading the number without the phone-state permission throws SecurityException; it
			// is caught here and gives null, the same as an empty result.
			String phone = ContactUtil.filterNumber(tm.getLine1Number());
			if (!TextUtils.isEmpty(phone)) {
				return phone;
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "getDevicePhone error:" + e.toString());
		}
		return null;
	}

	/** The SIM's subscriber id, or null when unknown. */
	public static String getIMSI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Follows the same pattern as getDevicePhone: an empty id, a missing permission or any
			// other exception gives null.
			String imsi = tm.getSubscriberId();
			if (!TextUtils.isEmpty(imsi)) {
				return imsi;
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "getIMSI error:" + e.toString());
		}
		return null;
	}

	/**
	 * Flag 0 asks for no extra package data. The lookup failure escapes as a plain Exception, so
	 * callers catch broadly.
	 */
	private static PackageInfo getPackageInfo(Context context) throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	/**
	 * Falls back to "", so callers can concatenate without a null check.
	 */
	public static String getVersionName(Context context) {
		try {
			String name = getPackageInfo(context).versionName;
			return name != null ? name : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns 0 on failure, which makes any positive upgradeCode in checkNewVersion look newer.
	 */
	public static int getVersionCode(Context context) {
		try {
			return getPackageInfo(context).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Offers the update when upgradeCode is above the installed version code, otherwise says the
	 * app is up to date. A forced update (must) can be neither cancelled nor postponed. The fifth
	 * argument is not used.
	 */
	public static void checkNewVersion(String version, final int upgradeCode, final String downUrl,
			String description, boolean unused, final Context context, boolean must) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("更新提示");
		// For example, an installed code of 12 with upgradeCode 13 offers the update; 12 or lower
		// shows the up-to-date message with the installed version name.
		if (upgradeCode > getVersionCode(context)) {
			String message = "发现新版本 " + version;
			if (!TextUtils.isEmpty(description)) {
				message += "\n\n" + description;
			}
			builder.setMessage(message);
			builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DownloadUtil.getInstance().startDownload(context, downUrl, upgradeCode);
				}
			});
			// With must, the only button is "立即更新" and back is blocked, though tapping that button
			// still closes the dialog after starting the download.
			if (!must) {
				builder.setNegativeButton("以后再说", null);
			}
			builder.setCancelable(!must);
		} else {
			builder.setMessage("已是最新版本 " + getVersionName(context));
			builder.setPositiveButton("确定", null);
		}
		builder.show();
	}

	/** Opens url in an external browser. */
	public static void browseWeb(Context context, String url) {
		try {
			// With no browser installed, startActivity throws ActivityNotFoundException, which is
			// only logged.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			Log.e(THIS_FILE, "browseWeb error:" + e.toString());
		}
	}

	/** Opens the dialer with the customer-service number. */
	public static void callServer(Context context) {
		try {
			// ACTION_DIAL only fills in the dialer and needs no call permission; the user places
			// the call.
			context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ context.getString(R.string.service_phone))));
		} catch (Exception e) {
			Log.e(THIS_FILE, "callServer error:" + e.toString());
		}
	}

	public static void underlineTextView(TextView tv) {
		// OR-ing keeps the existing paint flags, such as anti-aliasing.
		tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	/** The screen width in pixels times f. */
	public static int getWindowsWidth(double f) {
		// For example, 1080 pixels times 0.8 gives 864; the cast truncates toward zero.
		return (int) (WjtApplication.appContext.getResources().getDisplayMetrics().widthPixels * f);
	}

	/** The largest centred circle of the bitmap, outside it transparent. */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// For example, a 200×100 bitmap gives a 100×100 output; the source is drawn at (-50, 0),
		// so its middle square is kept.
		int size = Math.min(width, height);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// The circle must be drawn first: SRC_IN then keeps bitmap pixels only where the circle
		// already is, leaving the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, (size - width) / 2f, (size - height) / 2f, paint);
		return output;
	}

	/** Sends the app to the background (shows the home screen) without finishing anything. */
	public static void hideApp(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// The app's task stays as it was, so returning to the app resumes the same activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	/**
	 * Today "HH:mm", yesterday "昨天", this year "MM-dd", otherwise "yyyy-MM-dd"; withTime adds
	 * " HH:mm" to the dates.
	 */
	public static CharSequence prettyDateFormat(long millis, boolean withTime) {
		Calendar day = Calendar.getInstance();
		// Truncating now to midnight marks the start of today. Anything at or after it, future
		// times included, shows only the clock time.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		int thisYear = day.get(Calendar.YEAR);
		Date date = new Date(millis);
		String time = Date2String(date, "HH:mm");
		if (millis >= day.getTimeInMillis()) {
			return time;
		}
		// One day back is the start of yesterday. For example, with withTime a time yesterday at
		// 21:05 gives "昨天 21:05", and an earlier day this year gives "MM-dd 21:05".
		day.add(Calendar.DAY_OF_YEAR, -1);
		String text;
		if (millis >= day.getTimeInMillis()) {
			text = "昨天";
		} else {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(millis);
			// The message's own year decides whether the year is shown. thisYear was read before
			// the roll-back, so it stays the current year even on the first day of a year.
			text = Date2String(date, c.get(Calendar.YEAR) == thisYear ? "MM-dd" : "yyyy-MM-dd");
		}
		return withTime ? text + " " + time : text;
	}

	/**
	 * The number as dialled: spaces, dashes, the 86/+86 and IP-call prefixes and any other
	 * non-digits removed; "" for null.
	 */
	public static String getCallPhone(String phone) {
		String number = ContactUtil.filterNumber(phone);
		// A null from filterNumber becomes "". After that only ASCII digits survive, so "*" and
		// "#" are dropped as well.
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	/** Opens the system editor for a contact. */
	public static void editContact(Context context, int contactId) {
		try {
			// contactId must be a Contacts._ID, not a raw contact or data row id.
			Intent intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, contactId));
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(THIS_FILE, "editContact error:" + e.toString());
		}
	}

	/** Opens the system new-contact screen, prefilled with the non-empty parts. */
	public static void addContact(Context context, String phone, String name) {
		try {
			Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
			// The RawContacts content type selects the contacts app's insert screen; empty parts
			// are left blank for the user.
			intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
			if (!TextUtils.isEmpty(phone)) {
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
			}
			if (!TextUtils.isEmpty(name)) {
				intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(THIS_FILE, "addContact error:" + e.toString());
		}
	}

	public static void hidekeypad(EditText editText) {
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard however it was shown; only the field's window token is needed.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/** Focuses the field and opens the soft keyboard once the window can take it. */
	public static void showkeypad(final EditText editText) {
		editText.requestFocus();
		// Right after requestFocus the window may not yet accept input, so the 300 ms delay lets
		// showSoftInput take effect. SHOW_IMPLICIT requests the keyboard without forcing it.
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 300);
	}

	/**
	 * Installs the downloaded APK (the caller passes DownloadUtil's save path) through the
	 * DownloadManager's content URI, or as a file URI when the download is no longer listed.
	 */
	public static void openFile(File file) {
		Context context = WjtApplication.appContext;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed because the application context is not an activity. The read grant
		// lets the installer open the content URI.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// getUriForDownloadedFile gives null when the stored id is -1 or the download did not
		// complete, which selects the file URI instead.
		Uri uri = dm.getUriForDownloadedFile(DownloadUtil.getInstance().getDownloadId(context));
		intent.setDataAndType(uri != null ? uri : Uri.fromFile(file), APK_MIME);
		context.startActivity(intent);
	}

	/**
	 * The customer-service entry shown first in the contacts: PY "DLKF" and alpha "★" (the same
	 * constant as ContactUtil.KEY_START) mark it for the contact screens.
	 */
	public static List<ContactData> getCustomContacts(Context context) {
		List<ContactData> list = new ArrayList<ContactData>();
		ContactData cd = new ContactData();
		cd.name = "电联客服";
		cd.pinyin = "DianLianKeFu";
		cd.PY = "DLKF";
		cd.alpha = "★";
		// No contact row backs this entry, so both ids and the phone's id are set to -1.
		cd._id = -1;
		cd.contact_id = -1;
		cd.add(new PhoneData(context.getString(R.string.service_phone),
				ContactsContract.CommonDataKinds.Phone.TYPE_WORK, -1));
		list.add(cd);
		return list;
	}

	public static String getCurDate() {
		// Formatted in the default locale and time zone.
		return Date2String(new Date(), "yyyy-MM-dd HH:mm:ss");
	}

	/** The parsed date, or null for null, empty or unparsable text. */
	public static Date dateParse(String text, String pattern) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		try {
			// A new format is made per call, so no formatter is shared between threads. Parsing is
			// lenient by default and stops where the pattern ends, so trailing text is ignored.
			return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	/** The formatted date; "" for a null date. */
	public static String Date2String(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		// Locale.getDefault keeps digits and month names in the device's locale.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/** text with [start,end) in color; toString() gives the plain text. */
	public static CharSequence colorTextView(String text, int start, int end, int color) {
		SpannableString span = new SpannableString(text);
		// start and end must lie within text with start ≤ end, or setSpan throws.
		// EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text inserted at either edge. For
		// example, ("余额 10 元", 3, 5, red) colours "10".
		span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}
}
