/*
 * Calls vendor ActionBar methods through reflection; each public method names one method that
 * takes a single boolean.
 */
package com.ixrozo.utils;

import java.lang.reflect.Method;

/**
 * Calls the bottom-tab ActionBar extensions some vendor ROMs add, by reflection. On a platform
 * without them every call does nothing.
 */
public class SmartBarUtils {

	public static void setActionBarViewCollapsable(Object actionbar, boolean collapsable) {
		invoke(actionbar, "setActionBarViewCollapsable", collapsable);
	}

	public static void setActionBarTabsShowAtBottom(Object actionbar, boolean showAtBottom) {
		invoke(actionbar, "setTabsShowAtBottom", showAtBottom);
	}

	public static void setActionModeHeaderHidden(Object actionbar, boolean hidden) {
		invoke(actionbar, "setActionModeHeaderHidden", hidden);
	}

	private static void invoke(Object target, String name, boolean value) {
		try {
			// getMethod finds only public methods whose parameter is exactly a primitive boolean.
			// A missing method, a null target or a throwing call are all swallowed, so callers get
			// no signal either way.
			Method method = target.getClass().getMethod(name, boolean.class);
			method.invoke(target, value);
		} catch (Exception e) {
		}
	}
}
