/*
 * Tests fingerprint unlock of the PIN screen, both through FingerprintManager and through
 * Samsung's SpassFingerprint. lock signs in again, sets a PIN and a touch-ID key, fakes an
 * enrolled sensor with permission granted, and opens a fresh PinLoginActivity. samsung does the
 * same, then feeds a status straight to the static identify listener.
 */
package com.gallara.rxlocal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.fingerprint.FingerprintManager;

import com.gallara.rxlocal.ui.ui.PinLoginActivity;
import com.gallara.stub.SignIn;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

public class FingerprintTest extends AppTest {
    /**
     * The shadow of the system FingerprintManager, taken again on each lock() so that tests drive
     * the latest prompt.
     */
    ShadowFingerprintManager finger;

    PinLoginActivity lock() {
        SignIn.signIn(app, "1001");
        prefs.setPin("1234");
        prefs.setTouchIDkey("t");
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.fingerprint", true);
        shadowOf(app).grantPermissions("android.permission.USE_FINGERPRINT");
        finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
        finger.setDefaultFingerprints(1);
        return Robolectric.buildActivity(PinLoginActivity.class).setup().get();
    }

    PinLoginActivity samsung(int status) {
        var pin = lock();
        SpassFingerprint.identifyListener.onFinished(status);
        return pin;
    }

    static CharSequence dialog() {
        ShadowLooper.idleMainLooper();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    /**
     * Unlocked means the lock flag is cleared, the screen is finishing and a service has been
     * started.
     */
    void assertUnlocked(PinLoginActivity pin) {
        assertFalse(prefs.getLockStatus());
        assertTrue(pin.isFinishing());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /**
     * A logout is checked by the security token and the PIN length both being cleared.
     */
    void assertLoggedOut() {
        assertNull(prefs.getSecurityToken());
        assertNull(prefs.getPinLength());
    }

    @Test
    public void fingerprintUnlocksOrLogsOut() {
        lock();
        assertEquals("Touch the fingerprint sensor", dialog());
        finger.authenticationFails();
        assertEquals("Fingerprint not recognised, try again", dialog());
        finger.authenticationFails();
        // After two failures the PIN is still set, and the third failure logs out.
        assertNotNull(prefs.getPinLength());
        finger.authenticationFails();
        assertLoggedOut();
        lock();
        // The pending callback is read from the shadow's static field so that error code 7 can be
        // delivered directly, and it logs out as three failures do.
        ReflectionHelpers.<FingerprintManager.AuthenticationCallback>getStaticField(ShadowFingerprintManager.class, "pendingCallback")
                .onAuthenticationError(7, "");
        assertLoggedOut();
        var pin = lock();
        finger.authenticationSucceeds();
        assertUnlocked(pin);
    }

    @Test
    public void samsungUnlocksCancelsOrLogsOut() {
        prefs.setIsSamsung("t");
        // Statuses 8 and 13 leave the screen open, 4 logs out, and 0 and 100 unlock, as the
        // assertions require.
        assertFalse(samsung(8).isFinishing());
        assertFalse(samsung(13).isFinishing());
        samsung(4);
        assertLoggedOut();
        assertUnlocked(samsung(0));
        // The app is locked again before status 100, since status 0 has just unlocked it.
        prefs.setLockStatus(true, null);
        assertUnlocked(samsung(100));
    }
}
