/*
 * Installs the app's action_menu layout in place of the default title on every subclass and routes
 * its taps. onCreate finds the four views and makes this activity their click listener, so the
 * setters below only work once super.onCreate has run. It also offers the shared loading
 * indicator, sign-out and the screen's simple class name.
 */
package com.gallara.rxlocal.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.AsyncIntefaceUtil;

import java.io.File;

/**
 * A screen with the app's own action bar: a left icon and text, a title and a right text.
 * Tapping the left side calls actionMenuActionLeft(), the right side actionMenuActionRight().
 */
public abstract class BaseCustomActionMenuActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Not final, so a subclass can set its own log tag.
     */
    protected String TAG = "BaseCustomActionMenuActivity";

    private ImageView leftIcon;
    private TextView leftText, titleText, rightText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must supply an action bar; getSupportActionBar() returns null otherwise.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_menu);
        View menu = actionBar.getCustomView();
        leftIcon = (ImageView) menu.findViewById(R.id.action_menuback);
        leftText = (TextView) menu.findViewById(R.id.action_back);
        titleText = (TextView) menu.findViewById(R.id.action_title);
        rightText = (TextView) menu.findViewById(R.id.action_right);
        // The title gets no listener, so tapping it does nothing.
        leftIcon.setOnClickListener(this);
        leftText.setOnClickListener(this);
        rightText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the right text is tested, so the icon and the left text both lead to the left
        // action.
        if (view == rightText) {
            actionMenuActionRight();
        } else {
            actionMenuActionLeft();
        }
    }

    /** The left side goes back unless the screen says otherwise. */
    public void actionMenuActionLeft() {
        finish();
    }

    public void actionMenuActionRight() {
    }

    public void setActionMenuActionTitleText(String title) {
        titleText.setText(title);
    }

    public void setActionMenuActionLeftText(String text) {
        leftText.setText(text);
    }

    public void setActionMenuActionRightText(String text) {
        rightText.setText(text);
    }

    public void setActionMenuActionLeftTextColor(int colorRes) {
        // Takes a colour resource ID, not a colour value. A plain colour resource gives a
        // single-state list.
        leftText.setTextColor(getResources().getColorStateList(colorRes));
    }

    public void setActionMenuActionRightTextColor(int colorRes) {
        rightText.setTextColor(getResources().getColorStateList(colorRes));
    }

    /** One colour for all three texts. */
    public void setActionMenuActionTextColor(int colorRes) {
        setActionMenuActionLeftTextColor(colorRes);
        setActionMenuActionRightTextColor(colorRes);
        titleText.setTextColor(getResources().getColorStateList(colorRes));
    }

    public void setActionMenuLeftIcon(int drawableRes) {
        leftIcon.setImageResource(drawableRes);
        leftIcon.setVisibility(View.VISIBLE);
    }

    public void removeActionMenuLeftIcon() {
        leftIcon.setVisibility(View.GONE);
    }

    public void removeActionMenuRight() {
        rightText.setVisibility(View.GONE);
    }

    /** The title shrinks to fit, down to minSize sp. */
    public void autoSizeActionMenuTitle(int minSize) {
        // Sizes step by 1 sp from minSize up to 18 sp. minSize must stay below 18, or the call
        // throws IllegalArgumentException.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleText, minSize, 18, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    /** The blue back arrow shows dimmed while it is pressed. */
    public void setBlueBackArrowPressedColors() {
        leftIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // UP and CANCEL both restore the arrow, so dragging off the icon does not leave it
                // dimmed. Returning false lets the click listener still get the tap.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    leftIcon.setImageResource(R.drawable.pressed_blue_back_arrow);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    leftIcon.setImageResource(R.drawable.ic_blue_back_arrow);
                }
                return false;
            }
        });
    }

    public void showLoading() {
        AsyncIntefaceUtil.showLoading(getSupportFragmentManager());
    }

    public void hideLoading() {
        AsyncIntefaceUtil.hideLoading(getSupportFragmentManager());
    }

    /** Signs out: drops the token, the PIN and the cached patient files, and closes the app's screens. */
    public void logOut() {
        RxLocalPrefs.getSharedPrefs(this).logOut();
        // Cached profiles are the files whose names start with "Patient:", the same names
        // FamilyActivity reads; other cache files stay.
        for (File file : getCacheDir().listFiles()) {
            if (file.getName().startsWith("Patient:")) {
                file.delete();
            }
        }
        // finishAffinity closes this screen and the screens below it in the task, so back cannot
        // return to a signed-in screen.
        finishAffinity();
    }

    public String getActivityName(Context context) {
        // Uses the class of the given context, which may not be this screen.
        return context.getClass().getSimpleName();
    }
}
