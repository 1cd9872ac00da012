/*
 * Reads a list of text items aloud with Android TextToSpeech, one item at a time, and can listen
 * for a spoken command through SpeechRecognizer after each item. A client binds through
 * LocalBinder and hands over items and one IPlayerCallback with start or setup. Playback goes
 * through play(position) and then speak(), which applies engine, language, pitch, rate, output
 * stream, Bluetooth SCO and audio focus before speaking. Each utterance id carries the item
 * position or command code, and engine callbacks are posted to PlayerHandler, which moves on,
 * starts recognition or runs the command. Nothing can play until onInit leaves the Initializing
 * state; a play asked for earlier is remembered and replayed then. Subclasses supply command
 * texts, the commands offered for an item and the media button receiver.
 */
package com.lanrelio.library.ttsplayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanrelio.library.utils.ArrayUtils;
import com.lanrelio.library.utils.Utils;
import com.lanrelio.library.utils.bluetooth.BluetoothHelper2;
import com.lanrelio.library.utils.image.ImageCache;
import com.lanrelio.library.utils.remotecontrol.RemoteControlClientCompat;
import com.lanrelio.library.utils.remotecontrol.RemoteControlHelper;
import com.lanrelio.library.utils.tts.TextToSpeechUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Started and bound Android service that is its own TTS init listener, utterance listener, audio
 * focus listener and recognition listener; mState, currentPosition and items are shared by all
 * these callbacks.
 */
public abstract class PlayerService extends Service implements TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener, AudioManager.OnAudioFocusChangeListener, RecognitionListener {

	/**
	 * Message code for a cancel requested off the main looper; it is kept apart from the utterance
	 * codes 20, 21, 30 and 31 that PlayerHandler also switches on.
	 */
	private static final int CANCEL_SPEECH_RECOGNITION = 100;
	private static final String TAG = "PlayerService";

	/**
	 * Actions handled by onStartCommand; start() and onInit also send these to the service itself,
	 * so every playback command runs through the same path.
	 */
	public static final String ACTION_TOGGLE_PLAYBACK = "com.lanrelio.audionews.library.newsplayer.action.TOGGLE_PLAYBACK";
	public static final String ACTION_PLAY = "com.lanrelio.audionews.library.newsplayer.action.PLAY";
	public static final String ACTION_PAUSE = "com.lanrelio.audionews.library.newsplayer.action.PAUSE";
	public static final String ACTION_STOP = "com.lanrelio.audionews.library.newsplayer.action.STOP";
	public static final String ACTION_NEXT = "com.lanrelio.audionews.library.newsplayer.action.NEXT";
	public static final String ACTION_PREV = "com.lanrelio.audionews.library.newsplayer.action.PREV";

	/**
	 * One id is shared by the foreground notice and the error notices, so an error replaces what
	 * is shown and cancel(NOTIFICATION_ID) clears either kind.
	 */
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Sent as KEY_PARAM_VOLUME by speak(), so the lower volume only reaches utterances started
	 * after focus was lost with ducking allowed.
	 */
	private static final float DUCK_VOLUME = 0.1f;

	/** Our {@link NotificationManager}. */
	private NotificationManager mNotificationManager;

	/**
	 * An item utterance id is this prefix plus the item position, e.g. "item3" for position 3;
	 * completion and error messages carry the parsed position in arg1.
	 */
	private static final int ON_UTTERANCE_ITEM_COMPLETED = 20;
	private static final int ON_UTTERANCE_ITEM_ERROR = 21;
	private static final String ON_UTTERANCE_ITEM_PREFIX = "item";

	/**
	 * Command echo ids are "cmd_sucess" plus the command code, and no-match prompt ids are
	 * "cmd_failed" plus the recognizer error code; both are parsed back into arg1.
	 */
	private static final int ON_UTTERANCE_COMMAND_COMPLETED = 30;
	private static final int ON_UTTERANCE_COMMAND_FAILED_COMPLETED = 31;
	private static final String ON_UTTERANCE_COMMAND_PREFIX = "cmd_sucess";
	private static final String ON_UTTERANCE_COMMAND_FAILED_PREFIX = "cmd_failed";

	public static final int INVALID_POSITION = -4;

	private AppPreferences appPrefs;

	/** Receiver component for handling media button events. */
	private ComponentName mMediaButtonReceiverComponent;

	/** Bitmap used as default album art for remote controls and notification. */
	private Bitmap mDefaultAlbumArt;

	/** Remote client to receive API 14+ remote control events. */
	private RemoteControlClientCompat mRemoteControlClientCompat;

	/**
	 * Non-null exactly while the service is in the foreground: setUpAsForeground uses it to choose
	 * between notify and startForeground, and relaxResources(true, ...) clears it.
	 */
	private Notification mNotification;

	/** Used to tell the OS that we wish to receive remote control events. */
	private AudioManager mAudioManager;

	/**
	 * Started when speak() picks the voice call stream and stopped whenever SCO is not used or
	 * focus is given up.
	 */
	private BluetoothHelper2 bluetoothHelper;

	/**
	 * Created in onCreate; onUtteranceCompleted and onUtteranceError check it for null before
	 * posting.
	 */
	private Handler mHandler;

	public static final String IMAGE_CACHE_DIR = "tts_thumbs";

	/**
	 * Looked up by an item's image URL when building album art; a miss falls back to
	 * mDefaultAlbumArt.
	 */
	private ImageCache mImageCache;

	/**
	 * Non-null only while registered for call state, which happens only when speak() uses the
	 * voice call stream; unregisterTelephonyStateListener resets it.
	 */
	private MyPhoneStateListener phoneStateListener;

	/**
	 * pause() always sets UserRequest, so focus-loss paths overwrite it with FocusLoss after
	 * pausing; only FocusLoss pauses are resumed on focus gain or when a call ends.
	 */
	private PauseReason mPauseReason = PauseReason.UserRequest;

	/** Indicates if the player can duck (lower its volume). */
	private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

	/**
	 * The list object is never replaced: setup clears and refills it, and positions in utterance
	 * ids and in currentPosition index into it.
	 */
	private final List<PlayerItem> items = new ArrayList<PlayerItem>();

	/**
	 * Created on first use by _startSpeechRecognition and destroyed only in onDestroy.
	 */
	private SpeechRecognizer mSpeechRecognizer;

	/**
	 * Handed to bound clients so they can call the public player methods on this service instance
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	/**
	 * Initializing lasts until onInit; Error means the TTS engine failed to start, and play() then
	 * only reports the state.
	 */
	public enum State {
		Initializing, Error,
		Stopped, Playing, Paused
	}

	private enum AudioFocus {
		NoFocusNoDuck, // we don't have audio focus, and can't duck
		NoFocusCanDuck, // we don't have focus, but can play at a low volume
		Focused // we have full audio focus
	}

	private enum PauseReason {
		UserRequest, // paused by user request
		FocusLoss, // paused because of audio focus loss
	}

	/**
	 * Only one callback is held at a time; onSpeechCommand and onSpeechRecognitionFailed return
	 * true when the client has handled the case, which stops the service's default next or
	 * re-listen step.
	 */
	public interface IPlayerCallback {
		void onStateChange(State state);

		void onPlaying(PlayerItem item, int speechStreamType);
		
		boolean onSpeechCommand(int cmd);

		boolean onSpeechRecognitionFailed(int errorCode);

		void onReadyForSpeech(Bundle params);

		void onEndOfSpeech();
	}

	/**
	 * One entry of the play list; text and lang are what speak() gets, imgUrl and artist feed the
	 * remote control metadata and notification.
	 */
	public static class PlayerItem {
		private final long id;
		private String text;
		private String lang;
		private String imgUrl;
		private String artist;
		private long feedId;

		/**
		 * Always false after construction; only setAudioAd changes it.
		 */
		private boolean isAudioAd;

