/*
 * Ties the shared speech-recognition player base to the news player service, and drives a sliding
 * drawer of playback controls from player callbacks. Subclasses call onCreate(Bundle, int) with
 * their layout. It applies the night theme, inflates the layout, and wires the drawer listeners
 * and the four buttons to the base stop, previous, togglePlayback and next. The callbacks
 * onStateChange, onPlaying and onPlayerStop then swap the play/pause icon and its description, and
 * show, open or hide the drawer. restorePlayer replays those callbacks from the service's current
 * state. The callbacks use the views found in onCreate without null checks, so onCreate has to run
 * first.
 */
package com.lanrelio.audionews.library.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SlidingDrawer;

import com.lanrelio.audionews.library.AppPreferences;
import com.lanrelio.audionews.library.R;
import com.lanrelio.library.ttsplayer.PlayerService;

public abstract class SpeechRecognitionPlayerFragmentActivity extends
		com.lanrelio.library.ttsplayer.SpeechRecognitionPlayerFragmentActivity {

	private static final String TAG = "SpeechRecognitionPlayerFragmentActivity";

	protected AppPreferences appPrefs;

	private Animation animationUp;

	private SlidingDrawer slidingDrawer;

	private ImageButton btnPlayPause;

	private View btnStop, btnPrev, btnNext;

	private ImageButton slidingDrawerHandler;

	private int btnPlayPauseImgResource = R.drawable.ic_media_play;

	/**
	 * Root content view, set only on Jelly Bean and later, so it stays null on older releases; it
	 * is used only for the accessibility announcement when the drawer opens.
	 */
	private View mView;

	@Override
	public Class<NewsPlayerService> getPlayerServiceClass() {
		return NewsPlayerService.class;
	}

	@Override
	public int[] getAvailableVoiceCommands() {
		// Voice command ids as understood by NewsPlayerService
		return new int[] { NewsPlayerService.VOICE_COMMAND_NEXT, NewsPlayerService.VOICE_COMMAND_REPEAT,
				NewsPlayerService.VOICE_COMMAND_STOP, NewsPlayerService.VOICE_COMMAND_RESTART,
				NewsPlayerService.VOICE_COMMAND_READ_MORE, NewsPlayerService.VOICE_COMMAND_SAVE,
				NewsPlayerService.VOICE_COMMAND_RELOAD, NewsPlayerService.VOICE_COMMAND_UP };
	}

	@Override
	public String getVoiceCommandText(Resources res, int commandId) {
		return NewsPlayerService.getVoiceCmdText(res, commandId);
	}

	@Override
	public int getVoiceCommandDrawable(Context context, int commandId) {
		return NewsPlayerService.getVoiceCmdDrawable(this, commandId);
	}

	protected void onCreate(Bundle savedInstanceState, int resContentView) {
		// Preferences are read before super.onCreate so that the dark theme is set before the base
		// class and setContentView build any views with the default theme.
		appPrefs = new AppPreferences(getApplicationContext());
		if (appPrefs.isNightModeSelected()) {
			super.setTheme(R.style.Theme_Styled_Dark);
		}
		super.onCreate(savedInstanceState);
		setContentView(resContentView);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mView = findViewById(android.R.id.content);
		}

		animationUp = AnimationUtils.loadAnimation(this,
				R.anim.player_layout_up_animation);

		slidingDrawer = (SlidingDrawer) findViewById(R.id.player_sliding_drawer);
		slidingDrawerHandler = (ImageButton) findViewById(R.id.player_sliding_handle);

		slidingDrawer
				.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {

					@Override
					public void onScrollStarted() {
						// Runs at the start of every drag, whether the user is opening or closing
						// the drawer.
						slidingDrawer.startAnimation(animationUp);
					}

					@Override
					public void onScrollEnded() {
						// Nothing to do
					}
				});

		slidingDrawer
				.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@Override
					public void onDrawerOpened() {
						// An open drawer shows a down arrow and a "hide" description, and the
						// closed listener below sets the opposite pair, so the handle always
						// describes the next action.
						slidingDrawerHandler
								.setImageResource(android.R.drawable.arrow_down_float);
						slidingDrawerHandler
								.setContentDescription(getString(R.string.content_description_hide_player_controls));

						// The Build check keeps the Jelly Bean-only announce call off older
						// devices, and the null check covers an mView that was never set.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
								&& mView != null) {
							mView.announceForAccessibility(getString(R.string.content_description_player_controls_available));
						}
					}
				});

		slidingDrawer
				.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
					@Override
					public void onDrawerClosed() {
						slidingDrawerHandler
								.setImageResource(android.R.drawable.arrow_up_float);
						slidingDrawerHandler
								.setContentDescription(getString(R.string.content_description_show_player_controls));
					}
				});

		btnStop = findViewById(R.id.stop);
		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop();
			}
		});

		btnPrev = findViewById(R.id.prev);
		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previous();
			}
		});

		btnPlayPause = (ImageButton) findViewById(R.id.pause);
		btnPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlayback();
			}
		});

		btnNext = findViewById(R.id.next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
	}

	@Override
	public void onStateChange(PlayerService.State state) {
		super.onStateChange(state);
		// Only Playing and Paused change the button; any other state leaves the icon and
		// description as they were.
		switch (state) {
		case Playing:
			btnPlayPauseImgResource = R.drawable.ic_media_pause;
			btnPlayPause.setImageResource(btnPlayPauseImgResource);
			btnPlayPause.setContentDescription(getString(R.string.content_description_media_pause));
			break;
		case Paused:
			btnPlayPauseImgResource = R.drawable.ic_media_play;
			btnPlayPause.setImageResource(btnPlayPauseImgResource);
			btnPlayPause.setContentDescription(getString(R.string.content_description_media_play));
			break;
		default:
			break;
		}
	}

	@Override
	public void onPlaying(PlayerService.PlayerItem item, int playStreamType) {
		super.onPlaying(item, playStreamType);
		btnStop.setEnabled(true);
		btnPrev.setEnabled(true);
		btnPlayPause.setEnabled(true);
		btnNext.setEnabled(true);
		btnPlayPauseImgResource = R.drawable.ic_media_pause;
		btnPlayPause.setImageResource(btnPlayPauseImgResource);
		btnPlayPause.setContentDescription(getString(R.string.content_description_media_pause));

		// isShown is false when the drawer or an ancestor is not visible, for example after
		// showPlayerControllers(false) set it to GONE, so the first playing item brings the
		// controls back and opens them.
		if (!slidingDrawer.isShown()) {
			showPlayerControllers(true);
		}
	}

	@Override
	protected void onPlayerStop() {
		super.onPlayerStop();
		btnPlayPauseImgResource = R.drawable.ic_media_play;
		btnPlayPause.setImageResource(btnPlayPauseImgResource);
		btnPlayPause.setContentDescription(getString(R.string.content_description_media_play));

		// clearOnPlayerStop comes from the base class: when true the drawer is hidden; otherwise
		// it is kept and opened so the user can restart playback.
		if (clearOnPlayerStop) {
			showPlayerControllers(false);
		} else {
			if (!slidingDrawer.isOpened()) {
				slidingDrawer.open();
			}
		}
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void showPlayerControllers(boolean show) {
		super.showPlayerControllers(show);
		// With show true but no drawer yet, control falls to the else branch, whose null check
		// makes the call a no-op apart from the super call.
		if (slidingDrawer != null && show) {
			slidingDrawer.setVisibility(View.VISIBLE);
			slidingDrawer.setFocusable(true);
			slidingDrawer.setFocusableInTouchMode(true);
			if (!slidingDrawer.isOpened()) {
				slidingDrawer.open();
			}
		} else {
			if (slidingDrawer != null) {
				slidingDrawer.setVisibility(View.GONE);
				slidingDrawer.setFocusable(true);
				slidingDrawer.setFocusableInTouchMode(true);
			}
		}
	}

	@Override
	protected boolean restorePlayer() {
		boolean isRestored = super.restorePlayer();
		// Replays state only when the base restored the player and onCreate has found the views.
		// For Playing, onStateChange sets the pause icon and onPlaying re-enables the buttons and
		// shows the drawer. For Paused, the drawer is shown open. Any other state runs the stop
		// handling.
		if (isRestored && slidingDrawer != null) {
			PlayerService.State state = newsServicePlayer
					.getState();
			Log.d(TAG, "restorePlayer(): News Player state is:" + state);
			onStateChange(state);
			if (state == PlayerService.State.Playing) {
				onPlaying(newsServicePlayer.getCurrentPlayingItem(),
						newsServicePlayer.getCurrentStreamType());
			} else if (state == PlayerService.State.Paused) {
				showPlayerControllers(true);
			} else {
				onPlayerStop();
			}
		}
		return isRestored;
	}

}
