package com.garlatra.generic.iptvclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The genre filter, a channel's programmes, a programme's details and its playback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestIPTVPlayer.class)
public class ChannelScreensTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    private ChannelItem mKino;

    @Before
    public void startAndOpenKino() {
        mController = TestIPTVPlayer.startApp();
        mMain = mController.get();
        mKino = StaticDataHolder.getChannelsAdapter().getChannelByID(13);
        // The screen shows for half a second, as the panel closes itself after attaching.
        TestIPTVPlayer.drawFrames(mMain.getWindow().getDecorView(), 30);
    }

    private void awaitFragment(Class<?> fragmentClass) {
        TestIPTVPlayer.idleUntil(() -> fragmentClass.isInstance(mMain.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
    }

    private View fragmentView() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    private void openChannel(int position) {
        ListView channels = mMain.findViewById(R.id.channels);
        channels.performItemClick(null, position, channels.getItemIdAtPosition(position));
        awaitFragment(ChannelEPGListFragment.class);
    }

    /** Opens the Kino programme that precedes the current one, which is inside its DVR window. */
    private EPGItem openEarlierKinoProgramme() {
        openChannel(2);
        ListView programmes = fragmentView().findViewById(R.id.list);
        ChannelEPGListAdapter adapter = (ChannelEPGListAdapter) programmes.getAdapter();
        int position = adapter.getProgramPositionByID(mKino.getCurentProgram().getID()) - 1;
        programmes.performItemClick(null, position, adapter.getItemId(position));
        awaitFragment(TVDetailsFragment.class);
        return adapter.getProgramAt(position);
    }

    private MediaPlayer player() throws ReflectiveOperationException {
        Field field = VideoPanel.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(mMain.findViewById(R.id.video_panel));
    }

    @Test
    public void genreChoiceFiltersChannels() {
        Spinner genres = mMain.findViewById(R.id.genres);
        ListView channels = mMain.findViewById(R.id.channels);
        assertEquals("All channels", genres.getAdapter().getItem(0));
        assertEquals(4, genres.getAdapter().getCount());

        genres.setSelection(1);
        TestIPTVPlayer.idleUntil(() -> channels.getAdapter().getCount() == 2);
        assertEquals("News", genres.getSelectedItem());
        assertEquals("Culture", ((ChannelItem) channels.getAdapter().getItem(1)).getTitle());
        genres.setSelection(0);
        TestIPTVPlayer.idleUntil(() -> channels.getAdapter().getCount() == 4);
    }

    @Test
    public void channelOpensItsProgrammesWithLiveAndPlayMarks() {
        openChannel(2);
        ListView programmes = fragmentView().findViewById(R.id.list);
        ChannelEPGListAdapter adapter = (ChannelEPGListAdapter) programmes.getAdapter();
        int current = adapter.getProgramPositionByID(mKino.getCurentProgram().getID());
        View live = adapter.getView(current, null, programmes);
        View next = adapter.getView(current + 1, null, programmes);

        assertEquals("Kino", mMain.getSupportActionBar().getTitle());
        assertEquals(mKino.getProgramsCount(), adapter.getCount());
        assertEquals("LIVE", ((TextView) live.findViewById(R.id.txtProgramState)).getText().toString());
        assertEquals(View.VISIBLE, live.findViewById(R.id.btnPlay).getVisibility());
        assertEquals("", ((TextView) next.findViewById(R.id.txtProgramState)).getText().toString());
        assertEquals(View.INVISIBLE, next.findViewById(R.id.btnPlay).getVisibility());
        // Four programmes before the current one show, unless the list's end holds it lower.
        assertTrue(programmes.getFirstVisiblePosition() == Math.max(0, current - 4)
                || programmes.getLastVisiblePosition() == programmes.getCount() - 1 && programmes.getFirstVisiblePosition() < current - 4);

        mMain.onBackPressed();
        TestIPTVPlayer.idleUntil(() -> mMain.findViewById(R.id.list) == null);
        assertEquals(mMain.getString(R.string.app_name), mMain.getSupportActionBar().getTitle());
    }

    @Test
    public void programmeOpensItsDetailsWithPlayOnlyInsideDVR() {
        EPGItem programme = openEarlierKinoProgramme();
        View details = fragmentView();

        assertEquals(programme.getTitle(), ((TextView) details.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Kino", ((TextView) details.findViewById(R.id.txtChannelName)).getText().toString());
        assertEquals("100", ((TextView) details.findViewById(R.id.txtTimeProgress)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.btnPlay).getVisibility());

        mMain.onBackPressed();
        awaitFragment(ChannelEPGListFragment.class);
        ListView programmes = fragmentView().findViewById(R.id.list);
        int future = programmes.getCount() - 1;
        programmes.performItemClick(null, future, programmes.getItemIdAtPosition(future));
        awaitFragment(TVDetailsFragment.class);
        assertEquals(View.GONE, fragmentView().findViewById(R.id.btnPlay).getVisibility());
    }

    @Test
    public void playStartsArchiveStreamInPanelAndItsControlsWork() throws Exception {
        EPGItem programme = openEarlierKinoProgramme();
        fragmentView().findViewById(R.id.btnPlay).performClick();
        VideoPanel panel = mMain.findViewById(R.id.video_panel);
        TestIPTVPlayer.drawFrames(mMain.getWindow().getDecorView(), 40);

        assertTrue(panel.isMaximized());
        assertTrue(panel.isPlaying());
        assertEquals(DataSource.toDataSource(mKino.getPlayURL(programme.getID())), shadowOf(player()).getDataSource());
        assertTrue(mMain.findViewById(R.id.player_overlay_time).getWidth() > 0);
        View play = mMain.findViewById(R.id.player_overlay_play);
        play.performClick();
        TestIPTVPlayer.idleUntil(() -> !panel.isPlaying());
        play.performClick();
        TestIPTVPlayer.idleUntil(panel::isPlaying);

        // Completion goes on with the next programme, the current one.
        MediaPlayer finished = player();
        shadowOf(finished).invokeCompletionListener();
        assertNotEquals(finished, player());
        assertEquals(mKino.getCurentProgram().getTitle(), ((TextView) mMain.findViewById(R.id.player_overlay_title)).getText().toString()
                .substring("Kino: ".length()));

        // The player goes with the screen.
        MediaPlayer last = player();
        mController.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
    }

    @Test
    public void streamThatPreparesSlowlyStillPlays() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30 * 60 * 1000, 2500));
        openEarlierKinoProgramme();
        fragmentView().findViewById(R.id.btnPlay).performClick();
        VideoPanel panel = mMain.findViewById(R.id.video_panel);
        TestIPTVPlayer.drawFrames(mMain.getWindow().getDecorView(), 200);

        assertTrue(panel.isPlaying());
    }

    @Test
    public void fullscreenTurnsToLandscapeWithoutSystemUi() {
        openEarlierKinoProgramme();
        fragmentView().findViewById(R.id.btnPlay).performClick();
        TestIPTVPlayer.drawFrames(mMain.getWindow().getDecorView(), 40);

        mMain.findViewById(R.id.player_overlay_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, mMain.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        mController.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertFalse(mMain.getSupportActionBar().isShowing());
        assertTrue((mMain.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        RuntimeEnvironment.setQualifiers("+port");
        mController.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(0, mMain.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
