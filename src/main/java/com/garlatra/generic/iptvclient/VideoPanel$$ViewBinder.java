/*
 * Wires a VideoPanel's child views into its fields and click handlers, and clears them again. bind
 * fills each field by looking up its id in source as a required view and casting it to the field's
 * declared type. Two of those views, the centre play button and the full-screen button, also get
 * click listeners that call back into the panel. unbind sets every bound field back to null.
 */
package com.garlatra.generic.iptvclient;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * The type parameter accepts VideoPanel or any subclass, so the same binder fills the inherited
 * fields of a subclass instance.
 */
public class VideoPanel$$ViewBinder<T extends VideoPanel> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup searches source for a required id, and the quoted text names the field in the
    // error raised when the view is missing. castView then converts the found view to the field's
    // declared type.
    view = finder.findRequiredView(source, R.id.player_surface, "field 'mSurface'");
    target.mSurface = finder.castView(view, R.id.player_surface, "field 'mSurface'");
    view = finder.findRequiredView(source, R.id.btnPlay, "field 'btnPlay'");
    target.btnPlay = finder.castView(view, R.id.btnPlay, "field 'btnPlay'");
    view = finder.findRequiredView(source, R.id.player_overlay_loading, "field 'loadingImage'");
    target.loadingImage = finder.castView(view, R.id.player_overlay_loading, "field 'loadingImage'");
    view = finder.findRequiredView(source, R.id.player_overlay_info, "field 'popupText'");
    target.popupText = finder.castView(view, R.id.player_overlay_info, "field 'popupText'");
    view = finder.findRequiredView(source, R.id.player_overlay_header, "field 'barHeader'");
    target.barHeader = finder.castView(view, R.id.player_overlay_header, "field 'barHeader'");
    view = finder.findRequiredView(source, R.id.option_overlay, "field 'barOption'");
    target.barOption = finder.castView(view, R.id.option_overlay, "field 'barOption'");
    view = finder.findRequiredView(source, R.id.progress_overlay, "field 'barBottom'");
    target.barBottom = finder.castView(view, R.id.progress_overlay, "field 'barBottom'");
    // The description names both the field and the click method because this one view serves both;
    // it is looked up once, and that same view gets the listener below.
    view = finder.findRequiredView(source, R.id.player_overlay_play, "field 'btnPlayCenter' and method 'clickPlayCenter'");
    target.btnPlayCenter = finder.castView(view, R.id.player_overlay_play, "field 'btnPlayCenter'");
    // A debouncing listener drops clicks that arrive in quick succession, so a fast double tap
    // toggles play and pause only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.clickPlayCenter();
      }
    });
    view = finder.findRequiredView(source, R.id.player_overlay_title, "field 'titleText'");
    target.titleText = finder.castView(view, R.id.player_overlay_title, "field 'titleText'");
    view = finder.findRequiredView(source, R.id.player_overlay_time, "field 'timeText'");
    target.timeText = finder.castView(view, R.id.player_overlay_time, "field 'timeText'");
    view = finder.findRequiredView(source, R.id.player_overlay_length, "field 'lengthText'");
    target.lengthText = finder.castView(view, R.id.player_overlay_length, "field 'lengthText'");
    view = finder.findRequiredView(source, R.id.player_overlay_seekbar, "field 'mSeekBar'");
    target.mSeekBar = finder.castView(view, R.id.player_overlay_seekbar, "field 'mSeekBar'");
    view = finder.findRequiredView(source, R.id.player_overlay_subtitle, "field 'btnSubtitle'");
    target.btnSubtitle = finder.castView(view, R.id.player_overlay_subtitle, "field 'btnSubtitle'");
    view = finder.findRequiredView(source, R.id.player_overlay_audio, "field 'btnAudio'");
    target.btnAudio = finder.castView(view, R.id.player_overlay_audio, "field 'btnAudio'");
    view = finder.findRequiredView(source, R.id.player_overlay_size, "field 'btnSize'");
    target.btnSize = finder.castView(view, R.id.player_overlay_size, "field 'btnSize'");
    view = finder.findRequiredView(source, R.id.lock_overlay_button, "field 'btnLock'");
    target.btnLock = finder.castView(view, R.id.lock_overlay_button, "field 'btnLock'");
    view = finder.findRequiredView(source, R.id.player_overlay_backward, "field 'btnBackward'");
    target.btnBackward = finder.castView(view, R.id.player_overlay_backward, "field 'btnBackward'");
    view = finder.findRequiredView(source, R.id.player_overlay_forward, "field 'btnForward'");
    target.btnForward = finder.castView(view, R.id.player_overlay_forward, "field 'btnForward'");
    view = finder.findRequiredView(source, R.id.player_overlay_fullscreen, "field 'btnFullscreen' and method 'clickFullScreen'");
    target.btnFullscreen = finder.castView(view, R.id.player_overlay_fullscreen, "field 'btnFullscreen'");
    // Like the centre play button, the full-screen button calls back into the panel. The panel's
    // onInterceptTouchEvent can also fire it through performClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.clickFullScreen();
      }
    });
  }

  /**
   * Clears only the field references. The two click listeners stay attached to their views, and
   * they still hold the target through their closures.
   */
  @Override public void unbind(T target) {
    target.mSurface = null;
    target.btnPlay = null;
    target.loadingImage = null;
    target.popupText = null;
    target.barHeader = null;
    target.barOption = null;
    target.barBottom = null;
    target.btnPlayCenter = null;
    target.titleText = null;
    target.timeText = null;
    target.lengthText = null;
    target.mSeekBar = null;
    target.btnSubtitle = null;
    target.btnAudio = null;
    target.btnSize = null;
    target.btnLock = null;
    target.btnBackward = null;
    target.btnForward = null;
    target.btnFullscreen = null;
  }
}
