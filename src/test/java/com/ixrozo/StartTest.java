package com.ixrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TabHost;

import com.ixrozo.activity.ContactsActivity;
import com.ixrozo.activity.EarnActivity;
import com.ixrozo.activity.GuidesActivity;
import com.ixrozo.activity.KeypadActivity;
import com.ixrozo.activity.LoginActivity;
import com.ixrozo.activity.MainTabActivity;
import com.ixrozo.activity.RechargeActivity;
import com.ixrozo.activity.SplashActivity;
import com.ixrozo.activity.UserCenterActivity;
import com.ixrozo.core.NetTools;
import com.ixrozo.data.UserData;
import com.ixrozo.host.Host;
import com.ixrozo.stub.server.BackendServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Issue 2: the start (splash → guides, main tabs or login) and NetTools' envelope against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private static final String PHONE = "13800138000", PWD = "abc123";

	/** The launcher activity, the splash delay, and the screen it leads to. */
	private static Activity afterSplash() throws Exception {
		Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		Host.idleFor(1000);
		assertTrue(splash.isFinishing());
		return Host.next(splash);
	}

	private static SharedPreferences prefs() {
		return Host.app().getSharedPreferences(Host.DEFAULTS, 0);
	}

	/** An account stored by an earlier login on the SIM imsi; the process starts logged out. */
	private static String stored(BackendServer server, String imsi) {
		String kcid = server.createAccount(PHONE, PWD);
		prefs().edit().putString("username", kcid).putString("password", PWD).putString("phone", PHONE)
				.putString("imsi", imsi).putBoolean("first_login", false).commit();
		UserData u = UserData.getInstance();
		u.isLogin = false;
		u.kcid = u.password = u.balance = null;
		return kcid;
	}

	@Test
	public void freshInstallShowsGuides() throws Exception {
		Host.up();
		assertTrue(afterSplash() instanceof GuidesActivity);
		assertEquals(Host.IMSI, prefs().getString("imsi", null));
		assertTrue(!prefs().getBoolean("first_login", true));
	}

	@Test
	public void sameSimLogsInToFiveTabs() throws Exception {
		BackendServer server = Host.up();
		Host.bindSip();
		String kcid = stored(server, Host.IMSI);
		MainTabActivity main = (MainTabActivity) afterSplash();
		assertTrue(UserData.getInstance().isLogin);
		assertEquals(kcid, UserData.getInstance().kcid);
		// the balance query went through with the stored account (the stand-in checks sign and pwd)
		Host.waitUntil(() -> UserData.getInstance().balance != null);
		assertEquals(server.getAccount(kcid).basicbalance(), UserData.getInstance().balance);

		TabHost host = main.getTabHost();
		assertEquals(5, host.getTabWidget().getTabCount());
		int[] buttons = { R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button1 };
		Class<?>[] screens = { ContactsActivity.class, RechargeActivity.class, EarnActivity.class,
				UserCenterActivity.class, KeypadActivity.class };
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof KeypadActivity);
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Host.idle();
			Activity tab = main.getLocalActivityManager().getCurrentActivity();
			assertEquals(screens[i], tab.getClass());
			assertEquals(tab.getWindow().getDecorView(), host.getCurrentView());
		}
	}

	@Test
	public void otherSimAsksForLogin() throws Exception {
		BackendServer server = Host.up();
		stored(server, "460009999999999");
		assertTrue(afterSplash() instanceof LoginActivity);
		assertEquals(Host.IMSI, prefs().getString("imsi", null));
		assertTrue(!UserData.getInstance().isLogin);
	}

	@Test
	public void requestCarriesSignAndMd5PasswordAndWrongSignIsRefused() throws Exception {
		BackendServer server = Host.up();
		String kcid = server.createAccount(PHONE, PWD);
		String other = server.createAccount("13900139000", PWD);
		// catch the request the real NetTools builds, then let the stand-in judge it and its tamperings
		final String[] query = new String[1];
		HttpServer catcher = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		catcher.createContext("/", ex -> {
			query[0] = ex.getRequestURI().getRawQuery();
			byte[] b = "{\"result\":\"0\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		catcher.start();
		Field hostField = NetTools.class.getDeclaredField("HOST");
		hostField.setAccessible(true);
		Object host = hostField.get(null);
		try {
			hostField.set(null, "http://127.0.0.1:" + catcher.getAddress().getPort() + "/mobile/");
			NetTools nt = new NetTools();
			nt.setAccount(kcid, PWD);
			nt.requestAction("search_account");
			assertTrue(nt.lastResultSuccess);
		} finally {
			hostField.set(null, host);
			catcher.stop(0);
		}
		String q = "&" + query[0] + "&";
		assertTrue(q, q.contains("&sign=" + BackendServer.sign(kcid) + "&"));
		assertTrue(q, q.contains("&pwd=" + BackendServer.md5(PWD) + "&"));
		assertTrue(q, q.contains("&uid=" + kcid + "&") && q.contains("&kcid=" + kcid + "&"));
		assertEquals("0", ask(server, q).getString("result"));
		String forged = q.replace("=" + kcid + "&", "=" + other + "&");
		assertNotEquals(q, forged);
		JSONObject refused = ask(server, forged);
		assertEquals("-2", refused.getString("result"));
		assertTrue(refused.isNull("basicbalance"));
	}

	private static JSONObject ask(BackendServer server, String q) throws Exception {
		byte[] b = NetTools.httpGetter(server.baseUrl() + "mobile/search_account?" + q.substring(1, q.length() - 1));
		return new JSONObject(new String(b, StandardCharsets.UTF_8));
	}
}
