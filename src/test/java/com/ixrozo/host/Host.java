/*
 * Sets up and drives the app inside Robolectric for the tests. up resets the backend and rebuilds
 * the device services, loggedIn writes a signed-in account, and launch, next, idle and waitUntil
 * run activities and the main looper. Call up first in each test, then loggedIn or bindSip, then
 * the screen helpers. texts and dialog read what a window or the latest message dialog shows.
 * Every method is static and acts on the single Robolectric application.
 */
package com.ixrozo.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.ixrozo.data.UserData;
import com.ixrozo.helper.MessageHelper;
import com.ixrozo.stub.CallLogStubProvider;
import com.ixrozo.stub.ContactsStubProvider;
import com.ixrozo.stub.SipStubService;
import com.ixrozo.stub.server.BackendServer;
import com.ixrozo.voip.UserAgent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host side of the app under Robolectric, for the tests and the start: brings up the backend
 * stand-in, the device's contacts and call-log providers and its SMS service, gives the device a
 * SIM, and drives screens the way Android would (start, wait, follow the next started activity).
 */
public final class Host {
	/**
	 * Subscriber id given to the telephony shadow and also stored by loggedIn, so the SIM the app
	 * sees matches the saved login.
	 */
	public static final String IMSI = "460001234567890";
	/**
	 * Default shared-preferences name; SipJobsTest appends "." and the kcid for an account's own
	 * file.
	 */
	public static final String DEFAULTS = "cn.wjt.preferences.default";

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A fresh device: backend state cleared, the message store opened afresh (its singleton outlives
	 * a test and would keep an earlier test's database and dialog queue), contacts and call-log
	 * providers, SMS service, SIM present.
	 */
	public static BackendServer up() {
		BackendServer server = BackendServer.startDefault();
		server.reset();
		try {
			// Nulling the private static instance field makes the getInstance below build a new
			// store. If the field is renamed, the ReflectiveOperationException fails the test at
			// once.
			Field f = MessageHelper.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		MessageHelper.getInstance().init(app());
		// Registers the contacts and call-log providers under the authorities the platform uses,
		// so the app's queries reach them.
		Robolectric.setupContentProvider(ContactsStubProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(CallLogStubProvider.class, "call_log");
		// Granted up front so the app's permission checks pass for the phone, contacts and
		// call-log reads.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_CONTACTS,
				Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS);
		shadowOf(app().getSystemService(TelephonyManager.class)).setSubscriberId(IMSI);
		// the device's SMS service, which Robolectric lacks: SmsManager.divideMessage asks it for the
		// SMS subscription (int methods answer 1, boolean ones false); sending is Robolectric's shadow
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] { ISms.class }, (p, m, args) -> m.getReturnType() == boolean.class ? false
						: m.getReturnType() == int.class ? 1 : new Binder()));
		return server;
	}

	/**
	 * Binds the stand-in SIP service the way the device would serve it, then lets UserAgent bind
	 * again and waits until it holds that service.
	 */
	public static SipStubService bindSip() throws Exception {
		SipStubService sip = Robolectric.buildService(SipStubService.class).create().get();
		IBinder binder = sip.onBind(null);
		// Registers the binder for the service's component, so the app's bindService gets this
		// same binder back.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SipStubService.class), binder);
		UserAgent.getInstance().startSipServer();
		Field f = UserAgent.class.getDeclaredField("service");
		f.setAccessible(true);
		// Polling is needed because the connection completes through the main looper, which
		// waitUntil runs. Identity with the registered binder proves the callback ran.
		waitUntil(() -> {
			try {
				return f.get(UserAgent.getInstance()) == binder;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		return sip;
	}

	/** Stores a logged-in account the way a login leaves it (prefs, SIM, user data). */
	public static String loggedIn(BackendServer server, String phone, String password) {
		// The server account is created first, so the kcid stored below names a real account.
		String kcid = server.createAccount(phone, password);
		// commit writes synchronously, so the preferences exist before any screen reads them.
		app().getSharedPreferences(DEFAULTS, Context.MODE_PRIVATE).edit().putString("username", kcid)
				.putString("password", password).putString("phone", phone).putString("imsi", IMSI)
				.putBoolean("first_login", false).commit();
		UserData user = UserData.getInstance();
		user.isLogin = true;
		user.kcid = kcid;
		user.password = password;
		user.phone = phone;
		// NetTools is handed the same kcid and password directly, as well as through the stored
		// preferences.
		com.ixrozo.core.NetTools.getInstance().setAccount(kcid, password);
		return kcid;
	}

	/** The manifest's launcher activity, run the way Android starts the app. */
	public static Activity launcher() throws ClassNotFoundException {
		// If the manifest declares no launcher, the intent is null and build throws a
		// NullPointerException.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return build(launch);
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// A null intent means a plain explicit start of cls.
		if (intent == null) {
			intent = new Intent(app(), cls);
		}
		// setup runs the lifecycle through resume and makes the window visible, so the returned
		// activity is already shown.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Builds the activity that from started last, as Android would run it. */
	public static Activity next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			// Some starts are recorded on the application rather than on the activity, so the
			// application queue is the fallback.
			intent = shadowOf(app()).getNextStartedActivity();
		}
		if (intent == null) {
			throw new AssertionError("no activity was started from " + from.getClass().getSimpleName());
		}
		return build(intent);
	}

	private static Activity build(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static void idle() {
		// Runs only the tasks already due on the main looper; delayed posts wait for idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long millis) {
		// Advances the looper clock by millis, running every delayed task that falls due within
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds (background requests finish meanwhile). */
	public static void waitUntil(BooleanSupplier condition) {
		// Fifteen seconds of real time, not looper time. Background requests run on the wall
		// clock, so each pass idles, checks, then sleeps 20 ms to let them progress.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts of the visible text views of a window, one a line. */
	public static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	public static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	public static String texts(Dialog dialog) {
		return texts(dialog.getWindow().getDecorView());
	}

	/** The message dialog on top once the request behind it has answered (waits for it). */
	public static Dialog dialog() {
		waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// ProgressDialog is skipped so a pending request's spinner is not taken for its
			// answer. A dismissed dialog also fails the check, which makes each call wait for a
			// fresh one.
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return ShadowDialog.getLatestDialog();
	}

	private static void collect(View v, StringBuilder sb) {
		// An invisible or gone view hides its whole subtree, so its children are skipped too.
		// Empty texts add no line, giving results such as "提示\n...\n知道了\n".
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append(t).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** Draws a window to a PNG file (needs native graphics on the test class). */
	public static void draw(View root, File file) throws Exception {
		// Measured at exactly 640 by 940 pixels, which is 320 by 470 doubled.
		root.measure(View.MeasureSpec.makeMeasureSpec(320 * 2, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(470 * 2, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The mkdirs result is ignored; a directory that cannot be created shows up as
		// FileNotFoundException from the stream.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
