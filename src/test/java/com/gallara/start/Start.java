/*
 * Drives the app from standard input under Robolectric. A stack of activity controllers stands for
 * the back stack. settle() idles the main looper, builds any activity that the front one started
 * and pops any that finished, stepping both through their lifecycle. Commands go to a showing
 * dialog first, else to the front screen, and print() walks the view tree after each one. main
 * runs this through JUnit so that the Robolectric runner sets up the Android environment.
 */
package com.gallara.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.ui.MainMenuActivity;
import com.gallara.rxlocalmobile.R;
import com.gallara.stub.AndroidKeyStoreProvider;
import com.gallara.stub.PharmacyServer;
import com.gallara.stub.SignIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: runs the stub service and the app's launcher activity under Robolectric, signed in
 * by the sign-in stand-in, and prints the visible texts of the screen in front. Then it reads
 * lines as a touch screen would give them: "tap <text, or its first line, or id name>",
 * "type <id name> <text>",
 * "back", and prints the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The front screen is at the head. Each entry is a controller, so pause, stop, restart and
     * destroy can be called by hand.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    public static void main(String[] args) {
        for (Failure failure : JUnitCore.runClasses(Start.class).getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Ends the JVM, which the stub server's thread would otherwise keep alive. The exit status
        // is 0 even when failures were printed.
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PharmacyServer.start(URI.create(app.getString(R.string.service_address)).getPort());
        AndroidKeyStoreProvider.install();
        // The person defaults to 1001 and can be chosen with -Dperson.
        SignIn.signIn(app, System.getProperty("person", "1001"));
        screens.push(Robolectric.buildActivity(MainMenuActivity.class).setup());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line = "";
        // The loop ends at the end of input or when no screens are left. The first pass has an
        // empty line, so it only prints the starting screen.
        while (line != null && settle()) {
            if (!line.isEmpty()) {
                System.out.println("> " + line);
                // Splits into at most three parts, so the text given to type keeps its spaces.
                String[] words = line.trim().split(" ", 3);
                View root = front().getWindow().getDecorView();
                // A showing dialog covers the screen, so commands are looked up in it first.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    root = dialog.getWindow().getDecorView();
                }
                if (words[0].equals("back")) {
                    front().onBackPressed();
                } else if (words[0].equals("tap") && words.length > 1) {
                    // Takes everything after "tap ", so texts with spaces still match.
                    View view = find(root, line.trim().substring(4));
                    if (view == null) System.out.println("(no such view)"); else tap(view);
                } else if (words[0].equals("type") && words.length > 2) {
                    View view = find(root, words[1]);
                    if (view == null) System.out.println("(no such view)"); else ((TextView) view).setText(words[2]);
                } else {
                    System.out.println("(say: tap <text or id>, type <id> <text>, back)");
                }
                if (!settle()) break;
            }
            print();
            line = input.readLine();
        }
        System.out.println("(the app closed)");
    }

    private Activity front() {
        return screens.peek().get();
    }

    /** Lets the app run, then follows the screens that it started and finished. */
    private boolean settle() throws InterruptedException {
        // Stops after 15 quiet rounds of 20 ms of looper time plus 20 ms of real sleep, with no
        // screen started or finished. Any change starts the count again. The sleep lets the app's
        // background threads, such as network replies, post their results.
        for (int quiet = 0; quiet < 15 && !screens.isEmpty(); quiet++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            // getNextStartedActivity takes the intent off the shadow's queue, so each start is
            // handled once.
            Intent started = shadowOf(front()).getNextStartedActivity();
            // Intents without a component, such as implicit ones, are dropped.
            if (started != null && started.getComponent() != null) {
                // The old front is paused before the new screen is set up and stopped only after
                // it, as Android orders these callbacks.
                ActivityController<? extends Activity> previous = screens.peek().pause();
                try {
                    screens.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                previous.stop();
                quiet = 0;
            } else if (front().isFinishing()) {
                ActivityController<? extends Activity> finished = screens.pop().pause();
                // Robolectric's finishAffinity() finishes one screen only: signed out, the app closes them all
                if (RxLocalPrefs.getSharedPrefs(finished.get()).getSecurityToken() == null) screens.clear();
                // The screen below comes back through onRestart, onStart and onResume.
                if (!screens.isEmpty()) screens.peek().restart().resume();
                finished.stop().destroy();
                quiet = 0;
            }
        }
        // False once every screen has finished, which means the app has closed.
        return !screens.isEmpty();
    }

    private void print() {
        System.out.println("== " + front().getClass().getSimpleName());
        print(front().getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // Skips hidden views and views with no visible area, along with all their children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof ViewPager) {
            // Robolectric draws no frames, so a pager's scroll to its page is finished here
            view.scrollTo(((ViewPager) view).getCurrentItem() * view.getWidth(), 0);
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in parentheses, and nothing is printed when both
            // are empty. Clickable texts are bracketed, as in "[Save]".
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) System.out.println(text.isClickable() ? "[" + shown + "]" : shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The first shown view whose text or id name is the given one. */
    private static View find(View view, String name) {
        if (!view.isShown()) return null;
        // A view without an id has no name to match.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Only a text's first line counts, so a two-line list item matches on its first line.
        if (name.equals(id) || view instanceof TextView && name.equals(((TextView) view).getText().toString().split("\n")[0])) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A list item's click in a list, else a click on the nearest view that takes clicks, else a touch. */
    private static void tap(View view) {
        // Walks up from the view itself. The first item whose parent is a list gets an item click,
        // and the first clickable one gets a click, whichever comes first. So a clickable view
        // inside a row is clicked rather than the row.
        for (View item = view; item.getParent() instanceof View; item = (View) item.getParent()) {
            if (item.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) item.getParent();
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                return;
            }
            if (item.isClickable()) {
                item.performClick();
                return;
            }
        }
        // With no such ancestor, a touch down and up at 0,0 reaches views that react to raw
        // touches.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
