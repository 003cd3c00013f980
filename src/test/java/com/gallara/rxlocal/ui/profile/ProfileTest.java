/*
 * Drives the profile screens through the main menu against the stub service. It covers fetching a
 * patient's profile, caching it in the app's cache directory, reusing the cache for thirty minutes
 * or while the service is down, opening each list row, and switching to a family member. The
 * helpers tap a row by its text, follow the activity that the tap starts, and wait until the
 * profile has filled its drug names before reading it.
 */
package com.gallara.rxlocal.ui.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.gallara.rxlocal.AppTest;
import com.gallara.rxlocal.ui.MainMenuActivity;
import com.gallara.rxlocal.ui.ui.PinLoginActivity;
import com.gallara.rxlocalmobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

public class ProfileTest extends AppTest {
    /**
     * This is what shown() gives for the medications list: the title, then the items in
     * List.toString form, each drug name joined to its directions by a newline.
     */
    static final String MEDS = "Maria's Medications[Lisinopril 10 mg tablet\nTake 1 tablet by mouth once daily., "
            + "Atorvastatin 20 mg tablet\nTake 1 tablet by mouth at bedtime.]";

    /**
     * Builds a fresh main menu on every call and taps its My Profile row, so each call goes
     * through the cache-or-fetch path again.
     */
    private ProfileActivity profile() throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        tap(menu.getWindow().getDecorView(), "My Profile");
        return loaded(next(menu, ProfileActivity.class));
    }

    private static ProfileActivity loaded(ProfileActivity p) throws Exception {
        // An empty drugNames means the profile data has not been applied yet, whether it comes
        // from the cache or from the service.
        waitFor(() -> !p.drugNames.isEmpty());
        return p;
    }

    private File cache(String id) {
        return new File(app.getCacheDir(), "Patient:" + id);
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.action_title)).getText().toString();
    }

    private static <T extends ProfileListActivity> T open(Activity from, String row, Class<T> type) {
        // Asserts that the tap found the row, so a missing row fails here with a clear cause.
        assertTrue(tap(from.getWindow().getDecorView(), row));
        return next(from, type);
    }

    private static String shown(ProfileListActivity screen) {
        ArrayList<Object> items = new ArrayList<>();
        for (int i = 0; i < screen.list.getCount(); i++) {
            items.add(screen.list.getItemAtPosition(i));
        }
        // Gives for example "Title[a, b]": the title text followed by every adapter item in order.
        return title(screen) + items;
    }

    @Test
    public void profileIsFetchedCachedAndShownOffline() throws Exception {
        prefs.setLockStatus(false, null);
        ProfileActivity p = profile();
        assertEquals("Maria's Profile", title(p));
        File file = cache("1001");
        // The name shown on screen must not appear in the cache file's bytes, so the cache never
        // holds it as plain text.
        assertFalse(new String(Files.readAllBytes(file.toPath())).contains("Maria"));
        p.findViewById(R.id.action_menuback).performClick();
        assertEquals(MainMenuActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        server.stop();
        // The service is stopped and the file is dated to the epoch, far past thirty minutes old,
        // yet the profile must still load from it.
        file.setLastModified(0);
        p = profile();
        assertEquals("Maria's Profile", title(p));
        assertEquals(MEDS, shown(open(p, "Medications", MedicationsActivity.class)));
    }

    @Test
    public void cacheIsReadForThirtyMinutesThenFetched() throws Exception {
        prefs.setLockStatus(false, null);
        profile();
        File file = cache("1001");
        // Rounded down to a whole second so that the equality check on lastModified holds on file
        // systems that keep seconds only. Twenty-nine minutes back is inside the window, so the
        // next open must leave the file untouched.
        long time = System.currentTimeMillis() / 1000 * 1000 - 29 * 60000;
        file.setLastModified(time);
        profile();
        assertEquals(time, file.lastModified());
        // The file is now thirty-one minutes old, past the window, so opening the profile fetches
        // and rewrites the cache, which moves its time forward.
        file.setLastModified(time - 2 * 60000);
        profile();
        assertTrue(file.lastModified() > time);
    }

    @Test
    public void rowsOpenThePatientsData() throws Exception {
        prefs.setLockStatus(false, null);
        ProfileActivity p = profile();
        assertEquals(MEDS, shown(open(p, "Medications", MedicationsActivity.class)));
        assertEquals("Maria's Allergies[Penicillin, Sulfa drugs]", shown(open(p, "Allergies", AllergiesActivity.class)));
        assertEquals("Maria's Healthcare[Dr. Ana Ruiz\n555-0188]", shown(open(p, "Healthcare", HealthcareActivity.class)));
        assertEquals("Maria's Insurance[Maria Lindgren, PlanName: Northwind Health PPO, MemberID: NWH448120, "
                + "GroupNumber: G-20931]", shown(open(p, "Insurance", InsuranceActivity.class)));
    }

    @Test
    public void familyMemberOpensTheirOwnProfile() throws Exception {
        prefs.setPin("1234");
        // The main menu redirects to the PIN screen here. After sign-in the test waits for the
        // cache files of patients 1002 and 1003 before it opens Family.
        typePin(next(Robolectric.buildActivity(MainMenuActivity.class).setup().get(), PinLoginActivity.class), "1234");
        waitFor(() -> cache("1002").exists() && cache("1003").exists());
        FamilyActivity family = open(profile(), "Family", FamilyActivity.class);
        assertEquals("Family[Tomas Lindgren, Elin Lindgren]", shown(family));
        // Clicking the first row opens the profile of patient 1002, passed as JSON in the intent
        // with CHANGED_MEMBER set.
        family.list.performItemClick(null, 0, 0);
        ProfileActivity p = loaded(next(family, ProfileActivity.class));
        assertTrue(p.getIntent().getBooleanExtra(ProfileActivity.CHANGED_MEMBER, false));
        assertEquals("1002", new JSONObject(p.getIntent().getStringExtra(ProfileActivity.JSON_PATIENT)).get("PatientID"));
        assertEquals("Tomas's Profile", title(p));
        // A family member's profile hides the Family button.
        assertFalse(p.findViewById(R.id.family_members_profile_button).isShown());
        assertEquals("Tomas's Medications[Metformin 500 mg tablet\nTake 1 tablet by mouth twice daily with meals.]",
                shown(open(p, "Medications", MedicationsActivity.class)));
    }
}
