package com.garlatra.generic.iptvclient;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestIPTVPlayer.class)
public class AppStartTest {
    @Test
    public void startShowsChannelsOfGuest() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = TestIPTVPlayer.awaitStarted(MainActivity.class).get();
        ListView channels = main.findViewById(R.id.channels);
        assertTrue(StaticDataHolder.isGuest);
        assertTrue(channels.getAdapter().getCount() == 4);
    }
}
