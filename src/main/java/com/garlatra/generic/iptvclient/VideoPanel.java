/*
 * Plays one TV program at a time inside a draggable panel that can be maximized, minimized or
 * closed to either side. setProgram builds a fresh MediaPlayer from the channel's play URL and
 * prepares it in the background. onPrepared attaches the surface, fills the time labels and seek
 * bar and starts playback, while onInfo, onError and onCompletion handle buffering, failures and
 * the end of a program. Overlay controls appear on maximize or touch and hide after a delay, and a
 * task refreshes the seek bar each second. setActivity must come before the panel is attached.
 */
package com.garlatra.generic.iptvclient;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.pedrovgs.DraggableListener;
import com.github.pedrovgs.DraggableView;
import com.yandex.metrica.YandexMetrica;

import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class VideoPanel extends DraggableView implements MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener,
		SurfaceHolder.Callback,
		MediaPlayer.OnBufferingUpdateListener,
		SeekBar.OnSeekBarChangeListener,
		MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	private static final String TAG = "IPTV/VideoPanel";

	private SurfaceHolder mHolder;
	private MediaPlayer mMediaPlayer;
	private ChannelItem mChannel;
	private EPGItem mEPG;
	/**
	 * Main-thread handlers created on attach: popupHandler hides the popup text, barsHandler hides
	 * the overlay controls, orientatonHandler lifts a forced landscape request, and mHandler
	 * reposts the seek bar refresh.
	 */
	private Handler popupHandler, barsHandler, orientatonHandler, mHandler;

	/**
	 * Start time of the current prepareAsync call, read only to log how long initial buffering
	 * took.
	 */
	private long bufferingTime;
	/**
	 * isPrepared gates every playback call on the player. isSeekBarTrackingTouch keeps the refresh
	 * task and touch routing from fighting a user's drag. isViewBeingDragged and isControlsShown
	 * decide whether overlay controls may appear and take taps.
	 */
	private boolean isPreparing = false, isPrepared = false, isSeekBarTrackingTouch = false,
			isViewBeingDragged = false, isControlsShown = false;

	/**
	 * Set through setActivity and used for orientation requests, system UI and the UI thread, so
	 * it must be set before the panel is attached.
	 */
	private MainActivity mActivity;

	@Bind(R.id.player_surface) SurfaceView mSurface;

	@Bind(R.id.btnPlay) ImageView btnPlay;
	@Bind(R.id.player_overlay_loading) ProgressBar loadingImage;
	@Bind(R.id.player_overlay_info) TextView popupText;
	@Bind(R.id.player_overlay_header) LinearLayout barHeader;
	@Bind(R.id.option_overlay) LinearLayout barOption;
	@Bind(R.id.progress_overlay) RelativeLayout barBottom;
	@Bind(R.id.player_overlay_play) ImageButton btnPlayCenter;
	@Bind(R.id.player_overlay_title) TextView titleText;
	@Bind(R.id.player_overlay_time) TextView timeText;
	@Bind(R.id.player_overlay_length) TextView lengthText;
	@Bind(R.id.player_overlay_seekbar) SeekBar mSeekBar;
	@Bind(R.id.player_overlay_subtitle) ImageButton btnSubtitle;
	@Bind(R.id.player_overlay_audio) ImageButton btnAudio;
	@Bind(R.id.player_overlay_size) ImageButton btnSize;
	@Bind(R.id.lock_overlay_button) ImageButton btnLock;
	@Bind(R.id.player_overlay_backward) ImageButton btnBackward;
	@Bind(R.id.player_overlay_forward) ImageButton btnForward;
	@Bind(R.id.player_overlay_fullscreen) ImageButton btnFullscreen;

	@SuppressWarnings("unused")
	public VideoPanel(final Context context) {
		super(context);
	}
	@SuppressWarnings("unused")
	public VideoPanel(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	@SuppressWarnings("unused")
	public VideoPanel(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * In portrait the button forces landscape, then after 3000 ms returns the orientation to
	 * unspecified so rotating the device can change it again. A pending revert from an earlier
	 * click is removed first, so the 3000 ms counts from the latest click. In landscape it
	 * minimizes the panel instead.
	 */
	@OnClick(R.id.player_overlay_fullscreen) void clickFullScreen() {
		YandexMetrica.reportEvent("VIDEO_clickFullScreen()");

		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			orientatonHandler.removeCallbacksAndMessages(null);
			orientatonHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}, 3000);
		} else
			minimize();

	}

	/**
	 * Toggles playback. A playing player is paused, and a paused one resumes only once prepared,
	 * so taps during preparation do nothing.
	 */
	@OnClick(R.id.player_overlay_play) void clickPlayCenter() {
		Log.d(TAG, "onClick player_center_play");
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying())
				pauseVideo();
			else if (isPrepared)
				resumeVideo();
		}
	}

	/**
	 * Unlike stopAndReset, this frees the player entirely and drops the reference, so playing
	 * again needs initializePlayer to build a new one.
	 */
	private void releaseMediaPlayer() {
		Log.d(TAG, "Releasing player");
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		isPrepared = false;
	}
	
	/**
	 * Keeps the player object but returns it to the idle state with no data source. isPrepared is
	 * cleared so the playback guards refuse it.
	 */
	private void stopAndReset() {
		Log.d(TAG, "Stopping playback");
		if (mMediaPlayer != null)
			mMediaPlayer.reset();
		isPrepared = false;
	}

	/**
	 * Programmatically set Channel to a View to draw data into, and then calls initializePlayer();
	 * @param channel ChannelItem to draw
	 * @param program EPGItem to play
	 */
	public void setProgram(ChannelItem channel, EPGItem program) {
		mChannel = channel;
		mEPG = program;
		TVDetailsFragment.populateView(findViewById(R.id.player_details), channel.getID(), program.getID());
		titleText.setText(channel.getTitle() + ": " + program.getTitle());
		// This creates a fresh MediaPlayer for the new program and releases any previous one. The
		// panel is then maximized only if it had been closed, so a program switch while maximized
		// or minimized keeps the current state. A stream that can't be set is reported instead.
		if (!initializePlayer()) {
			StaticDataHolder.sendToast(R.string.error_playback);
			return;
		}
		hookDraggableViewListener();
		if (isClosed())
			maximize();
	}

	@Override
	protected void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");
		// Follows the rotation: portrait brings back the system UI and the enter-full-screen icon,
		// and landscape hides the system UI and shows the exit icon.
		if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			mActivity.showSystemUi();
			btnFullscreen.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_fullscreen));
		} else {
			mActivity.hideSystemUi();
			btnFullscreen.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_fullscreen_exit));
		}
	}

	@Override
	protected void onAttachedToWindow() {
		Log.d(TAG, "onAttachedToWindow()");
		// Binding must come first, because every bound field is null until then and the calls
		// below use them.
		ButterKnife.bind(this);
		popupHandler = new Handler();
		barsHandler = new Handler();
		orientatonHandler = new Handler();

		btnPlay.setVisibility(GONE);
		btnSubtitle.setVisibility(GONE);
		btnAudio.setVisibility(GONE);
		btnSize.setVisibility(GONE);
		btnLock.setVisibility(GONE);
		btnBackward.setVisibility(GONE);
		btnForward.setVisibility(GONE);

		mSeekBar.setOnSeekBarChangeListener(this);

		//Obtain view to hold on
		mHolder = mSurface.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// The panel starts minimized and is closed to the left 300 ms later, so it stays hidden
		// until setProgram maximizes it from the closed state.
		minimize();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				closeToLeft();
			}
		}, 300);

		// mHandler must exist before the task runs, because runOnUiThread may run it at once on
		// the UI thread and the task reposts itself through mHandler.
		mHandler = new Handler();
		//Make sure you update Seekbar on UI thread; a player still preparing has no duration yet
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mMediaPlayer != null && isPrepared) {
					Log.d(TAG, "mMediaPlayer.getDuration(): " + mMediaPlayer.getDuration());
					// While the user drags the thumb, the labels and bar are left alone, so the
					// refresh does not pull the thumb back to the playing position.
					if (!isSeekBarTrackingTouch) {
						// A duration above zero and below 144*10*100*1000 ms (144,000,000 ms)
						// comes from the player and allows seeking. Any other value falls back to
						// the guide's duration in seconds times 1000, with the seek bar disabled.
						if (mMediaPlayer.getDuration() > 0 && mMediaPlayer.getDuration() < 144*10*100*1000) {
							lengthText.setText(stringForTime(mMediaPlayer.getDuration()));
							mSeekBar.setEnabled(true);
							mSeekBar.setMax(mMediaPlayer.getDuration());
						} else {
							lengthText.setText(stringForTime(mEPG.getDurationInSecs() * 1000));
							mSeekBar.setEnabled(false);
							mSeekBar.setMax(mEPG.getDurationInSecs() * 1000);
						}
						mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
						timeText.setText(stringForTime(mMediaPlayer.getCurrentPosition()));
					}
				}
				// Reposts itself every 1000 ms until onDetachedFromWindow removes it from
				// mHandler.
				mHandler.postDelayed(this, 1000);
			}
		});

		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.d(TAG, "onDetachedFromWindow()");
		// The screen is gone: the seek bar updater stops and the player is released. A new attach
		// starts the updater again.
		mHandler.removeCallbacksAndMessages(null);
		releaseMediaPlayer();
		super.onDetachedFromWindow();
	}

	public void showPlayerLoading() {
		loadingImage.setVisibility(VISIBLE);
	}

	public void hidePlayerLoading() {
		loadingImage.setVisibility(INVISIBLE);
	}

	/**
	 * Returns false when setting the URL or another setup call throws. Otherwise preparation runs
	 * in the background, and onPrepared or onError follows later. Any previous player is released
	 * first, so only one exists at a time.
	 */
	private boolean initializePlayer() {
		Uri path = Uri.parse(mChannel.getPlayURL(mEPG.getID()));

		if (mMediaPlayer != null)
			releaseMediaPlayer();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setScreenOnWhilePlaying(true);
		boolean success = true;
		try {
			mMediaPlayer.setDataSource(path.toString());
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnInfoListener(this);
			// onPrepared reads this timestamp to log the buffering time. The controls stay hidden
			// and the spinner shown until preparation finishes.
			bufferingTime = System.currentTimeMillis();
			isPreparing = true;
			hideControls();
			showPlayerLoading();
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			YandexMetrica.reportError("PLAYER_INIT_FAILED", e);
			Log.e(TAG, "error: " + e.getMessage(), e);
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mChannel != null && mEPG != null
				&& isPrepared && mMediaPlayer.isPlaying();
	}

	/**
	 * Resume and pause act only on a prepared player with a channel and program set. They switch
	 * the centre button to the pause icon while playing and the play icon while paused.
	 */
	public void resumeVideo() {
		if (mMediaPlayer != null && mChannel != null && mEPG != null
				&& isPrepared && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
			btnPlayCenter.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_pause_circle));
		}
	}

	public void pauseVideo() {
		if (mMediaPlayer != null && mChannel != null && mEPG != null
				&& isPrepared && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			btnPlayCenter.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_play_circle));
		}
	}

	public void setActivity(MainActivity activity) {
		mActivity = activity;
	}

	@Override
	public void maximize() {
		// In landscape a maximized panel takes the whole screen, so system UI is hidden and the
		// full-screen button shows its exit icon; minimize below undoes both.
		if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mActivity.hideSystemUi();
			btnFullscreen.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_fullscreen_exit));
		}
		YandexMetrica.reportEvent("VIDEO_MAXIMIZED");
		super.maximize();
	}

	@Override
	public void minimize() {
		if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mActivity.showSystemUi();
			btnFullscreen.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_fullscreen));
		}
		YandexMetrica.reportEvent("VIDEO_MINIMIZED");
		super.minimize();
	}

	/**
	 * Ties panel movement to controls and playback: maximizing shows the controls, and minimizing
	 * or dragging hides them. Closing to either side releases the player, so a closed panel holds
	 * none until setProgram builds one.
	 */
	private void hookDraggableViewListener() {
		setDraggableListener(new DraggableListener() {

			@Override
			public void onMaximized() {
				showControls();
			}

			@Override
			public void onMinimized() {
				hideControls();
			}

			@Override
			public void onClosedToLeft() {
				releaseMediaPlayer();
			}

			@Override
			public void onClosedToRight() {
				releaseMediaPlayer();
			}

			public void onStartDrag() {
				hideControls();
				isViewBeingDragged = true;
			}

			// The flag is cleared first because showControls refuses while it is set. Controls
			// then come back only if the drag ended maximized.
			public void onStopDrag() {
				isViewBeingDragged = false;
				if (isMaximized())
					showControls();
			}
		});
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d(TAG,"onInfo: " + what);

		// Buffering start and end toggle the spinner, and the first rendered video frame also
		// shows the controls. Returns true for these three codes and false for any other.
		switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				showPlayerLoading();
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				hidePlayerLoading();
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				hidePlayerLoading();
				showControls();
				break;
			default: return false;
		}
		return true;
	}

	/**
	 * Removing the pending hide first lets each message stay a full 3000 ms. A message at 0 ms and
	 * another at 2000 ms stays visible until 5000 ms, not 3000 ms.
	 */
	public void showPopup(String message) {
		popupHandler.removeCallbacksAndMessages(null);
		popupText.setText(message);
		popupText.setVisibility(VISIBLE);
		popupHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				popupText.setVisibility(INVISIBLE);
			}
		}, 3000);
	}

	/**
	 * Does nothing while the panel is dragged or not maximized. Each call schedules a hide after
	 * 5000 ms, and onTouchEvent clears earlier pending hides before calling, so touching restarts
	 * the delay.
	 */
	public void showControls() {
		if (!isViewBeingDragged && isMaximized()) {
			isControlsShown = true;
			barBottom.setVisibility(VISIBLE);
			barOption.setVisibility(VISIBLE);
			barHeader.setVisibility(VISIBLE);
			btnPlayCenter.setVisibility(VISIBLE);

			barsHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideControls();
				}
			}, 5000);
		}
	}

	public void hideControls() {
		isControlsShown = false;
		barBottom.setVisibility(GONE);
		barOption.setVisibility(GONE);
		barHeader.setVisibility(GONE);
		btnPlayCenter.setVisibility(GONE);
	}

	/**
	 * The display is attached here as well as in surfaceCreated, so whichever of the surface and
	 * the prepared player arrives last connects the two.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		isPreparing = false;
		isPrepared = true;

		mMediaPlayer.setDisplay(mHolder);

		timeText.setText(stringForTime(mMediaPlayer.getCurrentPosition()));
		// A positive duration enables seeking. Otherwise the guide's duration sets the label and
		// the bar, which stays disabled. Unlike the refresh task, this check has no upper limit.
		if (mMediaPlayer.getDuration() > 0) {
			lengthText.setText(stringForTime(mMediaPlayer.getDuration()));
			mSeekBar.setEnabled(true);
			mSeekBar.setMax(mMediaPlayer.getDuration());
		} else {
			lengthText.setText(stringForTime(mEPG.getDurationInSecs() * 1000));
			mSeekBar.setEnabled(false);
			mSeekBar.setMax(mEPG.getDurationInSecs() * 1000);
		}
		hidePlayerLoading();
		// Playback starts as soon as preparation ends.
		mMediaPlayer.start();
		btnPlayCenter.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_pause_circle));
		Log.i(TAG, "Initial buffering took " + (System.currentTimeMillis() - bufferingTime) + "ms");
		showControls();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		Log.d(TAG, "surfaceCreated called");
		if (mMediaPlayer != null)
			mMediaPlayer.setDisplay(mHolder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Log.d(TAG, "surfaceDestroyed");
	}

	/**
	 * Counts whole seconds, truncated. For example, 3,725,000 ms gives 3725 s, which is 1 h, 2 min
	 * and 5 s, shown as "1:02:05". 65,000 ms has no hours and gives "01:05".
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours   = totalSeconds / 3600;

		StringBuilder formatBuilder = new StringBuilder();
		formatBuilder.setLength(0);
		Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

		if (hours > 0)
			return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		else
			return formatter.format("%02d:%02d", minutes, seconds).toString();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(TAG, "onBufferingUpdate(): " + percent);
	}

	/**
	 * Only user drags show a popup, with the target time and its offset from the playing position.
	 * Progress 90,000 at position 30,000 gives "01:30[+01:00]", and progress 10,000 at position
	 * 75,000 gives "00:10[-01:05]". The seek itself waits for onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (mMediaPlayer != null && fromUser) {
			Log.d(TAG, "onProgressChanged(fromUser=true): " + progress);
			int comparedTo = mMediaPlayer.getCurrentPosition();
			int differenceInt = progress - comparedTo;
			String difference;
			if (differenceInt < 0)
				difference = "-" + stringForTime(-differenceInt);
			else
				difference = "+" + stringForTime(differenceInt);
			showPopup(stringForTime(progress) + "[" + difference + "]");
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.d(TAG, "onStartTrackingTouch(): " + seekBar.getProgress());
		isSeekBarTrackingTouch = true;
	}

	/**
	 * Seeks once, to where the thumb was released, then clears the flag so the one-second refresh
	 * updates the bar again.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.d(TAG, "onStopTrackingTouch(): " + seekBar.getProgress());
		if (mMediaPlayer != null)
			mMediaPlayer.seekTo(seekBar.getProgress());
		isSeekBarTrackingTouch = false;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// This may come while the player is still preparing, when it has no duration to read.
		if (isPrepared)
			Log.d(TAG, "onVideoSizeChanged(): duration: " + mp.getDuration());
	}

	/**
	 * Runs before child views see a touch. During a seek drag it intercepts everything so
	 * onTouchEvent can feed the seek bar. With controls shown, a hit on the full-screen or centre
	 * play button clicks it here, and a hit on the bottom bar passes the event to the seek bar.
	 * Other touches go to the draggable view's own handling.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean interceptSeekBar = isViewHit(barBottom, (int) event.getX(), (int) event.getY());
		boolean interceptFullScreen = isViewHit(btnFullscreen, (int) event.getX(), (int) event.getY());
		boolean interceptPlayButton =  isViewHit(btnPlayCenter, (int) event.getX(), (int) event.getY());

		Log.v(TAG, "onInterceptTouchEvent(), intercept: " + interceptSeekBar + "interceptFullScreen: " + interceptFullScreen + "interceptPlayButton: " + interceptPlayButton);

		// Once this returns true, the rest of the gesture goes to onTouchEvent, which swallows the
		// button hits so they do not also drag the panel.
		boolean result = true;
		if (!isSeekBarTrackingTouch) {
			if (interceptFullScreen && isControlsShown) {
				btnFullscreen.performClick();
			} else if (interceptSeekBar && isControlsShown) {
				mSeekBar.onTouchEvent(event);
			} else if (interceptPlayButton && isControlsShown) {
				btnPlayCenter.performClick();
			} else {
				result = super.onInterceptTouchEvent(event);
			}
		}
		return result;
	}

	/**
	 * Any touch on a panel that is not minimized restarts the 5000 ms hide timer. Events then go
	 * to the seek bar while it is dragged or hit, and button hits are swallowed because the click
	 * already fired during intercept. Everything else drags the panel.
	 */
	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		boolean result = true;

		if (!isMinimized()) {
			barsHandler.removeCallbacksAndMessages(null);
			showControls();
		}

		boolean interceptSeekBar = isViewHit(mSeekBar, (int) event.getX(), (int) event.getY());
		boolean interceptFullScreen = isViewHit(btnFullscreen, (int) event.getX(), (int) event.getY());
		boolean interceptPlayButton = isViewHit(btnPlayCenter, (int) event.getX(), (int) event.getY());

		Log.v(TAG, "onTouchEvent(), intercept: " + interceptSeekBar + "interceptFullScreen: " + interceptFullScreen + "interceptPlayButton: " + interceptPlayButton);

		if (isSeekBarTrackingTouch) {
			mSeekBar.onTouchEvent(event);
		} else if (interceptFullScreen && isControlsShown)
			; // consume the event
		else if (interceptSeekBar && isControlsShown)
			mSeekBar.onTouchEvent(event);
		else if (interceptPlayButton &&  isControlsShown)
			; // consume the event
		else
			result = super.onTouchEvent(event);
		return result;
	}

	/**
	 * Compares the touch with the child's half-open box in screen coordinates, after shifting it
	 * by the panel's screen position. Panel at (0, 200) and touch (50, 30) give (50, 230), inside
	 * a 20x20 view at (40, 220) since 40 <= 50 < 60 and 220 <= 230 < 240.
	 */
	private boolean isViewHit(View v, int x, int y) {
		int[] viewLocation = new int[2];
		v.getLocationOnScreen(viewLocation);
		int[] parentLocation = new int[2];
		getLocationOnScreen(parentLocation);
		int screenX = parentLocation[0] + x;
		int screenY = parentLocation[1] + y;
		return screenX >= viewLocation[0] && screenX < viewLocation[0] + v.getWidth() &&
				screenY >= viewLocation[1] && screenY < viewLocation[1] + v.getHeight();
	}

	/**
	 * Moves on to the guide item whose ID is one greater, but only if it has already started;
	 * setProgram then builds a new player for it. Otherwise playback just ends.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion: " + mEPG.getTitle() + "; isPlaying:" + mp.isPlaying());
		EPGItem epg = mChannel.getItemByID(mEPG.getID() + 1);
		if (epg != null && epg.getStart().before(new Date())) {
			setProgram(mChannel, epg);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so onCompletion is not called afterwards. The
		// player goes back to idle, so nothing starts it in its error state, and the user is told.
		stopAndReset();
		hidePlayerLoading();
		StaticDataHolder.sendToast(R.string.error_playback);
		return true;
	}
}
