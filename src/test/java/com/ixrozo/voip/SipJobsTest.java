/*
 * Tests direct SIP calling end to end under Robolectric. A login stores the SIP account that
 * account() reads back, and the keypad switches it on and off. Calls go to the SipStubService that
 * Host.bindSip binds before each test. call() dials from KeypadActivity and builds the
 * IncallActivity the service asked for. Tests then advance looper time with Host.idleFor to step
 * the call through its states and check headers, DTMF, media settings and notifications. UserData,
 * UserAgent and SipStubService's recorded call data are shared state, so setUp rebinds the service
 * and clears the balance for each test.
 */
package com.ixrozo.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrozo.R;
import com.ixrozo.activity.IncallActivity;
import com.ixrozo.activity.KeypadActivity;
import com.ixrozo.activity.LoginActivity;
import com.ixrozo.data.UserData;
import com.ixrozo.host.Host;
import com.ixrozo.stub.ContactsStubProvider;
import com.ixrozo.stub.SipStubService;
import com.ixrozo.stub.server.BackendServer;
import com.ixrozo.utils.ContactUtil;
import com.ixrozo.voip.api.ISipService;
import com.ixrozo.voip.api.SipConfigManager;
import com.ixrozo.voip.api.SipProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Direct (SIP) calls: account at login, keypad switch, the call, the in-call screen, the demo screen. */
@RunWith(RobolectricTestRunner.class)
public class SipJobsTest {
	/**
	 * CALLEE is dialled in most tests and is expected back with a leading 0 in both the intent and
	 * the call headers.
	 */
	private static final String PHONE = "13800138000", PWD = "sip123", CALLEE = "13901612345";
	/**
	 * Labels expected in tv_callstate, in the order a call reaches them.
	 */
	private static final String CALLING = "正在呼叫…", EARLY = "对方振铃中…", CONFIRMED = "通话中";

	private BackendServer server;
	private Application app;
	/**
	 * The bound service; tests cast its binder to ISipService to read the current call.
	 */
	private SipStubService sip;

	@Before
	public void setUp() throws Exception {
		server = Host.up();
		app = Host.app();
		UserData.getInstance().balance = null;
		// UserAgent already holds the service before any test body dials.
		sip = Host.bindSip();
	}

	private SharedPreferences userPrefs(String kcid) {
		// Per-account preference file, the default name plus "." and kcid; it holds call.sip and
		// call.display.
		return app.getSharedPreferences(Host.DEFAULTS + "." + kcid, Context.MODE_PRIVATE);
	}

