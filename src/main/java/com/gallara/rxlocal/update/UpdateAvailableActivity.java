/*
 * Presents an update prompt built from extras: "page" is rendered as HTML text, and Update opens
 * the "update" URI with ACTION_VIEW. A "force" value of 1 hides the Not Now button and makes Back
 * do nothing, so neither closes the screen.
 */
package com.gallara.rxlocal.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.gallara.rxlocal.ui.BaseCustomActionMenuActivity;
import com.gallara.rxlocalmobile.R;

/**
 * Offers the app's update: the "page" extra (a URL or an HTML body), an Update button that opens
 * the "update" URL and, unless "force" is 1, a way to go on without updating.
 */
public class UpdateAvailableActivity extends BaseCustomActionMenuActivity {
    private boolean forced;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_available);
        // Only exactly 1 forces the update; a missing extra defaults to 0, and any other value
        // leaves the prompt optional.
        forced = getIntent().getIntExtra("force", 0) == 1;
        ((TextView) findViewById(R.id.updatePage)).setText(Html.fromHtml(getIntent().getStringExtra("page")));
        findViewById(R.id.notNow).setVisibility(forced ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        removeActionMenuLeftIcon();
        setActionMenuActionLeftText("");
        setActionMenuActionTitleText(getString(R.string.update_available));
        return true;
    }

    @Override
    public void onBackPressed() {
        // When forced is true, Back is swallowed; the same flag hides notNow in onCreate.
        if (!forced) {
            super.onBackPressed();
        }
    }

    public void onUpdateClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("update"))));
    }

    public void onNotNowClick(View view) {
        finish();
    }
}
