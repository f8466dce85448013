package com.garlatra.generic.iptvclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start signs in, loads channels and EPG, and lists them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestIPTVPlayer.class)
public class AppStartTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startSignsInAsGuestAndListsChannelsWithTheirProgrammes() {
        MainActivity main = TestIPTVPlayer.startApp().get();
        ListView channels = main.findViewById(R.id.channels);

        assertTrue(StaticDataHolder.isGuest);
        assertEquals("guest", RuntimeEnvironment.getApplication()
                .getSharedPreferences(StaticDataHolder.PREF_ACCOUNT, Context.MODE_PRIVATE)
                .getString(StaticDataHolder.PREF_ACCOUNT_UID, ""));
        assertEquals(4, channels.getAdapter().getCount());
        View first = channels.getAdapter().getView(0, null, channels);
        assertEquals("1", text(first, R.id.txtRight));
        assertEquals("News 24", text(first, R.id.txtChannelName));
        ChannelItem news = StaticDataHolder.getChannelsAdapter().getChannelAt(0);
        assertEquals(news.getCurentProgram().getTitle(), text(first, R.id.current_program_title));
        assertEquals(news.getNextProgram().getTitle(), text(first, R.id.next_program_title));
        assertEquals(View.VISIBLE, first.findViewById(R.id.current_program_progress).getVisibility());
    }

    @Test
    public void lastChannelWithoutScheduleShowsPlaceholderProgramme() {
        MainActivity main = TestIPTVPlayer.startApp().get();
        ListView channels = main.findViewById(R.id.channels);
        View last = channels.getAdapter().getView(3, null, channels);

        assertEquals("Culture", text(last, R.id.txtChannelName));
        assertEquals("No info", text(last, R.id.current_program_title));
    }

    @Test
    public void channelsReloadAtTheNextFiveMinutesBeforeMidnight() {
        TestIPTVPlayer.startApp();
        long inMillis = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        Calendar reload = Calendar.getInstance();
        reload.setTimeInMillis(System.currentTimeMillis() + inMillis + 30000);

        assertTrue("reload in " + inMillis + " ms", inMillis > 0 && inMillis <= 24 * 3600 * 1000);
        assertEquals(23, reload.get(Calendar.HOUR_OF_DAY));
        assertEquals(55, reload.get(Calendar.MINUTE));
    }

    @Test
    public void storedLoginIsUsedAtNextStart() {
        TestIPTVPlayer.startApp();
        RuntimeEnvironment.getApplication().getSharedPreferences(StaticDataHolder.PREF_ACCOUNT, Context.MODE_PRIVATE).edit()
                .putString(StaticDataHolder.PREF_ACCOUNT_UID, "viewer")
                .putString(StaticDataHolder.PREF_ACCOUNT_PASSWORD, "secret")
                .putString(StaticDataHolder.PREF_ACCOUNT_APIURL, StaticDataHolder.getApiURL()).commit();
        TestIPTVPlayer.resetProcess();
        StaticDataHolder.getInstance(RuntimeEnvironment.getApplication());

        TestIPTVPlayer.idleUntil(StaticDataHolder::isAdapterReady);
        assertFalse(StaticDataHolder.isGuest);
        assertEquals(5, StaticDataHolder.getChannelsAdapter().getCount());
    }
}
