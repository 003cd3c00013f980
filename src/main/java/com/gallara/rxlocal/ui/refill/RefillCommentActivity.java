/*
 * Edits the one refill comment kept in RxLocalPrefs: the field starts with the stored text, and
 * Save writes it back and reopens PickupOptionsActivity. The pickup flag and the prescription list
 * arrive as extras and are passed on unchanged, so the options screen returns on the same tab with
 * the same drugs.
 */
package com.gallara.rxlocal.ui.refill;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.ui.BaseSecureCustomActionMenuActivity;
import com.gallara.rxlocalmobile.R;

/**
 * Edits the comment that the next refill request carries, then returns to the refill options
 * on the tab it came from, with the same prescriptions.
 */
public class RefillCommentActivity extends BaseSecureCustomActionMenuActivity {
    private EditText commentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refill_comment);
        commentText = (EditText) findViewById(R.id.commentText);
        commentText.setText(RxLocalPrefs.getSharedPrefs(this).getRefillComment());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        setActionMenuActionTitleText(getString(R.string.refill_comment));
        return true;
    }

    public void onSaveClick(View view) {
        RxLocalPrefs.getSharedPrefs(this).setRefillComment(commentText.getText().toString());
        Intent intent = new Intent(this, PickupOptionsActivity.class);
        // When the flag is absent it defaults to true, which selects pickup.
        intent.putExtra(PickupOptionsActivity.IS_PICKUP, getIntent().getBooleanExtra(PickupOptionsActivity.IS_PICKUP, true));
        intent.putExtra(PickupOptionsActivity.ARG_PRESCRIPTIONS, getIntent().getParcelableArrayListExtra(PickupOptionsActivity.ARG_PRESCRIPTIONS));
        // CLEAR_TOP removes the screens above an existing PickupOptionsActivity in the task, and
        // that instance is relaunched with these extras instead of a second copy being stacked on
        // top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
