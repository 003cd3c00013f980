/*
 * Drives PinLoginActivity end to end against PharmacyServer. lockedMenu sets PIN 1234 and opens
 * the main menu, which starts the PIN screen; each test then types on its keypad and checks prefs,
 * started services and cache files. The tests cover a right and a wrong PIN, the keypad's Del and
 * Clear keys, first-run PIN creation, settings sync, the update prompt and relocking secure
 * screens when the app returns.
 */
package com.gallara.rxlocal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallara.rxlocal.beacon.BeaconService;
import com.gallara.rxlocal.ui.MainMenuActivity;
import com.gallara.rxlocal.ui.SecureActivityProxy;
import com.gallara.rxlocal.ui.profile.ProfileActivity;
import com.gallara.rxlocal.ui.ui.PinCreateActivity;
import com.gallara.rxlocal.ui.ui.PinLoginActivity;
import com.gallara.rxlocal.update.UpdateAvailableActivity;
import com.gallara.rxlocalmobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

public class PinLoginTest extends AppTest {

    private PinLoginActivity lockedMenu() {
        prefs.setPin("1234");
        // While locked, the menu starts the PIN screen as soon as it is created, and next builds
        // that started activity.
        return next(Robolectric.buildActivity(MainMenuActivity.class).setup().get(), PinLoginActivity.class);
    }