		public PlayerItem(long id, String text, String lang, String imgUrl, String artist, long feedId) {
			super();
			this.id = id;
			this.text = text;
			this.lang = lang;
			this.imgUrl = imgUrl;
			this.artist = artist;
			this.feedId = feedId;
			this.isAudioAd = false;
		}

		public long getId() {
			return id;
		}

		public String getText() {
			return text;
		}

		public String getLang() {
			return lang;
		}

		public String getImgURL() {
			return imgUrl;
		}

		public String getArtist() {
			return artist;
		}

		public long getFeedId() {
			return feedId;
		}

		public boolean containsAudioAd() {
			return isAudioAd;
		}

		public void setText(String nextText) {
			this.text = nextText;
		}

		/**
		 * Plain concatenation onto the current text; the next play of this item speaks the longer
		 * text.
		 */
		public void appendText(String nextText) {
			this.text = this.text + nextText;
		}

		public void setAudioAd(boolean isAudioAd) {
			this.isAudioAd = isAudioAd;
		}
	}

	/**
	 * Created only on JELLY_BEAN and later in createSpeechRecognizer; mNoSpeechCountDownOn tracks
	 * whether it is running so cancel is called only on a started timer.
	 */
	private CountDownTimer mNoSpeechCountDown;
	/**
	 * Set by play(), setup, clear and stop; PlayerHandler compares it with arg1 to drop
	 * completions of items that are no longer current.
	 */
	private volatile int currentPosition = 0;
	private TextToSpeech mTts;
	private String currentTtsEngine;
	private String currentTtsLang;
	/**
	 * -1 marks no known value; applyEngineByPackageName resets both after a successful engine
	 * switch.
	 */
	private float currentTtsSpeechPitch = -1;
	private float currentTtsSpeechRate = -1;
	private float currentVolume = 1.0f;
	private IPlayerCallback callback;
	/**
	 * Result of the last applyLanguage call; speak() uses its own local of the same name.
	 */
	private boolean isLangAvailable;
	/**
	 * True from startListening until a result, an error or a cancel; speak() and the utterance
	 * onStart cancel recognition while it is true.
	 */
	private volatile boolean isSpeechRecognitionAlive;
	private volatile boolean mNoSpeechCountDownOn = false;

	/**
	 * Holds the service only through a WeakReference, so a message that arrives after the service
	 * is gone is dropped without effect.
	 */
	private static class PlayerHandler extends Handler {
		private final WeakReference<PlayerService> mService;

		PlayerHandler(PlayerService service) {
			mService = new WeakReference<PlayerService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			PlayerService service = mService.get();
			if (service != null) {
				switch (msg.what) {
				case ON_UTTERANCE_ITEM_COMPLETED:
					Log.d(TAG, "ON_UTTERANCE_ITEM_COMPLETED: currentPosition=" + service.getCurrentPos()
							+ ", msg.arg1=" + msg.arg1 + ", mState=" + service.getState()
							+ ", is Recognition Available=" + service.isRecognitionAvailable());
					// Acts only when still Playing and the finished position is both valid and
					// current. Example: item 2 completes after next() already moved to 3, so arg1
					// 2 differs from 3 and the message is ignored.
					if (service.isPlaying() && service.getPlayerItemAtPos(msg.arg1) != null
							&& service.getCurrentPos() == msg.arg1) {
						// With recognition available the service pauses and listens for a command
						// instead of moving on; otherwise it goes straight to the next item.
						if (service.isRecognitionAvailable()) {
							service.startSpeechRecognition();
						} else {
							service.next();
						}
					}
					break;
				case ON_UTTERANCE_ITEM_ERROR:
					Log.d(TAG, "ON_UTTERANCE_ITEM_ERROR: currentPosition=" + service.getCurrentPos() + ", msg.arg1="
							+ msg.arg1 + ", mState=" + service.getState() + ", is Recognition Available="
							+ service.isRecognitionAvailable());
					// An item that failed to speak is skipped the same way, but it never leads to
					// recognition.
					if (service.isPlaying() && service.getPlayerItemAtPos(msg.arg1) != null
							&& service.getCurrentPos() == msg.arg1) {
						service.next();
					}
					break;
				case ON_UTTERANCE_COMMAND_COMPLETED:
					Log.d(TAG, "ON_UTTERANCE_COMMAND_COMPLETED: currentPosition=" + service.getCurrentPos()
							+ ", msg.arg1=" + msg.arg1 + ", mState=" + service.getState());
					State state = service.getState();
					// arg1 is -1 when the id suffix could not be parsed, so such messages are
					// dropped; Stopped or Error states also drop the echoed command.
					if ((state == State.Paused || state == State.Playing) && msg.arg1 >= 0) {
						service.onSpeechCommandProceed(msg.arg1);
					}
					break;
				case ON_UTTERANCE_COMMAND_FAILED_COMPLETED:
					Log.d(TAG, "ON_UTTERANCE_COMMAND_FAILED_COMPLETED: currentPosition=" + service.getCurrentPos()
							+ ", msg.arg1=" + msg.arg1 + ", mState=" + service.getState());
					state = service.getState();
					// The no-match prompt has finished; failure handling goes on with playNext
					// true.
					if ((state == State.Paused || state == State.Playing) && msg.arg1 >= 0) {
						service.onSpeechRecognitionFailedProceed(msg.arg1, true);
					}
					break;
				// Posted by cancelSpeechRecognition(boolean) from another thread; the no-argument
				// form runs here, so playNext is true whatever that caller passed.
				case CANCEL_SPEECH_RECOGNITION:
					service.cancelSpeechRecognition();
					break;
				}
			}
		}
	}

	// Indicates the playback state
	private State mState = State.Initializing;

	// if in initializing state, indicates if service should start playing after
	// its creation
	private boolean mStartPlayingAfterInitialization = false;

	/**
	 * Chosen anew by each speak(): STREAM_VOICE_CALL when Bluetooth SCO started, else
	 * STREAM_MUSIC; also given to onPlaying and used for the ready tone.
	 */
	private int currentStreamType = AudioManager.STREAM_MUSIC;

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Builds an utterance id, e.g. ("item", 5) gives "item5".
	 */
	private static String addUtterancePrefix(String prefix, int id) {
		return prefix + id;
	}

	/**
	 * Checks "item" first, then the command prefix; any other id, including unexpected ones, is
	 * treated as the end of a no-match prompt.
	 */
	private static int getUtteranceMessageType(String utteranceId) {
		return utteranceId.contains(ON_UTTERANCE_ITEM_PREFIX) ? ON_UTTERANCE_ITEM_COMPLETED
				: utteranceId.contains(ON_UTTERANCE_COMMAND_PREFIX) ? ON_UTTERANCE_COMMAND_COMPLETED
						: ON_UTTERANCE_COMMAND_FAILED_COMPLETED;
	}

	/**
	 * Shared by the playing notice (ongoing, with album art) and the error notice (not ongoing, no
	 * large icon); tapping it fires pi.
	 */
	private static Notification createNotification(Context ctx, String strText, int smallIcon, Bitmap largeIcon,
			boolean onGoing, PendingIntent pi) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

		builder.setContentTitle(ctx.getString(R.string.notification_content_title));
		builder.setContentText(strText);
		builder.setSmallIcon(smallIcon);
		builder.setLargeIcon(largeIcon);
		builder.setOngoing(onGoing);
		builder.setContentIntent(pi);

