package com.ixrozo.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host side: lets the real TabHost run, so intent tabs start their activities. */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {
}