    @Test
    public void rightPinUnlocksCachesProfilesAndStartsTracking() throws Exception {
        PinLoginActivity pin = lockedMenu();
        assertEquals("Gallara Pharmacy", ((TextView) pin.findViewById(R.id.action_title)).getText().toString());
        typePin(pin, "1234");
        assertTrue(pin.isFinishing());
        assertFalse(prefs.getLockStatus());
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // After unlocking, the profile of patient 1003, one of the other patient IDs, is written
        // to a cache file named by type and ID.
        File cached = new File(app.getCacheDir(), "Patient:1003");
        waitFor(() -> cached.exists());
        // The cached file must not hold the profile's name in plain text, and no log line may
        // mention PocketProfile.
        assertFalse(new String(Files.readAllBytes(cached.toPath())).contains("Elin"));
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("PocketProfile")));
        // The other patients' IDs are stored as one JSON array string.
        assertEquals("[\"1002\",\"1003\"]", prefs.getOtherPatientIDs());
    }

    @Test
    public void wrongPinShowsHintAndTheThirdLogsOut() {
        PinLoginActivity pin = lockedMenu();
        typePin(pin, "1111");
        TextView pinView = (TextView) pin.findViewById(R.id.pinView);
        assertEquals(app.getString(R.string.pin_incorrect), pinView.getHint().toString());
        // A wrong PIN also vibrates for 400 ms and starts an animation on the main view.
        assertEquals(400, shadowOf((Vibrator) app.getSystemService(Vibrator.class)).getMilliseconds());
        assertNotNull(pin.findViewById(R.id.mainView).getAnimation());
        typePin(pin, "1111");
        // Two wrong PINs keep the screen open; the third finishes it and clears both the token and
        // the PIN length.
        assertFalse(pin.isFinishing());
        typePin(pin, "1111");
        assertTrue(pin.isFinishing());
        assertNull(prefs.getSecurityToken());
        assertNull(prefs.getPinLength());
    }

    @Test
    public void keypadEditsTheEntryAndLogoutSignsOut() throws Exception {
        PinLoginActivity pin = lockedMenu();
        TextView pinView = (TextView) pin.findViewById(R.id.pinView);
        typePin(pin, "12");
        tap(pin.getWindow().getDecorView(), "Del");
        // Del removes the second of the two digits, leaving one mask character; Clear then empties
        // the entry before the full PIN is typed.
        assertEquals("*", pinView.getText().toString());
        tap(pin.getWindow().getDecorView(), "Clear");
        typePin(pin, "1234");
        assertTrue(pin.isFinishing());
        // The signed-in user's profile cache is written after unlock and must be deleted by
        // Logout.
        File cached = new File(app.getCacheDir(), "Patient:1001");
        waitFor(() -> cached.exists());
        PinLoginActivity again = lockedMenu();
        tap(again.getWindow().getDecorView(), "Logout");
        assertTrue(again.isFinishing());
        assertNull(prefs.getSecurityToken());
        assertFalse(cached.exists());
    }

    @Test
    public void firstRunStoresANewPinEnteredTwice() {
        // No PIN is set here, so the PIN screen hands over to PinCreateActivity.
        PinLoginActivity pin = next(Robolectric.buildActivity(MainMenuActivity.class).setup().get(), PinLoginActivity.class);
        PinCreateActivity create = next(pin, PinCreateActivity.class);
        EditText entry = (EditText) create.findViewById(R.id.pinEntry);
        // Two different PINs bring up the mismatch prompt and reset the first entry.
        for (String typed : new String[] {"2468", "1357"}) {
            entry.setText(typed);
            tap(create.getWindow().getDecorView(), "Save");
        }
        assertEquals(app.getString(R.string.pin_mismatch), ((TextView) create.findViewById(R.id.pinPrompt)).getText().toString());
        // The same PIN entered twice is then stored and closes the screen.
        for (int i = 0; i < 2; i++) {
            entry.setText("2468");
            tap(create.getWindow().getDecorView(), "Save");
        }
        assertTrue(create.isFinishing());
        assertTrue(prefs.isPinValid("2468"));
    }

    @Test
    public void settingsSyncStoresSettingsAndThePharmacyImage() throws Exception {
        lockedMenu();
        // Settings arrive asynchronously, and the stored image marks the sync as done.
        waitFor(() -> prefs.getLocationImage() != null);
        assertEquals("3", prefs.getLocationImageID());
        assertEquals("600", prefs.getNotificationIntervalSeconds());
        assertEquals("1001", prefs.getPioneerPersonID());
        assertTrue(prefs.getBeaconRegions().contains("Gallara Front Door"));
        // A second locked menu shows the stored pharmacy image.
        assertNotNull(((ImageView) lockedMenu().findViewById(R.id.pharmacyImage)).getDrawable());
    }

    @Test
    public void updatePromptIsOptionalOrForcedByTheInstalledVersion() throws Exception {
        for (String version : new String[] {"1.0", "0.9"}) {
            // The installed versionName decides the outcome: with 1.0 the Not Now button shows,
            // and with 0.9 it is hidden.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = version;
            prefs.setBeaconRegions(null); // so that the wait below is for this round's settings
            PinLoginActivity pin = lockedMenu();
            waitFor(() -> prefs.getBeaconRegions() != null);
            typePin(pin, "1234");
            // The PIN screen launches the prompt once the right PIN is typed.
            UpdateAvailableActivity update = next(pin, UpdateAvailableActivity.class);
            assertEquals(version.equals("0.9") ? View.GONE : View.VISIBLE, update.findViewById(R.id.notNow).getVisibility());
        }
    }

    @Test
    public void secureScreensAskForThePinWhenTheAppComesBackLocked() {
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        assertNotNull(shadowOf(menu.get()).getNextStartedActivity());
        // The app is unlocked by hand, and stopping and restarting the menu must lock it again and
        // start the PIN screen.
        prefs.setLockStatus(false, null);
        menu.pause().stop().restart().resume();
        assertTrue(prefs.getLockStatus());
        assertNotNull(shadowOf(menu.get()).getNextStartedActivity());
        prefs.setLockStatus(false, null);
        // After skipNextPinPrompt the next restart starts no PIN screen, and My Profile still
        // opens ProfileActivity.
        SecureActivityProxy.skipNextPinPrompt();
        menu.pause().stop().restart().resume();
        assertNull(shadowOf(menu.get()).getNextStartedActivity());
        tap(menu.get().getWindow().getDecorView(), "My Profile");
        Intent profile = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
    }
}
