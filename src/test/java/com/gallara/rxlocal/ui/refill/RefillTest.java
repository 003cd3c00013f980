/*
 * Tests the refill flow against the stub service: from the medication list to the pickup options
 * screen, then the optional comment, then submission. options() opens the options screen for one
 * prescription. submit() presses the submit button on the page of a given tab, reads the
 * confirmation and keeps in sent the request body that the server recorded. error() waits for the
 * dialog tagged "error". The tests that stop the server check that failures show that dialog
 * instead of crashing or moving on.
 */
package com.gallara.rxlocal.ui.refill;

import static com.gallara.rxlocal.ui.profile.MedicationsActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;
import com.gallara.rxlocal.AppTest;
import com.gallara.rxlocal.prescription.Prescription;
import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.rxlocal.ui.profile.*;
import com.gallara.rxlocalmobile.R;
import com.google.gson.JsonObject;
import java.net.*;
import java.text.*;
import java.util.*;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RefillTest extends AppTest {
    /**
     * The last body that the stub server recorded for /refill/submit; submit() sets it.
     */
    JsonObject sent;

    @Test
    public void medicationOpensOptions() throws Exception {
        prefs.setLockStatus(false, null);
        ArrayList<String> ab = new ArrayList<>(Arrays.asList("A", "B"));
        // Position 1 is drug B. Its prescription is the second JSON entry, and the first entry is
        // empty.
        Activity m = Robolectric.buildActivity(MedicationsActivity.class, new Intent().putExtra(ARG_DRUG_NAME, ab)
                .putExtra(ARG_DRUG_DIRECTIONS, ab).putExtra(JSON_PRESCRIPTIONS, "[{},{RxNumber:6002201,DrugName:B}]")).setup().get();
        ((ListView) m.findViewById(R.id.list)).performItemClick(null, 1, 1);
        Activity a = next(m, PickupOptionsActivity.class);
        waitFor(() -> !text(a, R.id.txtPickupTime).isEmpty() && !text(a, R.id.txtPhoneNumber).isEmpty());
        assertEquals("555-0142", text(a, R.id.txtPhoneNumber));
        assertEquals("1428 Alder Street, Millbrook, OR  97005", text(a, R.id.txtDeliveryAddress));
        assertTrue(a.findViewById(R.id.txtDeliveryDisclaimer).isShown() && text(a, R.id.txtDeliveryDisclaimer).startsWith("Deliveries"));
        // Each back button is tried on a fresh options screen, and a touch-down alone must finish
        // it.
        for (int back : new int[] {R.id.action_menuback, R.id.action_back}) {
            Activity b = options("6001234");
            b.findViewById(back).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            assertTrue(b.isFinishing());
        }
    }

    @Test
    public void commentGoesWithNextRefill() throws Exception {
        Activity a = options("6001234");
        // The comment area is found on the page that holds the phone number, which is the delivery
        // tab.
        on(a, R.id.txtPhoneNumber, R.id.commentArea).performClick();
        Activity c = next(a, RefillCommentActivity.class);
        ((TextView) c.findViewById(R.id.commentText)).setText("Ring");
        tap(c.getWindow().getDecorView(), "Save");
        a = next(c, PickupOptionsActivity.class);
        // Saving the comment reopens the options on the delivery page, index 1.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        submit(a, R.id.txtPhoneNumber);
        assertEquals("Ring", sent.get("comments").getAsString());
        // The saved comment is cleared once the refill has been sent with it.
        assertEquals("", prefs.getRefillComment());
    }

    @Test
    public void submitOnEitherTabConfirms() throws Exception {
        Activity a = options("6001234");
        String shown = submit(a, R.id.txtPickupTime);
        // This is the pickup time that the app sent. The tab shows it in the app's short pattern,
        // and the confirmation shows it as a medium date with a short time.
        long given = sent.get("pickupTimeGiven").getAsLong();
        assertEquals(new SimpleDateFormat("M/d/yy, h:mm a(z)").format(given), text(a, R.id.txtPickupTime));
        String at = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(given);
        assertEquals(app.getString(R.string.refill_pickup_at, at), shown);
        // The delivery page submits with isPickup false, and its confirmation text carries no
        // time.
        assertEquals(app.getString(R.string.refill_delivery), submit(a, R.id.txtPhoneNumber));
        assertFalse(sent.get("isPickup").getAsBoolean());
    }

    @Test
    public void refusalsShowMessage() throws Exception {
        // An unknown prescription shows the service's own message. A token whose person is not one
        // of the account's patients gets a 401, and the dialog then shows the status text.
        assertEquals("Prescription 999 was not found", error(options("999")));
        prefs.setSecurityToken(new SecurityToken("nobody", "1001"));
        assertEquals("401 Unauthorized", error(options("6001234")));
    }

    @Test
    public void tapsAndLeavingBeforeOptionsArriveCrashNothing() throws Exception {
        // Stopping the stub frees its port for the silent socket below.
        server.stop();
        // Takes the app's connections and drops them unanswered.
        ServerSocket silent = new ServerSocket(URI.create(app.getString(R.string.service_address)).getPort());
        PickupOptionsActivity a = options("6001234");
        // A second instance on the same intent runs its whole life while its requests are still
        // open, to show that leaving early crashes nothing.
        Robolectric.buildActivity(PickupOptionsActivity.class, a.getIntent()).setup().pause().stop().destroy();
        on(a, R.id.txtPickupTime, R.id.submit).performClick();
        on(a, R.id.txtPhoneNumber, R.id.submit).performClick();
        // Accepts and closes connections until none arrives for half a second, so every pending
        // request meets a closed connection.
        silent.setSoTimeout(500);
        try {
            while (true) silent.accept().close();
        } catch (SocketTimeoutException e) {
            silent.close();
        }
        // After the dropped connections the screen shows an error and starts no confirmation.
        assertNotNull(error(a));
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void failedSubmitShowsErrorAndKeepsComment() throws Exception {
        PickupOptionsActivity a = options("6001234");
        // Waits for the options to load before the service is stopped, so the submit itself is
        // what fails.
        waitFor(() -> !text(a, R.id.txtPhoneNumber).isEmpty());
        prefs.setRefillComment("Ring");
        server.stop();
        on(a, R.id.txtPhoneNumber, R.id.submit).performClick();
        assertNotNull(error(a));
        // A failed submit keeps the saved comment for the next try.
        assertEquals("Ring", prefs.getRefillComment());
    }

    PickupOptionsActivity options(String rx) {
        prefs.setLockStatus(false, null);
        return Robolectric.buildActivity(PickupOptionsActivity.class, new Intent().putExtra(PickupOptionsActivity.ARG_PRESCRIPTIONS,
                new ArrayList<>(Arrays.asList(new Prescription(rx, "X"))))).setup().get();
    }

    String submit(Activity a, int tab) throws Exception {
        waitFor(() -> !text(a, tab).isEmpty());
        on(a, tab, R.id.submit).performClick();
        // A started activity appears only after the service has answered, so refills already holds
        // this submit's body when it is read.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        sent = server.refills.get(server.refills.size() - 1);
        return text(next(a, RefillConfirmationActivity.class), R.id.confirmationText);
    }

    String error(PickupOptionsActivity a) throws Exception {
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("error") != null);
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("error");
        return shadowOf((AlertDialog) d.getDialog()).getMessage().toString();
    }

    View on(Activity a, int tab, int id) {
        // Both pager pages hold a submit button with the same id. Searching under the tab view's
        // parent picks the one on that tab's page.
        return ((View) a.findViewById(tab).getParent()).findViewById(id);
    }

    String text(Activity a, int id) {
        return "" + ((TextView) a.findViewById(id)).getText();
    }
}
