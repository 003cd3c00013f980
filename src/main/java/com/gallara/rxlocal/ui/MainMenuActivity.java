/*
 * Lays out the main menu and turns the shared bar into a bare title. As a secure screen, it shows
 * the PIN screen over itself while the app is locked.
 */
package com.gallara.rxlocal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.gallara.rxlocal.ui.profile.ProfileActivity;
import com.gallara.rxlocalmobile.R;

/**
 * Where the app lands: the way into the app's screens.
 */
public class MainMenuActivity extends BaseSecureCustomActionMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The bar is styled when the options menu is made, after onCreate has already found its
        // views.
        removeActionMenuLeftIcon();
        setActionMenuActionLeftText("");
        setActionMenuActionTitleText(getString(R.string.main_menu));
        return true;
    }

    /**
     * Opens the user's own profile. FamilyActivity opens the same screen with CHANGED_MEMBER set.
     */
    public void onProfileClick(View view) {
        startActivity(new Intent(this, ProfileActivity.class));
    }
}
