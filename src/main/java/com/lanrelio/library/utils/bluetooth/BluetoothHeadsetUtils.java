/*
 * Routes call audio to a Bluetooth headset over SCO and reports progress through four abstract
 * callbacks. start() checks for an adapter with off-call SCO support, registers one receiver for
 * ACL disconnect and SCO state broadcasts, switches to in-call mode, and lets a start countdown
 * keep requesting SCO until AudioManager reports it on or time runs out. stop() cancels that,
 * unregisters the receiver and lets a stop countdown keep tearing SCO down. Shared boolean flags
 * decide which receiver, timer or public method may act. A separate path uses a headset profile
 * proxy, its own receiver and an android.os.CountDownTimer to open audio through voice
 * recognition.
 */
package com.lanrelio.library.utils.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class BluetoothHeadsetUtils {

    private static final String TAG = "BluetoothHeadsetUtils";

    private Context mContext;

    private BluetoothAdapter mBluetoothAdapter;
    private AudioManager mAudioManager;

    /**
     * Headset reported on the profile proxy path; it is passed to the voice recognition calls and
     * set to null once that path sees a disconnect.
     */
    private BluetoothDevice mConnectedHeadset;
    /**
     * Profile proxy kept from onServiceConnected; stopBluetooth11 treats null as already closed.
     */
    private BluetoothHeadset mBluetoothHeadset;

    /**
     * True from a successful startBluetooth until stop(); together with mIsStarted11 it gates
     * start(), stop() and isStarted().
     */
    private boolean mIsStarted;
    private boolean mIsStarted11;
    /**
     * Set once a start is under way and cleared by the first confirmed SCO connect; while it is
     * set, SCO disconnect broadcasts are ignored.
     */
    private boolean mIsStarting;
    /**
     * Each of these two flags is true while its countdown may still retry. Tick handlers clear
     * them on success, so callers can tell whether ticks still need starting or cancelling.
     */
    private boolean mIsStopCountDownOn;
    private boolean mIsStartCountDownOn;
    /**
     * Remembers whether start() soloed the voice call stream, so that stop() undoes it exactly
     * once.
     */
    private boolean mIsStreamSolo;
    private boolean mIsOnHeadsetSco;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String lAction = aIntent.getAction();
            // An ACL disconnect broadcast from any device stops routing and notifies the subclass.
            if (lAction.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Log.d(TAG, "Headset disconnected");
                stop();
                onHeadsetDisconnected();
            } else if (lAction.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
                // -1 matches no state, so an intent without the extra is ignored.
                int lState = aIntent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                // The broadcast and AudioManager must both agree that SCO is on before the link
                // counts as up.
                if (lState == AudioManager.SCO_AUDIO_STATE_CONNECTED
                        && mAudioManager.isBluetoothScoOn()) {
                    mIsOnHeadsetSco = true;
                    // onHeadsetConnected fires once per start, on the first confirmed SCO link
                    // rather than when start() returns.
                    if (mIsStarting) {
                        mIsStarting = false;
                        onHeadsetConnected();
                    }
                    // Stops further retries; without this the start timer would keep calling
                    // startBluetoothSco on a link that is already open.
                    if (mIsStartCountDownOn) {
                        mIsStartCountDownOn = false;
                        mStartCountDown.cancel();
                    }
                    onScoAudioConnected();
                    Log.d(TAG, "Sco connected");
                } else if (lState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    Log.d(TAG, "Sco disconnected");
                    // Disconnect reports that arrive before the first confirmed connect are
                    // ignored, so the start countdown keeps retrying instead of stop() ending the
                    // attempt.
                    if (!mIsStarting) {
                        mIsOnHeadsetSco = false;
                        stop();
                        onScoAudioDisconnected();
                    }
                }
            }
        }

    };

    // Count down objects
    public static int COUNTDOWN_TIME_IN_FUTURE = 10000;
    /**
     * Both values are read when an instance's timers are built, so changing them later affects
     * only instances created afterwards.
     */
    public static int COUNTDOWN_INTERVAL = 1000;
    private SCOStartCountDownTimer mStartCountDown = new SCOStartCountDownTimer(
            COUNTDOWN_TIME_IN_FUTURE,
            COUNTDOWN_INTERVAL
    );
    private SCOStopCountDownTimer mStopCountDown = new SCOStopCountDownTimer(COUNTDOWN_TIME_IN_FUTURE,
            COUNTDOWN_INTERVAL
    );

    // Headset profile listener (11+)
    private BluetoothProfile.ServiceListener mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceDisconnected(int aProfile) {
            Log.d(TAG, "Profile listener onServiceDisconnected");
            stopBluetooth11();
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onServiceConnected(int aProfile, BluetoothProfile aProxy) {
            Log.d(TAG, "Profile listener onServiceConnected");
            // The proxy is kept for the voice recognition calls and so that stopBluetooth11 can
            // close it.
            mBluetoothHeadset = (BluetoothHeadset) aProxy;
            List<BluetoothDevice> lDevices = mBluetoothHeadset.getConnectedDevices();
            // Only the first connected headset is used; if none is connected, nothing starts until
            // a connection broadcast arrives.
            if (lDevices.size() > 0) {
                mConnectedHeadset = lDevices.get(0);
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                onHeadsetConnected();
                // The flag is set before the timer starts, so that the receiver and
                // stopBluetooth11 know the timer has to be cancelled.
                mIsStartCountDownOn = true;
                mCountDown11.start();
                Log.d(TAG, "Start count down");
            }
            // Register for headset connection and audio state broadcasts.
            mContext.registerReceiver(mHeadsetBroadcastReceiver,
                    new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
            mContext.registerReceiver(mHeadsetBroadcastReceiver,
                    new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
        }

    };

    // Handles change in headset and sco states (11+)
    private BroadcastReceiver mHeadsetBroadcastReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String lAction = aIntent.getAction();
            if (lAction.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing state extra defaults to disconnected, so such an intent runs the
                // disconnect branch.
                int lState = aIntent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
                        BluetoothHeadset.STATE_DISCONNECTED);
                Log.d(TAG, "\nAction = " + lAction + "\nState = " + lState);
                if (lState == BluetoothHeadset.STATE_CONNECTED) {
                    // The device from the broadcast replaces any headset chosen in
                    // onServiceConnected.
                    mConnectedHeadset = aIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    mIsStartCountDownOn = true;
                    mCountDown11.start();
                    onHeadsetConnected();
                    Log.d(TAG, "Start count down");
                } else if (lState == BluetoothHeadset.STATE_DISCONNECTED) {
                    // Pending voice recognition retries are cancelled before the headset is
                    // dropped.
                    if (mIsStartCountDownOn) {
                        mIsStartCountDownOn = false;
                        mCountDown11.cancel();
                    }
                    mConnectedHeadset = null;
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    onHeadsetDisconnected();
                    Log.d(TAG, "Headset disconnected");
                }
            } else {
                int lState = aIntent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
                        BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                Log.d(TAG, "\nAction = " + lAction + "\nState = " + lState);
                if (lState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    Log.d(TAG, "\nHeadset audio connected");
                    mIsOnHeadsetSco = true;
                    if (mIsStartCountDownOn) {
                        mIsStartCountDownOn = false;
                        mCountDown11.cancel();
                    }
                    onScoAudioConnected();
                } else if (lState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    mIsOnHeadsetSco = false;
                    // Ends voice recognition for the headset whose audio link just dropped.
                    mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
                    onScoAudioDisconnected();
                    Log.d(TAG, "Headset audio disconnected");
                }
            }
        }
    };

    //Count down timer initialization (11+)
    private CountDownTimer mCountDown11 = new CountDownTimer(10000, 1000) {

        // mCountDown11 uses literal 10000 ms and 1000 ms, not the COUNTDOWN constants. About once
        // a second it requests voice recognition, which asks the headset to open its audio link,
        // until an audio-connected broadcast cancels it or onFinish gives up.
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onTick(long aMillisUntilFinished) {
            mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset);
            Log.d(TAG, "onTick startVoiceRecognition");
        }

        @Override
        public void onFinish() {
            // Giving up only restores normal mode; it neither closes the proxy path nor notifies
            // the subclass.
            mIsStartCountDownOn = false;
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            Log.d(TAG, "\nonFinish fail to connect to headset audio");
        }
    };



    /*----------------------------------------------------------------*/
    /*--------------------------PUBLIC METHODS------------------------*/
    /*----------------------------------------------------------------*/



    public BluetoothHeadsetUtils(Context aContext) {
        this(aContext, (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE));
    }

    public BluetoothHeadsetUtils(Context aContext, AudioManager aAudioManager) {
        this.mContext = aContext;
        this.mAudioManager = aAudioManager;
        // This is null on a device without Bluetooth support; both start paths check it and then
        // return false.
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean start() {
        // Repeated calls while started change nothing and just return true.
        if (!mIsStarted && !mIsStarted11) {
            // Only startBluetooth runs here, so the outcome rests on mIsStarted.
            mIsStarted = startBluetooth();
            mIsStarted11 = false;
            if (mIsStarted || mIsStarted11) {
                // Soloing the voice call stream mutes the other streams while audio is routed; the
                // flag keeps the request from being made twice.
                if (!mIsStreamSolo) {
                    mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
                    mIsStreamSolo = true;
                }
            }
        }

        return mIsStarted || mIsStarted11;
    }

    public void stop() {
        // A stop without a prior successful start does nothing, which keeps stopBluetooth from
        // unregistering a receiver that was never registered.
        if (mIsStarted || mIsStarted11) {
            mIsStarted = mIsStarted11 = false;
            mIsOnHeadsetSco = false;

            stopBluetooth();

            if (mIsStreamSolo) {
                mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
                mIsStreamSolo = false;
            }
        }
    }

    public boolean isBluetoothAdapterEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * True only between a confirmed SCO connect broadcast and the next disconnect or stop.
     */
    public boolean isOnHeadsetSco() {
        return mIsOnHeadsetSco;
    }

    public boolean isStarted() {
        return mIsStarted || mIsStarted11;
    }

    public boolean isBluetoothScoAvailableOffCall() {
        return mAudioManager.isBluetoothScoAvailableOffCall();
    }

    public abstract void onHeadsetConnected();

    public abstract void onHeadsetDisconnected();

    public abstract void onScoAudioConnected();

    public abstract void onScoAudioDisconnected();

    /*----------------------------------------------------------------*/



    /*----------------------------------------------------------------*/
    /*---------------------------INNER CLASSES------------------------*/
    /*----------------------------------------------------------------*/



    public class SCOStartCountDownTimer extends com.lanrelio.library.utils.CountDownTimer {
        public SCOStartCountDownTimer(long aTotalTimeMillis, long aTickTimeMillis) {
            super(aTotalTimeMillis, aTickTimeMillis);
        }

        /**
         * Resets SCO first, then makes an immediate attempt before the timer's own ticks; the
         * ticks start only if that attempt did not already bring SCO on.
         */
        public final synchronized com.lanrelio.library.utils.CountDownTimer tickAndStart() {
            // Clearing SCO first means each start begins from a link that is off, even if one was
            // left on.
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            // onTick does not read its argument.
            onTick(COUNTDOWN_TIME_IN_FUTURE);
            if (mIsStartCountDownOn)
                start();
            return this;
        }

        @Override
        public void onTick(long aLeftTimeMillis) {
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();

            // Success is checked right after each request. On success the ticks stop, and the
            // cleared flag tells tickAndStart not to start them.
            if (mAudioManager.isBluetoothScoOn()) {
                cancel();
                mIsStartCountDownOn = false;
            }
            Log.d(TAG, "\nonTick start bluetooth Sco");
        }

        @Override
        public void onFinish() {
            mIsStartCountDownOn = false;
            // Gives up only while still started and with SCO still off; routing is then stopped
            // and the subclass hears a disconnect.
            if (BluetoothHeadsetUtils.this.isStarted() && !mAudioManager.isBluetoothScoOn()) {
                BluetoothHeadsetUtils.this.stop();
                onScoAudioDisconnected();
            }

            Log.d(TAG, "\nonFinish fail to connect to headset audio");
        }
    }

    public class SCOStopCountDownTimer extends com.lanrelio.library.utils.CountDownTimer {

        public SCOStopCountDownTimer(long aTotalTimeMillis, long aTickTimeMillis) {
            super(aTotalTimeMillis, aTickTimeMillis);
        }

        public final synchronized com.lanrelio.library.utils.CountDownTimer tickAndStart() {
            onTick(COUNTDOWN_TIME_IN_FUTURE);
            // The ticks start only if that first attempt did not already take SCO down.
            if (mIsStopCountDownOn)
                start();
            return this;
        }

        @Override
        public void onTick(long aLeftTimeMillis) {
            // Besides dropping SCO, each attempt returns the audio mode to normal, undoing the
            // in-call mode set at start.
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);

            // Mirrors the start timer: once SCO reads off, the ticks stop and tickAndStart skips
            // starting them.
            if (!mAudioManager.isBluetoothScoOn()) {
                cancel();
                mIsStopCountDownOn = false;
            }
            Log.d(TAG, "\nonTick stop bluetooth Sco");
        }

        @Override
        public void onFinish() {
            // Running out of time only clears the flag; the routing state is left as it is.
            mIsStopCountDownOn = false;
            Log.d(TAG, "\nonFinish fail to stop to headset audio");
        }
    }

    /*----------------------------------------------------------------*/



    /*----------------------------------------------------------------*/
    /*--------------------------PRIVATE METHODS-----------------------*/
    /*----------------------------------------------------------------*/



    private boolean startBluetooth() {
        Log.d(TAG, "startBluetooth");
        // Needs an adapter and SCO support outside calls; otherwise nothing is registered and
        // start() reports failure.
        if (mBluetoothAdapter != null
                && isBluetoothScoAvailableOffCall()) {
            // A stop countdown still running from an earlier stop() would keep dropping SCO during
            // this start, so it is cancelled first.
            if (mIsStopCountDownOn) {
                mIsStopCountDownOn = false;
                mStopCountDown.cancel();
            }
            // One receiver is registered under two filters; the single unregisterReceiver in
            // stopBluetooth removes both.
            mContext.registerReceiver(mBroadcastReceiver,
                    new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            mContext.registerReceiver(mBroadcastReceiver,
                    new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            // Must be set before tickAndStart, which reads it after its first attempt to decide
            // whether to start ticks.
            mIsStartCountDownOn = true;
            mStartCountDown.tickAndStart();
            // Set after the first attempt, so disconnect broadcasts from now until the first
            // confirmed connect are ignored.
            mIsStarting = true;
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean startBluetooth11() {
        Log.d(TAG, "startBluetooth11");
        // True only means the proxy request was accepted; the proxy itself arrives later in
        // onServiceConnected.
        return mBluetoothAdapter != null && isBluetoothScoAvailableOffCall()
                && mBluetoothAdapter.getProfileProxy(mContext, mHeadsetProfileListener,
                BluetoothProfile.HEADSET);
    }

    private void stopBluetooth() {
        Log.d(TAG, "stopBluetooth");
        // Start retries are cancelled first, then the receiver is dropped, and then the stop
        // countdown runs unless one is already running.
        if (mIsStartCountDownOn) {
            mIsStartCountDownOn = false;
            mStartCountDown.cancel();
        }

        // unregisterReceiver throws if the receiver is not registered; the only caller, stop(),
        // reaches here only after a successful start.
        mContext.unregisterReceiver(mBroadcastReceiver);

        if (!mIsStopCountDownOn) {
            mIsStopCountDownOn = true;
            mStopCountDown.tickAndStart();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void stopBluetooth11() {
        Log.d(TAG, "stopBluetooth11");
        if (mIsStartCountDownOn) {
            mIsStartCountDownOn = false;
            mCountDown11.cancel();
        }

        // A second call, or one made before onServiceConnected, finds the proxy null and skips the
        // unregister and close.
        if (mBluetoothHeadset != null) {
            mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
            mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);

            mBluetoothHeadset = null;

            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /*----------------------------------------------------------------*/

}