	/** The stored SIP account: {username, data, reg_uri, display_name, acc_id, active}, or null. */
	private String[] account() {
		try (Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] { "username", "data",
				"reg_uri", "display_name", "acc_id", "active" }, null, null, null)) {
			if (!c.moveToFirst()) {
				return null;
			}
			String[] a = new String[6];
			// Columns come back in projection order, so index 0 is username and index 5 is active.
			for (int i = 0; i < 6; i++) {
				a[i] = c.getString(i);
			}
			return a;
		}
	}

	/** Logged in with direct calls chosen; the SIP account is written as a login leaves it. */
	private String sipUser(boolean active) {
		String kcid = Host.loggedIn(server, PHONE, PWD);
		userPrefs(kcid).edit().putBoolean("call.sip", true).commit();
		UserAgent ua = UserAgent.getInstance();
		// Profile with kcid and password on the app's configured service_sip server, then the
		// display name, then the active state.
		ua.updateSipProfile(kcid, PWD, app.getString(R.string.service_sip));
		ua.updateDisplay(PHONE);
		ua.setSipActive(active);
		// Lets work that these updates queued on the main looper run before the test dials.
		Host.idle();
		return kcid;
	}

	/** Calls CALLEE from the keypad and opens the in-call screen the SIP service asked for. */
	private ActivityController<IncallActivity> call() {
		KeypadActivity keypad = Host.launch(KeypadActivity.class, null);
		// Earlier starts are cleared, so the next start read is the in-call screen from this dial.
		shadowOf(app).clearNextStartedActivities();
		keypad.callPhone(CALLEE);
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertNotNull("in-call screen shown", shown);
		assertEquals(IncallActivity.class.getName(), shown.getComponent().getClassName());
		// The dialled number gains a leading 0: 13901612345 becomes 013901612345.
		assertEquals("0" + CALLEE, shown.getStringExtra("phone"));
		// The controller is returned, not just the activity, so tests can pause and resume the
		// screen.
		return Robolectric.buildActivity(IncallActivity.class, shown).setup();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void loginWritesAccountAndKeypadSwitchesIt() throws Exception {
		// Only the server account exists here; the login screen itself must write the SIP account.
		String kcid = server.createAccount(PHONE, PWD);
		LoginActivity login = Host.launch(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.user_login_name)).setText(PHONE);
		((EditText) login.findViewById(R.id.user_login_pwd)).setText(PWD);
		login.findViewById(R.id.user_login).performClick();
		// Login answers over the network, so the provider is polled until the account row appears.
		Host.waitUntil(() -> account() != null);
		String[] a = account();
		assertEquals(kcid, a[0]);
		assertEquals(PWD, a[1]);
		assertEquals("sip:127.0.0.1:5060", a[2]);
		assertEquals(PHONE, a[3]);
		assertEquals("\"" + PHONE + "\"<sip:" + kcid + "@127.0.0.1:5060>", a[4]);
		assertEquals("0", a[5]); // call.sip is off
		assertFalse(UserAgent.getInstance().isSipActive());
		// Codecs were given their priorities when the service was bound: G.729 first.
		SharedPreferences codecs = SipConfigManager.getPreferences(app);
		// Priorities are stored as strings, hence the string comparisons.
		assertEquals("100", codecs.getString("codec_g729_8000_1_nb", null));
		assertEquals("1", codecs.getString("codec_pcmu_8000_1_wb", null));

		KeypadActivity keypad = Host.launch(KeypadActivity.class, null);
		View callway = keypad.findViewById(R.id.rlyt_callway);
		assertEquals(View.VISIBLE, keypad.findViewById(R.id.iv_callway).getVisibility());
		assertFalse(callway.isSelected());
		// Each click toggles the selection, the per-account call.sip flag and UserAgent's active
		// state together; all three are checked after every click.
		callway.performClick();
		assertTrue(callway.isSelected());
		assertTrue(userPrefs(kcid).getBoolean("call.sip", false));
		assertTrue(UserAgent.getInstance().isSipActive());
		callway.performClick();
		assertFalse(userPrefs(kcid).getBoolean("call.sip", true));
		assertFalse(UserAgent.getInstance().isSipActive());
		// Switching back off is expected to end with the callback-mode toast.
		assertEquals("已为回拨方式（音质更好，使用流量极少）", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void directCallFromKeypad() {
		sipUser(true);
		ActivityController<IncallActivity> c = call();
		IncallActivity in = c.get();
		// lastCallHeaders keeps the headers of the latest call sent to the service.
		Bundle headers = SipStubService.lastCallHeaders();
		assertEquals(PHONE, headers.getString("X-CALL-FROM"));
		assertEquals("0" + CALLEE, headers.getString("X-CALL-NUM"));
		assertEquals(CALLING, text(in, R.id.tv_callstate));
		// Looper time drives the call: ringing is expected by 500 ms after dialling and confirmed
		// by 1500 ms, with the timer hidden while ringing.
		Host.idleFor(500);
		assertEquals(EARLY, text(in, R.id.tv_callstate));
		assertEquals(View.GONE, in.findViewById(R.id.tv_call_time).getVisibility());
		Host.idleFor(1000);
		assertEquals(CONFIRMED, text(in, R.id.tv_callstate));
		// the timer runs from CONFIRMED
		assertEquals(View.VISIBLE, in.findViewById(R.id.tv_call_time).getVisibility());
		// 00:00 because no looper time has passed since the call was confirmed.
		assertEquals("00:00", text(in, R.id.tv_call_time));
	}

	@Test
	public void ownNumberRefusedLowBalanceWarnedHiddenCallerSendsNoHeaders() throws Exception {
		String kcid = sipUser(true);
		KeypadActivity keypad = Host.launch(KeypadActivity.class, null);
		shadowOf(app).clearNextStartedActivities();
		// Dialling one's own number is refused before any screen starts.
		keypad.callPhone(PHONE);
		assertEquals("不能呼叫本机号码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		// A balance of 0.50 is expected to warn but still start the call, and call.display set to
		// false is expected to send no custom headers.
		UserData.getInstance().balance = "0.50元";
		userPrefs(kcid).edit().putBoolean("call.display", false).commit();
		keypad.callPhone(CALLEE);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("不足1元"));
		assertNotNull(shadowOf(app).getNextStartedActivity());
		Host.idle();
		// Reading the call straight from the service's binder confirms that the call reached the
		// service despite the warning.
		assertNotNull(((ISipService) sip.onBind(null)).getCurrentCall());
		assertNull(SipStubService.lastCallHeaders());
	}

	@Test
	public void inCallScreen() throws Exception {
		ContactsStubProvider.addContact(app, "张三", "zhangsan", CALLEE);
		// The contact is added and the contact cache loaded before dialling, so the in-call screen
		// can show the name.
		ContactUtil.getInstance().initContacts(app, null, true);
		sipUser(true);
		ActivityController<IncallActivity> c = call();
		IncallActivity in = c.get();
		assertEquals("张三", text(in, R.id.txt_call_name));
		assertEquals("上海", text(in, R.id.txt_Location_Info));
		// 1500 ms brings the call to CONFIRMED before the speaker and mute buttons are used.
		Host.idleFor(1500);
		// speaker and mute follow the media state the service reports
		View speaker = in.findViewById(R.id.bt_speaker), mute = in.findViewById(R.id.bt_mute);
		speaker.performClick();
		Host.idle();
		assertTrue(speaker.isSelected());
		speaker.performClick();
		// The second speaker click and the mute click both run before one idle, so the checks see
		// both reports applied together.
		mute.performClick();
		Host.idle();
		assertFalse(speaker.isSelected());
		assertTrue(mute.isSelected());
		// DTMF pad
		in.findViewById(R.id.bt_dtmf_pad).performClick();
		assertEquals(View.VISIBLE, in.findViewById(R.id.llyt_dtmf).getVisibility());
		// dtmf_s and dtmf_p send * and #; the box and the service must both read 10*#.
		for (int id : new int[] { R.id.dtmf_1, R.id.dtmf_0, R.id.dtmf_s, R.id.dtmf_p }) {
			in.findViewById(id).performClick();
		}
		assertEquals("10*#", text(in, R.id.tv_dtmf_box));
		assertEquals("10*#", SipStubService.lastDtmf());
		// media levels, saved
		in.findViewById(R.id.iv_control).performClick();
		// Builds CallMediaControl from the intent that iv_control started.
		CallMediaControl media = (CallMediaControl) Host.next(in);
		((SeekBar) media.findViewById(R.id.speaker_level)).setProgress(75);
		((CheckBox) media.findViewById(R.id.echo_cancellation)).setChecked(false);
		media.findViewById(R.id.save_bt).performClick();
		assertTrue(media.isFinishing());
		// Speaker progress 75 is expected to be stored as a level of 1.5.
		assertEquals(1.5f, SipConfigManager.getPreferenceFloatValue(app, SipConfigManager.SND_SPEAKER_LEVEL, 0), 0);
		assertFalse(SipConfigManager.getPreferenceBooleanValue(app, SipConfigManager.ECHO_CANCELLATION, true));
		// in the background: the ongoing-call notification, with the running time
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Pausing is expected to post the notification and resuming to remove it, under the
		// IncallActivity.NOTIFY_COME_BACK id.
		c.pause();
		assertNotNull(shadowOf(nm).getNotification(IncallActivity.NOTIFY_COME_BACK));
		c.resume();
		assertNull(shadowOf(nm).getNotification(IncallActivity.NOTIFY_COME_BACK));
		// back asks; cancel keeps the call, then hang up
		in.onBackPressed();
		assertFalse(in.isFinishing());
		in.findViewById(R.id.iv_back).performClick();
		// iv_back opens a confirmation dialog; its cancel button must leave the call and the
		// screen running.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		Host.idle();
		assertFalse(in.isFinishing());
		in.findViewById(R.id.bt_handup).performClick();
		Host.idle();
		// Hanging up shows the ended label and finishes the screen; two seconds later the SIP
		// account is expected to be inactive again.
		assertEquals("通话已结束", text(in, R.id.tv_callstate));
		assertTrue(in.isFinishing());
		Host.idleFor(2000);
		assertFalse(UserAgent.getInstance().isSipActive());
	}

	@Test
	public void otherSideHangsUp() {
		sipUser(true);
		ActivityController<IncallActivity> c = call();
		Host.idleFor(1500);
		c.pause();
		// The service ends the call from its side while the screen is paused; the screen must
		// finish and its notification must be gone.
		SipStubService.remoteHangup();
		Host.idle();
		assertTrue(c.get().isFinishing());
		assertNull(shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(IncallActivity.NOTIFY_COME_BACK));
	}

	@Test
	public void inactiveAccountIsActivatedThenCalled() {
		sipUser(false);
		assertFalse(UserAgent.getInstance().isSipActive());
		IncallActivity in = call().get();
		assertTrue(UserAgent.getInstance().isSipActive());
		Host.idleFor(900);
		// The inactive account is activated first and the call is placed about 1000 ms after
		// dialling, so the label is still empty at 900 ms and shows CALLING at 1000 ms.
		assertEquals("", text(in, R.id.tv_callstate));
		Host.idleFor(100);
		assertEquals(CALLING, text(in, R.id.tv_callstate));
		Host.idleFor(1500);
		assertEquals(CONFIRMED, text(in, R.id.tv_callstate));
	}

	@Test
	public void callDemoShowsStateAndHangsUp() {
		sipUser(true);
		call();
		Host.idleFor(500);
		// Launched while the call is ringing, the demo screen must take the current state from the
		// service.
		CallDemoActivity demo = Host.launch(CallDemoActivity.class, null);
		Host.idle();
		assertEquals(EARLY, text(demo, R.id.tv_callstate));
		demo.findViewById(R.id.bt_handup).performClick();
		Host.idle();
		assertTrue(demo.isFinishing());
	}
}
