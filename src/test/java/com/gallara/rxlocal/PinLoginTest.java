package com.gallara.rxlocal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.gallara.rxlocal.ui.MainMenuActivity;
import com.gallara.rxlocal.ui.ui.PinLoginActivity;
import com.gallara.rxlocalmobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class PinLoginTest extends AppTest {

    @Test
    public void rightPinUnlocksAndCachesProfiles() throws Exception {
        prefs.setPin("1234");
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        PinLoginActivity pin = next(menu, PinLoginActivity.class);
        typePin(pin, "1234");
        assertTrue(pin.isFinishing());
        assertFalse(prefs.getLockStatus());
        waitFor(() -> new File(app.getCacheDir(), "Patient:1003").exists());
    }
}
