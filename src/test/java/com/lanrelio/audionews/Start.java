/*
 * Starts the app in Robolectric as a phone's launcher would, optionally hands it one more intent
 * built from system properties, then prints what the screen shows and saves a picture of it. The
 * player service is started before the activity is built. Screen.idle runs after each step so that
 * loaders and background tasks have finished before anything is read. The visible texts and any
 * toasts go to standard output, and the PNG goes to the path named by start.png.
 */
package com.lanrelio.audionews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.lanrelio.audionews.library.AudioNewsActivity;
import com.lanrelio.audionews.library.Screen;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run (README): starts the app through its launcher intent, or through an
 * intent that another app sends (-Dstart.action=VIEW|SEND|ADD_FEED|REMOVE_FEED with -Dstart.url or
 * -Dstart.id), lets it work, prints the texts on screen and writes a screenshot (-Dstart.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The player must exist before the activity is built, so that binding to it returns its
        // binder and its speech engine has already reported success.
        Screen.startPlayer();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // component() turns the launcher intent into its activity class; setup() takes the
        // activity through create, start and resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(component(launch), launch).setup();
        Activity activity = controller.get();
        Screen.idle();

        String action = System.getProperty("start.action");
        if (action != null) {
            Intent intent = intent(action, System.getProperty("start.url"), System.getProperty("start.id"));
            // An intent that no activity in the manifest matches stops the run here, before it
            // could be handed to an activity that never declared it.
            if (app.getPackageManager().resolveActivity(intent, 0) == null) {
                throw new IllegalArgumentException("The app does not take " + intent);
            }
            // The launcher activity is single top: it gets the intent as a new intent.
            controller.newIntent(intent);
            Screen.idle();
        }

        View screen = activity.getWindow().getDecorView();
        for (String text : Screen.texts(screen)) {
            System.out.println("screen: " + text);
        }
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // The shadow stores each toast's text in a field named "text", which is read by
            // reflection.
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        // The bitmap takes the laid-out size of the decor view, which the w360dp-h640dp qualifiers
        // fix; native graphics mode makes draw() paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory; PNG is lossless, so the quality
        // value of 100 has no effect.
        String png = System.getProperty("start.png", "target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    /**
     * VIEW gives a browsable ACTION_VIEW with the URL as data, and SEND gives a plain-text share
     * with the URL as its text. Any other action string is used unchanged and sent explicitly to
     * the lite AudioNewsActivity. For example, ADD_FEED with -Dstart.id=42 carries EXTRA_FEED_ID
     * 42L.
     */
    private static Intent intent(String action, String url, String id) {
        switch (action) {
            case "VIEW":
                return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
            case "SEND":
                return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
            default:
                Intent intent = new Intent(action);
                intent.setClassName(RuntimeEnvironment.getApplication(), "com.lanrelio.audionews.lite.AudioNewsActivity");
                if (id != null) {
                    // parseLong throws NumberFormatException when start.id is not a whole number.
                    intent.putExtra(AudioNewsActivity.EXTRA_FEED_ID, Long.parseLong(id));
                } else if (AudioNewsActivity.ACTION_REMOVE_FEED.equals(action)) {
                    intent.putExtra(AudioNewsActivity.EXTRA_FEED_URL, new String[] { url });
                } else {
                    intent.putExtra(AudioNewsActivity.EXTRA_FEED_URL, url);
                }
                return intent;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> component(Intent intent) throws ClassNotFoundException {
        // The package manager produced the launcher intent itself, so it resolves to an activity
        // declared in the manifest; its class name is then loaded by name.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
    }
}
