/*
 * Base for the Robolectric tests. Before each test it starts PharmacyServer on the port of the
 * app's service address, installs AndroidKeyStoreProvider, signs in user "1001" and then gets the
 * RxLocalPrefs. The static helpers drive the UI as a user would: waitFor spins the main looper
 * until asynchronous work lands, tap finds a view by its text, typePin taps keypad digits, and
 * next builds whatever an activity started.
 */
package com.gallara.rxlocal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallara.rxlocalmobile.R;
import com.gallara.stub.AndroidKeyStoreProvider;
import com.gallara.stub.PharmacyServer;
import com.gallara.stub.SignIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.concurrent.Callable;

/** What the app's tests share: the stub service, the device's key store, a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected RxLocalPrefs prefs;
    protected PharmacyServer server;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server takes its port from the service_address string, so the app's calls reach it
        // with no separate test address.
        server = PharmacyServer.start(URI.create(app.getString(R.string.service_address)).getPort());
        AndroidKeyStoreProvider.install();
        SignIn.signIn(app, "1001");
        prefs = RxLocalPrefs.getSharedPrefs(app);
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // Idling runs the queued main-thread tasks, and the sleep gives other threads time to
            // post theirs before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Taps the first view under root whose text is the given one. */
    protected static boolean tap(View root, String text) {
        // The search is depth-first: a match at this view wins before any child is tried, and the
        // first matching child ends the search.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (tap(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Types each digit on the activity's keypad. */
    protected static void typePin(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            // Each digit is found by its button text, so this works only on screens whose keypad
            // buttons are labelled with single digits.
            tap(activity.getWindow().getDecorView(), String.valueOf(digit));
        }
    }

    /** Starts the activity that the given one started last. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // The recorded intent is replayed into a fresh activity of the given type and taken
        // through setup.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
