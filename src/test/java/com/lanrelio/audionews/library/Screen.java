package com.lanrelio.audionews.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanrelio.audionews.library.db.ArticlesDB;
import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.db.NewsHelper;
import com.lanrelio.audionews.library.player.NewsPlayerService;
import com.lanrelio.audionews.lite.AudioNewsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: runs the main looper and the background tasks until both are idle, and reads the
 * texts that a screen shows.
 */
public final class Screen {

    private Screen() {
    }

    private static NewsPlayerService player;

    /**
     * The system's part for the player: creates the service, so that binding to it gives its
     * binder; its text-to-speech engine (Robolectric's) speaks English and has not reported yet.
     */
    public static NewsPlayerService createPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        player = Robolectric.buildService(NewsPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NewsPlayerService.class), player.onBind(null));
        return player;
    }

    /** Creates the player (createPlayer), and has its engine report ready. */
    public static NewsPlayerService startPlayer() {
        createPlayer();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return player;
    }

    /** The player service that startPlayer created. */
    public static NewsPlayerService player() {
        return player;
    }

    /**
     * Starts the app as the phone's launcher does, with the player ready (startPlayer), and lets
     * it load.
     */
    public static ActivityController<AudioNewsActivity> startApp() {
        startPlayer();
        return openApp();
    }

    /** Starts the app as the phone's launcher does, with the player as it is, and lets it load. */
    public static ActivityController<AudioNewsActivity> openApp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<AudioNewsActivity> controller = Robolectric.buildActivity(AudioNewsActivity.class, launch).setup();
        idle();
        return controller;
    }

    /**
     * Runs the main looper until it, the AsyncTask threads and the loaders' threads (support
     * library) have been idle for a while; the player gets the start commands sent to it.
     */
    public static void idle() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The support library's loaders run on an executor of their own.
        ThreadPoolExecutor loaders = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                Screen.class.getClassLoader(), "android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
        long deadline = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (deliverStartedServices()) {
                quiet = 0;
                continue;
            }
            boolean busy = executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()
                    || loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The system's part: the start commands sent to the player reach it (the looper is not run).
     * Intents without a component (other apps' services, such as the Play Store billing service
     * the ads library asks for) are dropped: nothing here runs them.
     *
     * @return true if there were any
     */
    public static boolean deliverStartedServices() {
        boolean delivered = false;
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while (player != null && (started = shadowOf(app).peekNextStartedService()) != null
                && (started.getComponent() == null
                || NewsPlayerService.class.getName().equals(started.getComponent().getClassName()))) {
            // An implicit intent (the ads library's billing service) finds no service here.
            started = shadowOf(app).getNextStartedService();
            if (started.getComponent() != null) {
                player.onStartCommand(started, 0, 1);
                delivered = true;
            }
        }
        return delivered;
    }

    /** The texts of the shown text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * The WebView's part when the page the app loaded is in: progress 100 through the app's
     * WebChromeClient, then the result of the extract() call the app evaluates, handed over as
     * the WebView does (a JSON string): the page's paragraphs, one a line.
     */
    public static void finishPage(WebView view, String... paragraphs) {
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        StringBuilder result = new StringBuilder("\"");
        for (int i = 0; i < paragraphs.length; i++) {
            result.append(i == 0 ? "\\n" : "").append(paragraphs[i].replace("\\", "\\\\")
                    .replace("\"", "\\\"")).append("\\n");
        }
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(result.append('"').toString());
    }

    /**
     * Points the feeds in use of the seeded catalog at feed files served here; they take the
     * titles of those files when they load.
     */
    public static void serveUsedFeeds(FeedServer server, String... files) throws Exception {
        ArticlesDB db = new ArticlesDB(RuntimeEnvironment.getApplication());
        List<INewsFeed> used = new NewsHelper(RuntimeEnvironment.getApplication()).getFeedsByUsedFlag(true);
        for (int i = 0; i < used.size(); i++) {
            INewsFeed feed = used.get(i);
            if (i < files.length) {
                db.updateFeed(feed.getId(), feed.getTopic(), "", feed.getLang(),
                        feed.getPubDate(), feed.getImgURL(), server.serveFeed(files[i]), true);
            } else {
                db.updateFeed(feed.getId(), false);
            }
        }
    }
}
