package com.ixrozo.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Host side: lets the real TabActivity run (Robolectric's own shadow fakes its tab host). */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class HostTabActivity extends ShadowActivityGroup {
}
