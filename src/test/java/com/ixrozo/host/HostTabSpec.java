package com.ixrozo.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host side: lets the real TabHost.TabSpec run. */
@Implements(TabHost.TabSpec.class)
public class HostTabSpec {
}