		return builder.getNotification();
	}

	/**
	 * appPrefs must exist before the engine is chosen, and the handler and managers are set up
	 * before TextToSpeech is created, since onInit can arrive afterwards and uses the notification
	 * manager.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();

		appPrefs = new AppPreferences(getApplicationContext());

		// Build the album art bitmap
		mDefaultAlbumArt = BitmapFactory.decodeResource(getResources(),
				R.drawable.empty_photo);
		mImageCache = new ImageCache(this, IMAGE_CACHE_DIR);

		mMediaButtonReceiverComponent = getMediaButtonReceiverComponent();

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		bluetoothHelper = new BluetoothHelper2(getApplicationContext(), mAudioManager, null);

		mHandler = new PlayerHandler(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// On ICE_CREAM_SANDWICH and later the preferred engine from appPrefs is passed in;
			// before that the default engine is built and its name recorded afterwards.
			currentTtsEngine = appPrefs.getTtsEngine();
			mTts = new TextToSpeech(this, this, currentTtsEngine);
		} else {
			mTts = new TextToSpeech(this, this);
			currentTtsEngine = getDefaultEngine();
		}
	}

	/**
	 * Recognition is cancelled without moving on and the state is set to Stopped before resources
	 * are released, so late utterance messages fail the isPlaying check; the engine is shut down
	 * last.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();

		if (isSpeechRecognitionAlive()) {
			// Runs on the main thread here, so the cancel happens at once and a live session is
			// reported to the callback as failed with playNext false.
			cancelSpeechRecognition(false);
		}
		if (mSpeechRecognizer != null) {
			mSpeechRecognizer.destroy();
			mSpeechRecognizer = null;
		}
		mStartPlayingAfterInitialization = false;

		mState = State.Stopped;
		relaxResources(true, true);

		bluetoothHelper.stop();

		unregisterTelephonyStateListener();

		if (mRemoteControlClientCompat != null)
			RemoteControlHelper.unregisterRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
		if (mMediaButtonReceiverComponent != null)
			mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);

		if (mTts != null) {
			mTts.shutdown();
			mTts = null;
		}
	}

	/**
	 * Stops call state updates and clears the field so speak() can register a fresh listener
	 * later.
	 */
	private void unregisterTelephonyStateListener() {
		if (phoneStateListener != null) {
			TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneStateListener = null;
		}
	}

	/**
	 * Unknown or missing actions do nothing; START_NOT_STICKY keeps the system from recreating the
	 * service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_TOGGLE_PLAYBACK.equals(action)) {
				toggle();
			} else if (ACTION_PLAY.equals(action)) {
				play();
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_NEXT.equals(action)) {
				next();
			} else if (ACTION_PREV.equals(action)) {
				previous();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Success moves to Stopped and clears any earlier error notice; if play was asked for while
	 * initializing, an ACTION_PLAY intent replays it from currentPosition through onStartCommand.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			mState = State.Stopped;

			mNotificationManager.cancel(NOTIFICATION_ID);

			if (mStartPlayingAfterInitialization)
				startService(new Intent(ACTION_PLAY, null, getApplicationContext(), getClass()));
			else if (callback != null)
				callback.onStateChange(mState);

		} else {
			Log.e(TAG, "Could not initialize TextToSpeech.");
			mState = State.Error;

			if (callback != null)
				callback.onStateChange(mState);

			// Failure keeps the service in Error and posts an error notice; later play() calls
			// only report Error.
			Intent notificationIntent = ((MyApp) getApplication()).getTtsErrorIntent(TextToSpeech.SUCCESS);
			notifyPlayerError(getString(R.string.tts_unavailable), notificationIntent, status);
		}
	}

	/**
	 * Can be called off the main thread, so the id is turned into a message for PlayerHandler.
	 * Example: "item5" gives what 20 and arg1 5; "cmd_failed7" gives what 31 and arg1 7.
	 */
	@Override
	public void onUtteranceCompleted(String uttId) {
		if (mHandler != null) {
			int what = getUtteranceMessageType(uttId);
			int arg1 = getUtteranceValue(uttId);
			Message internalMsg = mHandler.obtainMessage(what, arg1, 0);
			mHandler.sendMessage(internalMsg);
		}
	}

	/**
	 * Every error is posted as an item error, with the parsed suffix as arg1; the handler then
	 * acts only if that value matches the current playing position.
	 */
	private void onUtteranceError(String uttId) {
		if (mHandler != null) {
			int arg1 = getUtteranceValue(uttId);
			Message internalMsg = mHandler.obtainMessage(ON_UTTERANCE_ITEM_ERROR, arg1, 0);
			mHandler.sendMessage(internalMsg);
		}
	}

	/**
	 * False when no engine exists.
	 */
	public boolean areTTSDefaultsEnforced() {
		return mTts != null && mTts.areDefaultsEnforced();
	}

	/**
	 * Null when no engine exists; onCreate relies on mTts being set just before calling it.
	 */
	public String getDefaultEngine() {
		return mTts != null ? mTts.getDefaultEngine() : null;
	}

	/**
	 * Used by the failure paths, which act only when the engine is silent.
	 */
	public boolean isSpeaking() {
		return mTts != null && mTts.isSpeaking();
	}

	/**
	 * Same as the four-argument form with ACTION_PLAY.
	 */
	public void start(List<PlayerItem> items, int playPos, IPlayerCallback callback) {
        start(items, playPos, callback, ACTION_PLAY);
	}

    /**
     * Loads the list and then plays through a self-sent intent, so the service is also started and
     * not only bound. In Error it posts the notice and reports; in Initializing it sets the flag
     * that onInit replays.
     */
    public void start(List<PlayerItem> items, int playPos, IPlayerCallback callback, String action) {
        setup(items, playPos, callback);
        if (mState == State.Error) {
            Intent notificationIntent = ((MyApp) getApplication()).getTtsErrorIntent(TextToSpeech.SUCCESS);
            notifyPlayerError(getString(R.string.tts_unavailable), notificationIntent, TextToSpeech.ERROR);

            if (this.callback != null)
                this.callback.onStateChange(mState);
        } else if (mState == State.Initializing) {
            Log.i(TAG, "Cannot set language yet cause TTS is still initializing...");
            mStartPlayingAfterInitialization = true;
        } else {
            startService(new Intent(action, null, getApplicationContext(), getClass()));
        }
    }
	
	/**
	 * Stops speech and leaves the foreground but keeps audio focus and SCO; playPos is not checked
	 * here, play() does that and stops on an out-of-range value.
	 */
	public void setup(List<PlayerItem> items, int playPos, IPlayerCallback callback)
    {
        // A failed or still starting engine keeps its state, which start() checks.
        if (mState != State.Error && mState != State.Initializing)
            mState = State.Stopped;
        relaxResources(true, false);
        // A replaced callback hears the current state once before it is dropped; passing the same
        // callback again sends nothing.
        if (this.callback != null && this.callback != callback)
            this.callback.onStateChange(mState);
        this.callback = callback;
        this.items.clear();
        this.items.addAll(items);
        currentPosition = playPos;
    }
	
	/**
	 * Adds to the end without touching currentPosition, so the current item keeps its place.
	 */
	public void appendItems(List<PlayerItem> items) {
		this.items.addAll(items);
	}

	/**
	 * stop() runs first so the old callback still hears Stopped before it is dropped.
	 */
	public void clear() {
        stop();
		this.items.clear();
		currentPosition = 0;
		callback = null;
	}

	public IPlayerCallback getCallback() {
		return callback;
	}

	/**
	 * Replaces any earlier callback; there is a single slot.
	 */
	public void addCallback(IPlayerCallback callback) {
		this.callback = callback;
	}

	/**
	 * Clears the slot only if the given instance is the one held, so a stale client cannot remove
	 * a newer one.
	 */
	public void removeCallback(IPlayerCallback callback) {
		if (this.callback == callback) {
			this.callback = null;
		}
	}

	/**
	 * Returns a new list, so changing it does not touch the play list.
	 */
	public List<PlayerItem> getPlayList() {
		return new ArrayList<PlayerItem>(items);
	}

	public int getCurrentPos() {
		return currentPosition;
	}

	/**
	 * Null unless Playing or Paused and the position is in range; getCurrentSpeechCmds passes this
	 * to subclasses, so they get null when idle.
	 */
	public PlayerItem getCurrentPlayingItem() {
		return mState != State.Playing && mState != State.Paused || currentPosition < 0
				|| currentPosition >= items.size() ? null : items.get(currentPosition);
	}

	public int getCurrentStreamType() {
		return currentStreamType;
	}

	public State getState() {
		return mState;
	}

	public boolean isPlaying() {
		return getState() == State.Playing;
	}

	public abstract String getVoiceCommandText(Context ctx, Locale locale, int command);
	public abstract String getVoiceCommandText(Resources res, int command);

	/**
	 * Null for any position outside 0 to size - 1.
	 */
	PlayerItem getPlayerItemAtPos(int pos) {
		return pos >= 0 && pos < items.size() ? items.get(pos) : null;
	}

	/**
	 * speak() flushes the queue and says the whole text, so resuming after a pause starts the
	 * current item from its beginning.
	 */
	void play() {
		play(currentPosition);
	}

	public void pause() {
		pause(false);
	}

	/**
	 * Initializing only cancels the pending start; Playing becomes Paused with speech stopped but
	 * the foreground notice kept; Stopped, Paused and Error are left as they are.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void pause(boolean giveUpAudioFocus) {
		if (mState == State.Initializing)
			mStartPlayingAfterInitialization = false;
		else if (mState == State.Playing) {
			mState = State.Paused;
			mPauseReason = PauseReason.UserRequest;
			// With false, SCO, the call listener and audio focus stay held, so a later play can
			// speak at once.
			relaxResources(false, giveUpAudioFocus);
			if (callback != null)
				callback.onStateChange(mState);
			
			if (mRemoteControlClientCompat != null)
				mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
		}
	}

	/**
	 * Releases foreground, speech, SCO, call listener and focus in every state, then calls
	 * stopSelf, which ends the started state; bound clients still keep the service alive.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void stop() {
		if (mState == State.Initializing)
			mStartPlayingAfterInitialization = false;

		relaxResources(true, true);

		if (mRemoteControlClientCompat != null)
			mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);

		// The callback is told only on an actual change, and the position resets to 0 before the
		// service stops itself. A starting engine stays Initializing, as onInit ends that state.
		if (mState != State.Stopped && mState != State.Initializing) {
			mState = State.Stopped;
			if (callback != null)
				callback.onStateChange(mState);
		}
		currentPosition = 0;
		stopSelf();
	}

	/**
	 * Playing, Initializing and Error go to pause(), which only acts on Playing or Initializing.
	 */
	public void toggle() {
		if (mState == State.Paused || mState == State.Stopped) {
			play();
		} else
			pause();
	}

	/**
	 * From position 0 this asks for -1, which play() handles by stopping.
	 */
	public void previous() {
		if (mState == State.Playing || mState == State.Paused) {
			int prevPos = currentPosition - 1;
			play(prevPos);
		}
	}

	/**
	 * Past the end play() stops. Example: with 5 items at position 4, play(5) falls out of range
	 * and calls stop().
	 */
	public void next() {
		if (mState == State.Playing || mState == State.Paused) {
			int nextPos = currentPosition + 1;
			play(nextPos);
		}
	}

	public void first() {
		if (mState == State.Playing || mState == State.Paused) {
			play(0);
		}
	}

	/**
	 * With an empty list this asks for -1, which stops playback.
	 */
	public void last() {
		if (mState == State.Playing || mState == State.Paused) {
			play(items.size() - 1);
		}
	}

	/**
	 * Handles four cases: queue the start while initializing, report Error, speak an in-range
	 * item, or stop for an out-of-range position.
	 */
	@SuppressLint("InlinedApi")
	public void play(int position) {
		if (mState == State.Initializing) {
			mStartPlayingAfterInitialization = true;
		} else if (mState == State.Error) {
			Log.e(TAG, "Play service failed due some initilization errors!");
			giveUpAudioFocus();
			if (callback != null)
				callback.onStateChange(mState);
		} else if (position >= 0 && position < items.size()) {
			currentPosition = position;
			PlayerItem playingItem = items.get(currentPosition);

			// Empty text skips ahead with next(); next() only moves on when already Playing or
			// Paused, so from Stopped an empty item ends the call without speaking.
			if (playingItem.getText() == null || playingItem.getText().length() == 0) {
				Log.w(TAG, "Trying to play an item with empty text! Item ID:" + playingItem.getId());
				next();
			} else {
				HashMap<String, String> hashParams = new HashMap<String, String>();

				// The position goes into the utterance id so the completion can be matched to this
				// item.
				hashParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, addUtterancePrefix(
						ON_UTTERANCE_ITEM_PREFIX, position));
				
				// The state becomes Playing only when speak() accepted the text; a refusal leaves
				// Stopped with all resources released.
				if (speak(playingItem.getText(), playingItem.getLang(), hashParams)) {
                    mState = State.Playing;

                    // If we have a media button receiver, update the remote control state and metadata
                    if (mMediaButtonReceiverComponent != null) {
						mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);

                        // Built and registered once, then reused by later plays.
                        if (mRemoteControlClientCompat == null) {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                            intent.setComponent(mMediaButtonReceiverComponent);
                            mRemoteControlClientCompat =
                                    new RemoteControlClientCompat(
                                            PendingIntent.getBroadcast(getApplicationContext(),
                                                    0 /* requestCode, ignored */, intent, 0 /* flags */));
                            RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
                        }

                        mRemoteControlClientCompat.setPlaybackState(
                                RemoteControlClient.PLAYSTATE_PLAYING);

                        mRemoteControlClientCompat.setTransportControlFlags(
                                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                                        RemoteControlClient.FLAG_KEY_MEDIA_STOP);

                        // Update the remote controls
                        Bitmap mCacheBitmap = null;
                        Bitmap mDummyAlbumArtMetaEditor = null;
                        Bitmap mDummyAlbumArtNotification = null;
                        // Uses the cached image for the item's URL when present, else the default
                        // art; the metadata editor and the notification each get their own mutable
                        // copy.
                        if (playingItem.getImgURL() != null &&
                                (mCacheBitmap = mImageCache.getBitmapFromDiskCache(playingItem.getImgURL())) != null) {
                            mDummyAlbumArtMetaEditor =
                                    mCacheBitmap.copy(mCacheBitmap.getConfig(),
                                            true);
                            mDummyAlbumArtNotification =
                                    mCacheBitmap.copy(mCacheBitmap.getConfig(),
                                            true);
                        } else {
                            mDummyAlbumArtMetaEditor =
                                    mDefaultAlbumArt.copy(mDefaultAlbumArt.getConfig(),
                                            true);
                            mDummyAlbumArtNotification =
                                    mDefaultAlbumArt.copy(mDefaultAlbumArt.getConfig(),
                                            true);
                        }

                        RemoteControlClientCompat.MetadataEditorCompat metaEditor = mRemoteControlClientCompat.editMetadata(true);
                        // The full item text is shown as the title.
                        metaEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, playingItem.getText());
                        if (playingItem.getArtist() != null) metaEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, playingItem.getArtist());
                        if (mDummyAlbumArtMetaEditor != null)
                            metaEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mDummyAlbumArtMetaEditor);
                        metaEditor.apply();

                        // Start foreground service to avoid unexpected kill
                        setUpAsForeground(playingItem.getText(), mDummyAlbumArtNotification);
                    }
                    // Reports the stream type speak() just chose for this item.
                    if (callback != null)
                        callback.onPlaying(playingItem, currentStreamType);
                } else {
                    mState = State.Stopped;
                    relaxResources(true, true);
                }
			}

		} else {
			stop();
			if (callback != null)
				callback.onStateChange(mState);
		}
	}

	/**
	 * Public entry with no utterance id, so its end is not matched to any item or command.
	 */
	public boolean speak(String text, String textLang) {
		HashMap<String, String> hashParams = new HashMap<String, String>();
		return speak(text, textLang, hashParams);
	}

	/**
	 * QUEUE_FLUSH drops whatever the engine is speaking or has queued.
	 */
	private boolean speak(String text, String textLang, HashMap<String, String> params) {
		return speak(text, textLang, TextToSpeech.QUEUE_FLUSH, params);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean speak(String text, String textLang, int queueMode, HashMap<String, String> params) {
		boolean ret = true;
		
		if (!appPrefs.isTtsEnabled()) {
			Log.d(TAG, "Tts is not enabled!");
			ret = false;
		} else {
		    // Listening and speaking must not overlap, so a live recognition is cancelled first
		    // without moving on.
		    if (isSpeechRecognitionAlive()) {
                Log.w(TAG, "Unexpected state: Tts engine will speak at same time as speech recognition process! Speech recognition will be cancelled!");
                cancelSpeechRecognition(false);
            }
			if (mTts == null || text == null || mState == State.Initializing) {
				ret = false;
			} else {
				// Its result is not checked; an engine switch resets the cached language so
				// applyLanguage sets it again.
				applyEngineByPackageName(appPrefs.getTtsEngine());

				if (params == null)
					params = new HashMap<String, String>();

				boolean isLangAvailable;
				// In automatic mode the item's own language is used; a null one posts an
				// unknown-language notice and nothing is spoken.
				if (appPrefs.isToSetLangAutomatically()) {
				    if (textLang != null)
				        isLangAvailable = applyLanguage(textLang);
				    else {
				        isLangAvailable = false;				        
                        Intent notificationIntent = ((MyApp) getApplication()).getTtsErrorIntent(TextToSpeech.LANG_NOT_SUPPORTED);
                        notifyPlayerError(getString(R.string.tts_unknown_lang), notificationIntent, TextToSpeech.LANG_NOT_SUPPORTED);
				    }
				}
				else
					isLangAvailable = applyLanguage(appPrefs.getTtsLang());

				if (!isLangAvailable) {
				    ret = false;
				} else {
					applySpeechPitch(appPrefs.getTtsPitch());
					applySpeechRate(appPrefs.getTtsSpeechRate());

					// Bluetooth is used only when the preferences allow a headset, report an SCO
					// device connected, and SCO is available off call.
					if (isBluetoothAvailable()) {
						currentStreamType = AudioManager.STREAM_VOICE_CALL;
					} else {
						currentStreamType = AudioManager.STREAM_MUSIC;
					}

					if (currentStreamType == AudioManager.STREAM_VOICE_CALL) {
						// If SCO cannot start, output falls back to the music stream and the call
						// listener is dropped.
						boolean result = bluetoothHelper.start();
						if (!result) {
							bluetoothHelper.stop();
							currentStreamType = AudioManager.STREAM_MUSIC;
							unregisterTelephonyStateListener();
						}
					} else {
						bluetoothHelper.stop();
						unregisterTelephonyStateListener();
					}
					
					// The volume key is sent only above HONEYCOMB.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
						params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(currentVolume));
					}
					
                    params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(currentStreamType));					
					
					// Focus is asked for only on the music stream; on the voice call stream a call
					// state listener is registered once instead, which pauses on ringing.
					if (currentStreamType != AudioManager.STREAM_VOICE_CALL) {
						tryToGetAudioFocus(currentStreamType);
					} else if (phoneStateListener == null) {
						TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						phoneStateListener = new MyPhoneStateListener();
						telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
					}

					// Text passes through TextToSpeechUtils.formatText before the engine gets it.
					mTts.speak(TextToSpeechUtils.formatText(text), queueMode, params);
				}
			}
		}

		return ret;
	}

	/**
	 * Releases resources used by the service for playback. This includes the
	 * "foreground service" status and notification, the ongoing speech and
	 * possibly the audio focus.
	 * 
	 * @param stopForeground
	 *            Indicates whether the foreground state should be left
	 * @param giveUpAudioFocus
	 *            Indicates whether the bluetooth SCO, the call state listener
	 *            and the audio focus should also be released
	 */
	private void relaxResources(boolean stopForeground, boolean giveUpAudioFocus) {
		// stop being a foreground service
		if (stopForeground) {
			// true also removes the ongoing notification.
			stopForeground(true);
			mNotification = null;
		}
		// stop any ongoing speech
		if (mTts != null) {
			// Stops current speech and anything queued.
			mTts.stop();
		}

		if (giveUpAudioFocus) {
			bluetoothHelper.stop();
			unregisterTelephonyStateListener();
			giveUpAudioFocus();
		}
	}

	/**
	 * Applies the current focus state: with no focus and no ducking a Playing player is paused as
	 * a focus loss; with focus or ducking the volume for the next speak is set and a focus-loss
	 * pause resumes.
	 */
	private void configAndStartMediaPlayer() {
		// If we don't have audio focus and can't duck, we have to pause.
		if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
			Log.d(TAG, "mAudioFocus == AudioFocus.NoFocusNoDuck");
			if (mState == State.Playing) {
                cancelSpeechRecognition(false);
				// pause() sets UserRequest, so the reason is overwritten after it.
				pause(false);
				mPauseReason = PauseReason.FocusLoss;
			}
		} else { // we have audio focus:
			if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
				Log.d(TAG, "mAudioFocus == AudioFocus.NoFocusCanDuck");
				currentVolume = DUCK_VOLUME; // we'll be relatively
												// quiet
			} else {
				Log.d(TAG, "mAudioFocus == Focused");
				currentVolume = 1.0f;
			}

			// play() restarts the current item, so the new volume applies from the start of the
			// resumed text.
			if (mState == State.Paused && mPauseReason == PauseReason.FocusLoss) {
				this.play();
			}
		}
	}

	/**
	 * A null text gives an empty content line; the tap target is the main activity intent from the
	 * application.
	 */
	private void setUpAsForeground(String text, Bitmap largeIcon) {
		String s;
		if (text != null)
			s = text;
		else
			s = "";
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, ((MyApp) getApplication())
				.getMainActivityIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification newNotification = createNotification(getApplicationContext(), s, R.drawable.ic_stat_speaker_louder,
				largeIcon, true, pi);
		// Already in the foreground, so only the content is updated under the same id.
		if (mNotification != null) {
			// Already in foreground, so just update the existing notification.
			mNotificationManager.notify(NOTIFICATION_ID, newNotification);
		} else {
			startForeground(NOTIFICATION_ID, newNotification);
		}
		mNotification = newNotification;
	}

	/**
	 * Posted under the shared id, so it takes the place of a playing notice; being not ongoing,
	 * the user can dismiss it.
	 */
	private void notifyPlayerError(String strText, Intent notificationIntent, int errorCode) {
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
		Notification errorNotification = createNotification(getApplicationContext(), strText,
				R.drawable.ic_stat_speaker_off, null, false, pi);
		mNotificationManager.notify(NOTIFICATION_ID, errorNotification);
	}

	/**
	 * Focus is marked lost only if it was held and the release was granted; otherwise the field is
	 * left alone.
	 */
	private void giveUpAudioFocus() {
		if (mAudioFocus == AudioFocus.Focused && abandonFocus()) {
			mAudioFocus = AudioFocus.NoFocusNoDuck;
		}
	}

	private void tryToGetAudioFocus(int audioStreamType)
    {
        tryToGetAudioFocus(audioStreamType, AudioManager.AUDIOFOCUS_GAIN);
    }

	/**
	 * Nothing is asked when focus is already held; a denied request leaves mAudioFocus as it was.
	 */
	private void tryToGetAudioFocus(int audioStreamType, int audioFocusType) {
		if (mAudioFocus != AudioFocus.Focused) {
			if (requestFocus(audioStreamType, audioFocusType)) {
				mAudioFocus = AudioFocus.Focused;
			}
		}
	}

	/**
	 * Acquires requestAudioFocus.
	 * 
	 * @return true if AudioFocusRequest is granted.
	 */
	private boolean requestFocus(int audioStreamType, int audioFocusType) {
		// Registers this service as the focus listener, so later changes arrive in
		// onAudioFocusChange.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(this, audioStreamType, audioFocusType);
	}

	/**
	 * Releases the audio focus acquired through requestFocus.
	 * 
	 * @return true if releasing requestAudioFocus was successful.
	 */
	private boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
	}

	/**
	 * All focus changes are ignored while recognition is available for the current item; other
	 * change codes, such as transient gains, are ignored too.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
        if (!isRecognitionAvailable()) {
    		switch (focusChange) {
    		case AudioManager.AUDIOFOCUS_GAIN:
    			onGainedAudioFocus();
    			break;
    		case AudioManager.AUDIOFOCUS_LOSS:
    		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
    			onLostAudioFocus(false);
    			break;
    		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
    			onLostAudioFocus(true);
    			break;
    		}
        }
	}

	/**
	 * Marks full focus, which sets volume 1.0 and resumes a focus-loss pause.
	 */
	void onGainedAudioFocus() {
		mAudioFocus = AudioFocus.Focused;

		// restart media player with new focus settings
		configAndStartMediaPlayer();
	}

	/**
	 * Only a Playing player reacts; a Paused one keeps its reason and waits for a gain.
	 */
	void onLostAudioFocus(boolean canDuck) {
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

		// start/restart/pause media player with new focus settings
		if (mState == State.Playing) {
			configAndStartMediaPlayer();
		}
	}

	/**
	 * Returns true when packageEng is null or a switch succeeded; when the name matches the
	 * current one, result stays ERROR and false is returned.
	 */
	private boolean applyEngineByPackageName(String packageEng) {
		boolean ret = true;

		if (packageEng != null) {
			int result = TextToSpeech.ERROR;
			if (currentTtsEngine == null || currentTtsEngine.compareToIgnoreCase(packageEng) != 0) {
				Log.d(TAG, "Changing TTS Engine to:" + packageEng);
				// The name is recorded before the switch, so a failed switch is not tried again on
				// the next speak with the same name.
				currentTtsEngine = packageEng;

				result = mTts.setEngineByPackageName(packageEng);

				if (result == TextToSpeech.SUCCESS) {
					currentTtsLang = null;
					currentTtsSpeechPitch = -1;
					currentTtsSpeechRate = -1;
				}
			}

			ret = result == TextToSpeech.SUCCESS;
		}

		return ret;
	}
	
	/**
	 * Returns false for a null tag; an unchanged tag (ignoring case) skips setLanguage and counts
	 * as success.
	 */
	@SuppressLint("NewApi")
	private boolean applyLanguage(String ttsLang) {
		if (ttsLang == null)
			return false;

		int result = TextToSpeech.SUCCESS;
		if (currentTtsLang == null || currentTtsLang.compareToIgnoreCase(ttsLang) != 0) {
			Log.d(TAG, "Changing TTS Lang to:" + ttsLang);

			Locale lang = Utils.getLocale(ttsLang);
			result = mTts.setLanguage(lang);
		}

		// Missing data and unsupported language each post their own notice and leave
		// currentTtsLang unchanged, so the next call tries again; any other result counts as
		// available.
		if (result == TextToSpeech.LANG_MISSING_DATA) {
			Log.w(TAG, "Language data is missing. Error Code:" + result);
			isLangAvailable = false;
			Intent notificationIntent = ((MyApp) getApplication()).getTtsErrorIntent(TextToSpeech.LANG_MISSING_DATA);
			notifyPlayerError(getString(R.string.tts_unavailable), notificationIntent, result);
		} else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
			Log.w(TAG, "Language data is not supported. Error Code:" + result);
			isLangAvailable = false;
			Intent notificationIntent = ((MyApp) getApplication()).getTtsErrorIntent(TextToSpeech.LANG_NOT_SUPPORTED);
			notifyPlayerError(getString(R.string.tts_lang_not_supported), notificationIntent, result);
		} else {
			isLangAvailable = true;
			currentTtsLang = ttsLang;
			// A usable language clears any earlier error notice, which shares the same id.
			mNotificationManager.cancel(NOTIFICATION_ID);

			// From ICE_CREAM_SANDWICH_MR1 the progress listener is set again on every successful
			// call; older versions use this service's onUtteranceCompleted. Both feed the same
			// handler messages.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
					@Override
					public void onStart(String utteranceId) {
						Log.d(TAG, "UtteranceProgressListener.onStart");
                        // Speech that starts while the recognizer listens ends the recognition
                        // without moving on.
                        if (isSpeechRecognitionAlive()) {
                            Log.w(TAG, "Unexpected state: Tts engine will speak at same time as speech recognition process! Speech recognition will be cancelled!");
                            cancelSpeechRecognition(false);
                        }
					}

					@Override
					public void onDone(String utteranceId) {
						Log.d(TAG, "UtteranceProgressListener.onDone");
						onUtteranceCompleted(utteranceId);
					}

					@Override
					public void onError(String utteranceId) {
						Log.d(TAG, "UtteranceProgressListener.onError");
						onUtteranceError(utteranceId);
					}
					
                    // The overload with an error code is routed the same way as the one without.
                    @Override
                    public void onError(String utteranceId, int errorCode) {
                        Log.d(TAG, "UtteranceProgressListener.onError:" + errorCode);
                        onUtteranceError(utteranceId);
                    }
				});
			} else {
				mTts.setOnUtteranceCompletedListener(this);
			}
		}

		return isLangAvailable;
	}

	/**
	 * Skips the call when the value equals currentTtsSpeechPitch; a failed set is only logged.
	 */
	private void applySpeechPitch(float value) {
		if (mTts != null && value != currentTtsSpeechPitch) {
			Log.d(TAG, "Changing Pitch to: " + value);
			if (mTts.setPitch(value) == TextToSpeech.ERROR)
				Log.w(TAG, "Cannot set Pitch!");
		}
	}

	/**
	 * Skips the call when the value equals currentTtsSpeechRate; a failed set is only logged.
	 */
	private void applySpeechRate(float value) {
		if (mTts != null && value != currentTtsSpeechRate) {
			Log.d(TAG, "Changing Speech Rate to: " + value);
			if (mTts.setSpeechRate(value) == TextToSpeech.ERROR)
				Log.w(TAG, "Cannot set Speech Rate!");
		}
	}

	/**
	 * Null when no language is saved in the preferences.
	 */
	private Locale getTtsLocale() {
		Locale ret = null;
		String ttsLang = appPrefs.getTtsLang();
		if (ttsLang != null) {
			ret = Utils.getLocale(ttsLang);
		}
		return ret;
	}

	/**
	 * All three conditions must hold; otherwise speak() uses STREAM_MUSIC.
	 */
	private boolean isBluetoothAvailable() {
		return appPrefs.isBluetoothHeadsetEnabled() && appPrefs.isSCODeviceConnected()
				&& bluetoothHelper.isBluetoothScoAvailableOffCall();
	}

	/**
	 * Used only on the voice call stream: ringing pauses a Playing player as a focus loss, and
	 * idle resumes any focus-loss pause; off hook changes nothing.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				Log.d("DEBUG", "MyPhoneStateListener state change: IDLE");
				// resume playback paused by the call
				if (mState == State.Paused && mPauseReason == PauseReason.FocusLoss) {
			        play();
                }
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.d("DEBUG", "MyPhoneStateListener state change: RINGING");
				if (mState == State.Playing) {
                    cancelSpeechRecognition(false);
					pause(false);
					mPauseReason = PauseReason.FocusLoss;
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.d("DEBUG", "MyPhoneStateListener state change: OFFHOOK");
				break;
			}
		}
	}

	/**
	 * Needs recognition enabled in the preferences, a recognizer on the device, and commands for
	 * the current item as checked by ArrayUtils.Any.
	 */
	public boolean isRecognitionAvailable() {
		return appPrefs.isSpeechRecognitionEnabled() && SpeechRecognizer.isRecognitionAvailable(this)
				&& ArrayUtils.Any(getCurrentSpeechCmds());
	}
	
	public boolean isSpeechRecognitionAlive() {
	    return isSpeechRecognitionAlive;
	}
	
	/**
	 * Does nothing while a session is live; pause() acts only on Playing, so from Paused it just
	 * starts listening.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void startSpeechRecognition() {
		if (!isSpeechRecognitionAlive()) {
			pause(false);
			_startSpeechRecognition();
		}
	}

	/**
	 * The recognizer is made only when recognition is available; isSpeechRecognitionAlive is set
	 * only if listening actually started.
	 */
	private void _startSpeechRecognition() {
		if (isRecognitionAvailable() && mSpeechRecognizer == null)
			createSpeechRecognizer();
		if (mSpeechRecognizer != null) {
			Log.d(TAG, "starting speech recognition");
			mSpeechRecognizer.startListening(getSpeechRecognizerIntent());
			isSpeechRecognitionAlive = true;
		}
	}
	
	public void cancelSpeechRecognition() {
		cancelSpeechRecognition(true);
	}
	
    /**
     * Recognizer calls are run on the main thread; from any other thread a
     * CANCEL_SPEECH_RECOGNITION message is posted instead.
     */
    public void cancelSpeechRecognition(boolean playNext) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cancelSpeechRecognition(false, playNext);
        } else {
            Message internalMsg = mHandler.obtainMessage(CANCEL_SPEECH_RECOGNITION);
            mHandler.sendMessage(internalMsg);
        }
    }

	/**
	 * The alive flag is read before it is cleared, so a failure is reported only if a session was
	 * live and no command had been found.
	 */
	public void cancelSpeechRecognition(boolean anyCmdDetected, boolean playNext) {
	    boolean isAlive = isSpeechRecognitionAlive();
		if (mSpeechRecognizer != null) {
			mSpeechRecognizer.stopListening();
			mSpeechRecognizer.cancel();
			isSpeechRecognitionAlive = false;
		}
		if (mNoSpeechCountDownOn) {
			mNoSpeechCountDownOn = false;
			mNoSpeechCountDown.cancel();
		}
		if (isAlive)
		    if (!anyCmdDetected)
		        onSpeechRecognitionFailed(-1, playNext);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
    public void onReadyForSpeech(Bundle params) {
        Log.d(TAG, "SpeechRecognizer.onReadyForSpeech");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mNoSpeechCountDownOn = true;
			mNoSpeechCountDown.start();
		} else if (currentStreamType == AudioManager.STREAM_VOICE_CALL) {
			playSpeechReadyTone(null, AudioManager.STREAM_VOICE_CALL);		
		}
		else {
			playSpeechReadyTone(null);
		}	
		notifyReadyForSpeech(params);
	}

	/**
	 * Speech has begun, so the no-speech timer is stopped.
	 */
	@Override
	public void onBeginningOfSpeech() {
		Log.d(TAG, "SpeechRecognizer.onBeginningOfSpeech");
		if (mNoSpeechCountDownOn) {
			mNoSpeechCountDownOn = false;
			mNoSpeechCountDown.cancel();
		}
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
		Log.d(TAG, "SpeechRecognizer.onEndOfSpeech");
		if (callback != null)
            callback.onEndOfSpeech();
	}

	/**
	 * The flag is cleared before the failure step, whose guard needs recognition to be over.
	 */
	@Override
	public void onError(int errorCode) {
		Log.d(TAG, "SpeechRecognizer.onError: " + errorCode);
		if (mNoSpeechCountDownOn) {
			mNoSpeechCountDownOn = false;
			mNoSpeechCountDown.cancel();
		}
		isSpeechRecognitionAlive = false;
		onSpeechRecognitionFailed(errorCode, true);
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		Log.d(TAG, "SpeechRecognizer.onEvent. Event Type:" + eventType);
	}

	/**
	 * A partial result is matched the same way as a final one.
	 */
	@Override
	public void onPartialResults(Bundle partialResults) {
		Log.d(TAG, "SpeechRecognizer.onPartialResults");
		if (partialResults != null) {
			ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			String strLang = partialResults.getString(RecognizerIntent.EXTRA_LANGUAGE);
			VoiceCommand cmd = getSpeechCmd(matches, strLang);
			if (cmd != null) {
                // A partial result that already matches stops listening early; the cancel is told
                // a command was detected, so no failure is reported before the command is acted on.
                cancelSpeechRecognition(true, false);
                onSpeechCommand(cmd);
			}
		}
	}

	/**
	 * The flag is cleared first; a null bundle or no match is handled as ERROR_NO_MATCH with
	 * playNext true.
	 */
	@Override
	public void onResults(Bundle results) {
		Log.d(TAG, "SpeechRecognizer.onResults");
		isSpeechRecognitionAlive = false;
		if (results != null) {
			ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			String strLang = results.getString(RecognizerIntent.EXTRA_LANGUAGE);
			VoiceCommand cmd = getSpeechCmd(matches, strLang);
			if (cmd != null)
				onSpeechCommand(cmd);
			else
			    onSpeechRecognitionFailed(SpeechRecognizer.ERROR_NO_MATCH, true);
		} else 
            onSpeechRecognitionFailed(SpeechRecognizer.ERROR_NO_MATCH, true);
	}
	
	/**
	 * Fills in the recognition language when the bundle lacks it, using a new bundle if none was
	 * given.
	 */
	private void notifyReadyForSpeech(Bundle params) {
        if (callback != null) {
            if (params == null)
                params = new Bundle();
            if (!params.containsKey(RecognizerIntent.EXTRA_LANGUAGE))
                params.putString(RecognizerIntent.EXTRA_LANGUAGE, getSpeechRecognizerIntentLanguage());
            callback.onReadyForSpeech(params);
        }		
	}
	
	/**
	 * Speaks the matched command back with a command id; its completion message calls
	 * onSpeechCommandProceed, and if speak() refuses, that runs at once. Example: recognized
	 * French, TTS set to English, so the English command text is spoken.
	 */
	private void onSpeechCommand(VoiceCommand vc) {
		Log.d(TAG, "onSpeechCommand:" + vc.getCmd() + ", Text:" + vc.getText());
		HashMap<String, String> hashParams = new HashMap<String, String>();

		hashParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, addUtterancePrefix(
				ON_UTTERANCE_COMMAND_PREFIX, vc.getCmd()));

		Locale ttsLocale = getTtsLocale();
		Locale vcLocale = Utils.getLocale(vc.getLang());
		// Echo the command in the TTS language when it differs from the recognized one
		if (vcLocale != null && ttsLocale != null && !vcLocale.getLanguage().equalsIgnoreCase(ttsLocale.getLanguage())) {
			String strText = getVoiceCommandText(this, ttsLocale, vc.getCmd());
			if (!speak(strText, ttsLocale.toString(), hashParams))
				onSpeechCommandProceed(vc.getCmd());
		} else {
			if (!speak(vc.getText(), vc.getLang(), hashParams))
				onSpeechCommandProceed(vc.getCmd());
		}
	}
	
	/**
	 * Returns the callback's answer, or false with no callback; the service itself does nothing
	 * more with the command.
	 */
	public boolean onSpeechCommandProceed(int cmd) {
        boolean handledByCallingInstance = false;
        if (callback != null) {
            handledByCallingInstance = callback.onSpeechCommand(cmd);
        }
        return handledByCallingInstance;
	}

    /**
     * Runs only once listening and speaking have both ended. With no match and repeat on, a prompt
     * in the device locale is spoken whose completion continues the failure step; otherwise that
     * step runs at once.
     */
    private void onSpeechRecognitionFailed(int errorCode, boolean playNext) {
		Log.d(TAG, "onSpeechRecognitionFailedProceed. Error: " + errorCode);
		if (!isSpeechRecognitionAlive() && !isSpeaking()) {
			if (errorCode == SpeechRecognizer.ERROR_NO_MATCH && appPrefs.isSpeechRecognitionRepeatOnNoMatch()) {
				HashMap<String, String> hashParams = new HashMap<String, String>();
				hashParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, addUtterancePrefix(
						ON_UTTERANCE_COMMAND_FAILED_PREFIX, errorCode));
				Locale locale = Locale.getDefault();
				Resources res = Utils.getLocaleResources(getApplicationContext(),
						locale, new DisplayMetrics());
				if (!speak(res.getString(R.string.speech_recognizer_failed_no_match_repeat), locale
						.toString(), hashParams)) {
				    onSpeechRecognitionFailedProceed(errorCode, playNext);		    
				}
			} else {
			    onSpeechRecognitionFailedProceed(errorCode, playNext);
			}		
		}
    }
    /**
     * The callback gets the first say; if unhandled, a no match with repeat on listens again, else
     * next() runs when playNext is true and the player is Playing or Paused.
     */
    private void onSpeechRecognitionFailedProceed(int errorCode, boolean playNext) {
        if (!isSpeechRecognitionAlive() && !isSpeaking()) {
            boolean handledByCallingInstance = false;
            if (callback != null) {
                handledByCallingInstance = callback.onSpeechRecognitionFailed(errorCode);
            }
            if (!handledByCallingInstance) {
                if (errorCode == SpeechRecognizer.ERROR_NO_MATCH && appPrefs.isSpeechRecognitionRepeatOnNoMatch()) {
                    startSpeechRecognition();
                } else {
                    State state = getState();
                    if (playNext && (state == State.Playing || state == State.Paused)) {
                        next();
                    }
                }
            }
        }
    }

    /**
     * Picks the prefix by the same order as getUtteranceMessageType and returns its numeric
     * suffix.
     */
    private static int getUtteranceValue(String uttID) {
        return uttID.contains(ON_UTTERANCE_ITEM_PREFIX) ? getUtteranceValue(ON_UTTERANCE_ITEM_PREFIX, uttID)
                : uttID.contains(ON_UTTERANCE_COMMAND_PREFIX) ? getUtteranceValue(ON_UTTERANCE_COMMAND_PREFIX, uttID)
                        : getUtteranceValue(ON_UTTERANCE_COMMAND_FAILED_PREFIX, uttID);
    }

    /**
     * replaceFirst treats the prefix as a regex, which is fine for these letter and underscore
     * prefixes. Example: "cmd_failed7" gives "7", so 7; a non-numeric rest gives -1.
     */
    private static int getUtteranceValue(String prefix, String key) {
        String strValue = key.replaceFirst(prefix, "");
        return Utils.isParsableToInt(strValue) ? Integer.parseInt(strValue) : -1;
    }

	/**
	 * Null for null matches; a null language falls back to the recognition language; command texts
	 * come from resources in that locale.
	 */
	private VoiceCommand getSpeechCmd(ArrayList<String> matches, String strLang) {
		VoiceCommand ret = null;
		if (matches == null)
			return null;

		if (strLang == null)
			strLang = getSpeechRecognizerIntentLanguage();
		Locale locale = Utils.getLocale(strLang);

		List<Integer> lCommands = getCurrentSpeechCmds();
		if (lCommands != null && lCommands.size() > 0) {
			Resources locResources = Utils.getLocaleResources(this, locale,
					new DisplayMetrics());
			// Commands form the outer loop, so an exact match returns the first matching command
			// in list order; among fallbacks, the last one found is kept. An empty result string
			// is contained in every command text.
			for (int cmd : lCommands) {
				for (String strResult : matches) {
					String strCommand = getVoiceCommandText(locResources, cmd);
					if (strCommand != null) {
						String strCommmandLower = strCommand.toLowerCase(locale);
						String strResultLower = strResult.toLowerCase(locale);
						// A full match wins immediately; a partial one is kept as a fallback
						if (strCommmandLower.equalsIgnoreCase(strResultLower)
								|| strResultLower.contains(strCommmandLower)) {
							return new VoiceCommand(cmd, strCommand, strLang);
						} else if (strCommmandLower.contains(strResultLower)) {
							ret = new VoiceCommand(cmd, strCommand, strLang);
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * A matched command with the resource text and language used to match it.
	 */
	private static class VoiceCommand {
		private final int cmd;
		private final String text;
		private final String lang;

		public VoiceCommand(int cmd, String text, String lang) {
			super();
			this.cmd = cmd;
			this.text = text;
			this.lang = lang;
		}

		public int getCmd() {
			return cmd;
		}

		public String getText() {
			return text;
		}

		public String getLang() {
			return lang;
		}
	}
	
	/**
	 * Passes null when nothing is Playing or Paused.
	 */
	private List<Integer> getCurrentSpeechCmds() {
		return getCurrentSpeechCmds(getCurrentPlayingItem());
	}
	
    public abstract List<Integer> getCurrentSpeechCmds(PlayerItem currentPlayingItem);

	/**
	 * Plays on the notification stream by default.
	 */
	private void playSpeechReadyTone(MediaPlayer.OnCompletionListener listener) {
		playSpeechReadyTone(listener, AudioManager.STREAM_NOTIFICATION);
	}

	/**
	 * Plays the bundled beep once; any exception is only logged, so a missing tone never stops
	 * recognition.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void playSpeechReadyTone(MediaPlayer.OnCompletionListener listener, int streamType) {
		try {
			Context ctx = getApplicationContext();
			Uri uri = Utils.resIdToUri(ctx, R.raw.beep_8_converted);

			Ringtone r = RingtoneManager.getRingtone(ctx, uri);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AudioAttributes.Builder mBuilder = new AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setLegacyStreamType(streamType)
						.setUsage(AudioAttributes.USAGE_NOTIFICATION);
				r.setAudioAttributes(mBuilder.build());
			} else {
				r.setStreamType(streamType);
			}
			r.play();
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * Registers this service as listener; on JELLY_BEAN and later it also builds the no-speech
	 * timer.
	 */
	private void createSpeechRecognizer() {
		Log.d(TAG, "creating SpeechRecognizer instance");
		mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());

		mSpeechRecognizer.setRecognitionListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			// The resource holds seconds. Example: 5 gives 5000 ms for both total and tick, so
			// onTick has no work before onFinish.
			long speechTimeout = getResources().getInteger(R.integer.speech_recognition_timeout) * 1000;

			// Restarts the recognition when no speech begins within the timeout
			mNoSpeechCountDown = new CountDownTimer(speechTimeout, speechTimeout) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					mNoSpeechCountDownOn = false;
					Log.w(TAG, "Speech Recognition do not start on a version >= JELLY_BEAN. Try again.");
					// startSpeechRecognition only acts when isSpeechRecognitionAlive is false.
					startSpeechRecognition();
				}
			};
		}
	}

	/**
	 * Builds the recognition request: web search model, the chosen language, a result limit only
	 * when the resource is positive, and on versions before JELLY_BEAN a minimum speech length
	 * equal to the timeout.
	 */
	private Intent getSpeechRecognizerIntent() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// the web search language model is used together with an explicit
		// LANGUAGE extra
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);

		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getSpeechRecognizerIntentLanguage());

		int maxSpeechResults = getResources().getInteger(R.integer.speech_recognition_max_results); 
		if (maxSpeechResults > 0)
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxSpeechResults);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			long speechTimeout = getResources().getInteger(R.integer.speech_recognition_timeout) * 1000;
			intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, speechTimeout);
		}
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
		return intent;
	}

	/**
	 * Starts the main activity with the command as its action; NEW_TASK is needed to start an
	 * activity from a service context.
	 */
	protected void broadcastSpeechCmd(String command) {
		Intent i = ((MyApp) getApplication()).getMainActivityIntent();
        i.setAction(command);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);	        
        startActivity(i);
    }	

    /**
     * Falls back to Locale.US, whose string form is "en_US", when no recognition language is
     * saved.
     */
    String getSpeechRecognizerIntentLanguage() {
        String lang = appPrefs.getSpeechRecognitionLang();
        if (lang == null)
            lang = Locale.US.toString();
        return lang;
    }

	public abstract ComponentName getMediaButtonReceiverComponent();
}
