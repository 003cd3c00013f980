/*
 * Hosts the refill choice as two swipeable tabs, Pick Up at position 0 and Delivery at position 1.
 * The IS_PICKUP extra picks the starting tab. Both fragments read the prescription list from this
 * activity's intent. A custom back arrow and back label change look together while pressed and
 * start going back on touch-down.
 */
package com.gallara.rxlocal.ui.refill;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.ui.BaseSecureFragmentActivity;
import com.gallara.rxlocalmobile.R;

import java.util.ArrayList;
import java.util.List;

public class PickupOptionsActivity extends BaseSecureFragmentActivity {

    public static final String ARG_PRESCRIPTIONS = "prescription";
    /**
     * When the extra is missing, getBooleanExtra defaults to true, so the Pick Up tab opens.
     */
    public static final String IS_PICKUP = "isPickup";
    RxLocalPrefs prefs;
    private Boolean isPickup;

    ImageView arrowBack;
    TextView backButton;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pickup_options_tabs);

        prefs = RxLocalPrefs.getSharedPrefs(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        setupViewPager(viewPager);

        isPickup = getIntent().getBooleanExtra(IS_PICKUP, true);

        // Index 1 is Delivery only because setupViewPager adds it second; the pager must already
        // have its adapter, which is why this comes after setupViewPager.
        if (!isPickup) {
            viewPager.setCurrentItem(1);
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);


        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.pickupTabLayout);
        backButton = (TextView) appBarLayout.findViewById(R.id.action_back);

        arrowBack = (ImageView) appBarLayout.findViewById(R.id.action_menuback);

        setWhiteBackArrowPressedColors();

    }

    public void setWhiteBackArrowPressedColors(){

        arrowBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Pressing switches both the arrow and the label to the pressed look, so the two
                // act as one control, and goBack runs on the press itself, not on release.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) view).setImageResource(R.drawable.pressed_blue_back_arrow);
                    backButton.setTextColor(getResources()
                            .getColorStateList(R.color.theme_blue_dimmed));

                    goBack();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) view).setImageResource(R.drawable.white_back_arrow);
                    backButton.setTextColor(getResources()
                            .getColorStateList(R.color.white));
                }
                // Returning true consumes the press, so the later ACTION_UP reaches this listener
                // and restores the white look.
                return true;
            }
        });


        backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((TextView) view).setTextColor(getResources()
                            .getColorStateList(R.color.theme_blue_dimmed));

                    arrowBack.setImageResource(R.drawable.pressed_blue_back_arrow);
                    goBack();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((TextView) view).setTextColor(getResources()
                            .getColorStateList(R.color.white));
                    arrowBack.setImageResource(R.drawable.white_back_arrow);
                }
                return true;
            }
        });
    }



    private void setupViewPager(ViewPager viewPager) {
        // The order of the addFragment calls fixes the tab positions that onCreate relies on.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new PickUpFragment(), "Pick Up");
        adapter.addFragment(new DeliveryFragment(), "Delivery");
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two lists that addFragment fills in step, so one position
     * indexes both.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
