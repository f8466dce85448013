package com.garlatra.generic.iptvclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules under the channel list: genres and filter, EPG items, a channel's programmes, days. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestIPTVPlayer.class)
public class ProgrammeRulesTest {
    private static final long HOUR = 3600 * 1000;
    private ChannelsAdapter mAdapter;

    @Before
    public void loadGuestChannels() {
        TestIPTVPlayer.idleUntil(StaticDataHolder::isAdapterReady);
        mAdapter = StaticDataHolder.getChannelsAdapter();
    }

    private static EPGItem programme(int id, long startOffset, long stopOffset) {
        long now = System.currentTimeMillis();
        return new EPGItem(id, 1, new Date(now + startOffset), new Date(now + stopOffset), "P" + id, "", "");
    }

    @Test
    public void genresAreNumberedInOrderOfFirstUseAndShared() {
        assertArrayEquals(new String[]{"All channels", "News", "Sport", "Movies"}, mAdapter.getGenres());
        assertEquals(1, mAdapter.getChannelByID(15).getGenreID());
        assertEquals(3, mAdapter.getChannelByID(13).getGenreID());
    }

    @Test
    public void genreFilterRejectsUnknownGenreAndWrapsBothWays() {
        assertFalse(mAdapter.setGenre("9"));
        assertEquals(0, mAdapter.getCurrentGenreID());
        assertTrue(mAdapter.setGenre("2"));
        TestIPTVPlayer.idleUntil(() -> mAdapter.getCount() == 1);
        assertEquals("Sport 1", mAdapter.getChannelAt(0).getTitle());

        mAdapter.setGenreUp();
        mAdapter.setGenreUp();
        assertEquals(0, mAdapter.getCurrentGenreID());
        TestIPTVPlayer.idleUntil(() -> mAdapter.getCount() == 4);
        mAdapter.setGenreDown();
        assertEquals(3, mAdapter.getCurrentGenreID());
        TestIPTVPlayer.idleUntil(() -> mAdapter.getCount() == 1);
    }

    @Test
    public void epgGoesToItsOwnChannelAndEmptyChannelsGetPlaceholders() {
        ChannelItem news = mAdapter.getChannelByID(11);
        for (int i = 0; i < news.getProgramsCount(); i++) assertEquals(11, news.getItemAt(i).getChannelID());
        SparseArray<EPGItem> placeholders = mAdapter.getChannelByID(15).getEPG();
        assertEquals(12, placeholders.size());
        assertEquals("No info", placeholders.valueAt(0).getTitle());
    }

    @Test
    public void currentProgrammeHasItsNeighboursAndProgress() {
        ChannelItem channel = new ChannelItem(RuntimeEnvironment.getApplication(), 1, "c", "http://s/c", "C", false, 1, "",
                false, false, 0, 1, false, 24, false);
        channel.getEPG().append(1, programme(1, -3 * HOUR, -HOUR));
        channel.getEPG().append(2, programme(2, -HOUR, HOUR));
        channel.updatePrevNowNext();
        assertEquals(2, channel.getCurentProgram().getID());
        assertEquals(1, channel.getPreviousProgram().getID());
        assertNull(channel.getNextProgram());
        assertEquals(50, channel.getCurrentProgramPercentage(), 1);

        // Once the current programme is over, the next one loaded takes its place.
        channel.getEPG().append(3, programme(3, -1, HOUR));
        channel.getEPG().get(2).getStop().setTime(System.currentTimeMillis() - 1);
        channel.updatePrevNowNext();
        assertEquals(3, channel.getCurentProgram().getID());
        assertEquals(2, channel.getPreviousProgram().getID());
    }

    @Test
    public void playURLIsLiveOrTheProgrammesArchiveWindow() {
        ChannelItem channel = new ChannelItem(RuntimeEnvironment.getApplication(), 1, "c", "http://s/c", "C", false, 1, "",
                false, false, 0, 1, false, 24, false);
        EPGItem archived = programme(7, -2 * HOUR, -HOUR);
        channel.getEPG().append(7, archived);

        assertEquals("http://s/c?u=guest&p=guest", channel.getPlayURL(0));
        assertEquals("http://s/c?u=guest&p=guest&start=" + archived.getStart().getTime() / 1000 + "&duration=3600",
                channel.getPlayURL(7));
        assertEquals(StaticDataHolder.getIconsBaseURL() + "c.png", channel.getLogoURL());
    }

    @Test
    public void epgItemParsesWithOptionalFieldsAndKnowsItsDVRWindow() throws Exception {
        EPGItem parsed = EPGItem.parseJSONToEPGItem(new JSONObject("{\"channel\":4,\"id\":9,\"start\":\"100\",\"stop\":\"160\",\"title\":\"T\"}"));
        assertEquals(100000, parsed.getStart().getTime());
        assertEquals(60, parsed.getDurationInSecs());
        assertEquals("", parsed.getDescription());
        assertEquals("", parsed.getMainPosterURL());
        assertNull(EPGItem.parseJSONToEPGItem(new JSONObject("{\"channel\":4,\"id\":9,\"start\":\"100\",\"stop\":\"160\"}")));

        EPGItem started = programme(1, -3 * HOUR, -HOUR);
        assertTrue(started.isInDVR(24));
        assertFalse(started.isInDVR(2));
        assertFalse(programme(2, HOUR, 2 * HOUR).isInDVR(24));
    }

    @Test
    public void placeholdersCoverTheDayInTwoHourBlocks() {
        Date day = new Date();
        long midnight = EPGDateTimeUtils.getStartOfDay(day, 0) * 1000;
        SparseArray<EPGItem> empty = EPGItem.generateEmptyPrograms(day, 5);

        assertEquals(12, empty.size());
        assertEquals(midnight / 1000, empty.valueAt(0).getStart().getTime() / 1000);
        assertEquals(EPGDateTimeUtils.getEndOfDay(new Date(midnight), 0), empty.valueAt(11).getStop().getTime() / 1000);
        assertEquals(empty.valueAt(0).getStop(), empty.valueAt(1).getStart());
    }

    @Test
    public void dayBoundsAreLocalMidnightsInSecondsPlusOffset() {
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(2026, Calendar.MARCH, 10, 15, 30, 12);
        Calendar midnight = (Calendar) afternoon.clone();
        midnight.set(2026, Calendar.MARCH, 10, 0, 0, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long start = midnight.getTimeInMillis() / 1000;

        assertEquals(start - 10800, EPGDateTimeUtils.getStartOfDay(afternoon.getTime(), -10800));
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(midnight.getTimeInMillis() / 1000 - 300, EPGDateTimeUtils.getEndOfDay(afternoon.getTime(), -300));
    }
}
