package com.lanrelio.library.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * A countdown with ticks at a fixed interval, like android.os.CountDownTimer, except that cancel()
 * also works from inside onTick. Before API 29 the framework timer scheduled the next tick after
 * onTick returned, so a cancel made there was lost.
 * <p>
 * Ticks and the finish run on the main thread. The first tick comes on the next main loop pass
 * after start(), then one every countDownInterval until millisInFuture has passed and onFinish is
 * called.
 */
public abstract class CountDownTimer {

    private static final int MSG = 1;

    private final long mMillisInFuture;

    private final long mCountdownInterval;

    private long mStopTimeInFuture;

    /**
     * Bumped by every start() and cancel(). A message from an older run is ignored, and a tick
     * that cancels or restarts the timer does not schedule another one.
     */
    private int mRun;

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    /**
     * Safe to call from onTick, onFinish or any other thread, and when the timer is not running.
     */
    public synchronized final void cancel() {
        mRun++;
        mHandler.removeMessages(MSG);
    }

    /**
     * Starts the countdown, or starts it over when it is already running.
     */
    public synchronized final CountDownTimer start() {
        mRun++;
        mHandler.removeMessages(MSG);
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        mHandler.sendMessage(mHandler.obtainMessage(MSG, mRun, 0));
        return this;
    }

    /**
     * @param millisUntilFinished the time left until the countdown ends.
     */
    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            synchronized (CountDownTimer.this) {
                final int run = msg.arg1;
                if (run != mRun) {
                    return;
                }

                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
                if (millisLeft <= 0) {
                    mRun++;
                    onFinish();
                    return;
                }

                long lastTickStart = SystemClock.elapsedRealtime();
                onTick(millisLeft);
                // onTick called cancel() or start(): this run is over.
                if (run != mRun) {
                    return;
                }

                // The time onTick took is taken off the delay, so the ticks keep their pace.
                long lastTickDuration = SystemClock.elapsedRealtime() - lastTickStart;
                long delay;
                if (millisLeft < mCountdownInterval) {
                    // Just wait until done
                    delay = Math.max(0, millisLeft - lastTickDuration);
                } else {
                    delay = mCountdownInterval - lastTickDuration;
                    // A tick that took longer than the interval skips to the next one.
                    while (delay < 0 && mCountdownInterval > 0) {
                        delay += mCountdownInterval;
                    }
                }
                sendMessageDelayed(obtainMessage(MSG, run, 0), delay);
            }
        }
    };
}
