/*
 * A single Robolectric run that starts the app and leaves its result for inspection instead of
 * asserting: the screen's class and texts go to standard output and its image to a file. The Host
 * calls follow the order StartTest uses for a logged-in start: the backend first, then the SIP
 * side, and only then the launcher.
 */
package com.ixrozo;

import android.app.Activity;

import com.ixrozo.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README: mvn -Pstart test): runs the app under Robolectric the way Android starts it.
 * The backend stand-in and the device providers come up, the application is created, the
 * manifest's launcher activity runs, the splash delay passes, and the screen it leads to is
 * printed and drawn to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.up();
		Host.bindSip();
		Activity splash = Host.launcher();
		// 1.5 s of simulated time covers the splash delay (StartTest needs only 1 s), and the
		// further 0.5 s lets the next screen settle before it is drawn.
		Host.idleFor(1500);
		Activity screen = Host.next(splash);
		Host.idleFor(500);
		File png = new File("target/start.png");
		Host.draw(screen.getWindow().getDecorView(), png);
		System.out.println("== screen: " + screen.getClass().getName());
		System.out.print(Host.texts(screen));
		System.out.println("== drawn to " + png.getPath());
	}
}
