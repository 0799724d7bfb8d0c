package com.quaravex.mmplaylistapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwiceTest {
    @Test public void a() throws Exception { MainActivity m = Host.start(); Host.waitUntil("grid", () -> ((android.widget.GridView) m.findViewById(R.id.discovery_overview_playlistGrid)).getChildCount() > 0); }
    @Test public void b() throws Exception { MainActivity m = Host.start(); Host.waitUntil("grid", () -> ((android.widget.GridView) m.findViewById(R.id.discovery_overview_playlistGrid)).getChildCount() > 0); }
}
