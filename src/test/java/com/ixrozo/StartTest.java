/*
 * Robolectric tests of the start path. Each test brings up the test backend through Host, and most
 * set saved preferences and the UserData singleton to match a given earlier state; then the
 * launcher runs and the test checks which screen follows. The last test calls NetTools directly
 * against the same server to check signed requests and a refused password.
 */
package com.ixrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixrozo.activity.GuidesActivity;
import com.ixrozo.activity.KeypadActivity;
import com.ixrozo.activity.LoginActivity;
import com.ixrozo.activity.MainTabActivity;
import com.ixrozo.activity.SplashActivity;
import com.ixrozo.core.NetTools;
import com.ixrozo.data.UserData;
import com.ixrozo.host.Host;
import com.ixrozo.stub.server.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 2: the start (splash → guides, main tabs or login) and NetTools' envelope against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private static final String PHONE = "13800138000", PWD = "abc123";

	/** The launcher activity, the splash delay, and the screen it leads to. */
	private static Activity afterSplash() throws Exception {
		// Host.launcher starts the manifest's launcher activity; after one simulated second the
		// splash must already be finishing, and Host.next returns the activity it started.
		Activity splash = Host.launcher();
		assertEquals(SplashActivity.class, splash.getClass());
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
		// commit writes synchronously, so the values are stored before the splash reads them;
		// first_login false matches the state a fresh install leaves after its first start.
		prefs().edit().putString("username", kcid).putString("password", PWD).putString("phone", PHONE)
				.putString("imsi", imsi).putBoolean("first_login", false).commit();
		UserData u = UserData.getInstance();
		// UserData is a process-wide singleton, so its login state and cached credentials are
		// cleared to make the splash do the login itself.
		u.isLogin = false;
		u.kcid = u.password = u.balance = null;
		return kcid;
	}

	@Test
	public void freshInstallShowsGuides() throws Exception {
		Host.up();
		assertTrue(afterSplash() instanceof GuidesActivity);
		// A fresh install leaves the SIM's IMSI recorded and first_login cleared.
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
		// The balance is filled in by a background request, which is why the wait comes before
		// this comparison with the server's value.
		assertEquals(server.getAccount(kcid).basicbalance(), UserData.getInstance().balance);
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof KeypadActivity);
	}

	@Test
	public void otherSimAsksForLogin() throws Exception {
		BackendServer server = Host.up();
		stored(server, "460009999999999");
		// A stored IMSI that differs from the SIM's sends the user to login, and the current IMSI
		// replaces it.
		assertTrue(afterSplash() instanceof LoginActivity);
		assertEquals(Host.IMSI, prefs().getString("imsi", null));
		assertTrue(!UserData.getInstance().isLogin);
	}

	/** NetTools' envelope: the stand-in accepts its sign and md5 pwd, and refuses a wrong password. */
	@Test
	public void netToolsSignsRequestsAndAWrongPasswordIsRefused() throws Exception {
		BackendServer server = Host.up();
		String kcid = server.createAccount(PHONE, PWD);
		NetTools nt = new NetTools();
		nt.setAccount(kcid, PWD);
		assertTrue(nt.requestAction("search_account").has("basicbalance"));
		assertTrue(nt.lastResultSuccess);
		nt.setAccount(kcid, "wrong1");
		nt.requestAction("search_account");
		// With the wrong password the server answers with code -1 instead of account data.
		assertEquals("-1", nt.lastResultCode);
	}
}
