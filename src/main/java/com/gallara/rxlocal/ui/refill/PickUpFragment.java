/*
 * Shows the pickup time for a refill and sends the refill with pickup selected. onCreate restores
 * the prescription list from saved state or from the host activity's intent, then requests pickup
 * options. loadResult keeps the answer in mResult and writes the formatted pickup time into the
 * view. Submit taps only refetch until mResult is set; after that they build a RefillRequest with
 * isPickup true and the stored comment. A successful submit clears that comment and opens the
 * confirmation screen.
 */
package com.gallara.rxlocal.ui.refill;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.estimote.sdk.EstimoteSDK;
import com.gallara.rxlocal.RxLocalApp;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.prescription.Prescription;
import com.gallara.rxlocal.service.RefillService;
import com.gallara.rxlocal.service.contract.patient.PickupOptionsRequest;
import com.gallara.rxlocal.service.contract.patient.PickupOptionsResult;
import com.gallara.rxlocal.service.contract.refill.RefillRequest;
import com.gallara.rxlocal.service.contract.refill.RefillResponse;
import com.gallara.rxlocal.ui.SecureActivityProxy;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.AsyncIntefaceUtil;
import com.gallara.util.ErrorDisplayUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PickUpFragment extends Fragment {

    private final int MENU_POS_REFILL = 2;
    private final int MENU_POS_REFRESH = 3;

    /**
     * Must stay equal to PickupOptionsActivity.ARG_PRESCRIPTIONS, because the fragment reads its
     * host activity's intent with this key.
     */
    public static final String ARG_PRESCRIPTIONS = "prescription";

    @Inject
    RefillService refillService;

    /**
     * Used by the submit callback before it checks getActivity, so it is set in onCreate.
     */
    RxLocalPrefs prefs;
    /**
     * Null until a pickup-options request succeeds, which blocks submitting.
     */
    private PickupOptionsResult mResult;
    private ArrayList<Prescription> prescriptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RxLocalApp.from(getActivity()).inject(this);
        ButterKnife.inject(getActivity());
        prefs = RxLocalPrefs.getSharedPrefs(EstimoteSDK.getApplicationContext());


        // A saved list wins; the intent extra is read only when nothing was saved.
        if (savedInstanceState != null) {
            prescriptions = savedInstanceState.getParcelableArrayList(ARG_PRESCRIPTIONS);
        }

        if (prescriptions == null) {
            loadIntentExtras();
        }

        if (mResult == null) {
            fetchPickupOptions();
        } else {
            loadResult(mResult);
        }
    }



    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_pickup_options_tab_pickup, container, false);


        // All three submit targets run the same path.
        Button submitButton = (Button) view.findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRefills(getRefillRequest());
            }
        });

        ImageButton submitArrow = (ImageButton) view.findViewById(R.id.whiteArrowButton);
        submitArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRefills(getRefillRequest());
            }
        });

        RelativeLayout submitLayout = (RelativeLayout) view.findViewById(R.id.linearLayoutSubmit);
        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRefills(getRefillRequest());
            }
        });

        LinearLayout comment = (LinearLayout) view.findViewById(R.id.commentArea);
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecureActivityProxy.skipNextPinPrompt();
                Intent i = new Intent(getActivity(), RefillCommentActivity.class);
                // The comment screen gets the pickup flag; the comment it leads to is read back
                // from prefs in getRefillRequest.
                i.putExtra(PickupOptionsActivity.IS_PICKUP, true);
                i.putExtra(PickupOptionsActivity.ARG_PRESCRIPTIONS, prescriptions);
                startActivity(i);

            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // With a null list nothing is saved, and the next onCreate reads the intent again.
        if (prescriptions != null) {
            savedInstanceState.putParcelableArrayList(ARG_PRESCRIPTIONS, prescriptions);
        }
    }


    protected void loadIntentExtras() {
        prescriptions = getActivity().getIntent().getParcelableArrayListExtra(ARG_PRESCRIPTIONS);
    }


    /**
     * Sends the token and the current prescriptions. A success replaces mResult through
     * loadResult, while a flagged or Retrofit error goes to ErrorDisplayUtil and leaves mResult
     * unchanged.
     */
    private void fetchPickupOptions() {
        PickupOptionsRequest req = new PickupOptionsRequest();
        req.securityToken = RxLocalPrefs.getSharedPrefs(getActivity()).getSecurityToken();
        req.prescriptions = prescriptions;

        Callback<PickupOptionsResult> cb = new Callback<PickupOptionsResult>() {
            @Override
            public void success(PickupOptionsResult pickupOptionsResult, Response response) {
                // The screen may be gone by the time the answer comes.
                if (getActivity() == null) return;
                ((RxLocalApp) getActivity().getApplication()).reportNetworkPerformance(response);
                // Hidden before the branch so it goes away on both paths.
                AsyncIntefaceUtil.hideLoading(getActivity().getSupportFragmentManager());
                if (pickupOptionsResult.isError){
                    ErrorDisplayUtil.handleError(EstimoteSDK.getApplicationContext(), getActivity().getSupportFragmentManager(), pickupOptionsResult);
                } else {
                    loadResult(pickupOptionsResult);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (getActivity() == null) return;
                AsyncIntefaceUtil.hideLoading(getActivity().getSupportFragmentManager());
                ErrorDisplayUtil.handleError(EstimoteSDK.getApplicationContext(), getActivity().getSupportFragmentManager(), retrofitError);
            }
        };
        refillService.getPickupOptions(req, cb);
    }

    protected void loadResult(PickupOptionsResult pickupOptionsResult){
        // Storing first is what lets getRefillRequest submit from now on.
        this.mResult = pickupOptionsResult;
        DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, SimpleDateFormat.SHORT);
        String time = df.format(mResult.getPickupTime());
        // milliseconds inside the UTC date wrapper
        String sub = mResult.pickupTimeUtc.substring(6, 19);
        // The fixed indexes 6 to 18 take exactly 13 characters as milliseconds; a string shorter
        // than 19 characters makes substring throw.
        Date d = new Date(Long.parseLong(sub));
        // Formats month/day/two-digit year, 12-hour time, the AM/PM marker and the zone name in
        // parentheses, in the device's default time zone.
        SimpleDateFormat timeFormat = new SimpleDateFormat("M/d/yy, h:mm a(z)");
        String pickupTime = timeFormat.format(d);
        TextView mTxtPickupTime = (TextView)getView().findViewById(R.id.txtPickupTime);
        mTxtPickupTime.setText(pickupTime);
    }

    private RefillRequest getRefillRequest(){

        if(mResult == null) {
            fetchPickupOptions();
            // Nothing is submitted until the options have arrived.
            return null;
        }
        RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(getActivity());
        RefillRequest request = new RefillRequest(getActivity().getApplicationContext(), prefs.getSecurityToken());
        // Built fresh on each tap from the last options result and whatever comment prefs hold at
        // that moment.
        request.pickupTimeGiven = mResult.getPickupTime();
        request.isPickup = true;
        request.prescriptions = prescriptions;
        request.comments = prefs.getRefillComment();
        return request;
    }

    private void submitRefills(RefillRequest request){
        // A null request means the options are still loading, so nothing is sent.
        if (request == null) return;
        refillService.submitRefill(request, new Callback<RefillResponse>() {
            @Override
            public void success(RefillResponse refillResponse, Response response) {
                // The comment is cleared once sent so it never follows into another refill.
                prefs.setRefillComment("");
                // The clearing above runs before this check, so it happens even after the fragment
                // has left its activity.
                if (getActivity() == null) return;
                loadRefillResponse(refillResponse);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // The comment was not sent, so it stays for the next try.
                if (getActivity() == null) return;
                ErrorDisplayUtil.handleError(EstimoteSDK.getApplicationContext(), getActivity().getSupportFragmentManager(), retrofitError);
            }
        });
    }

    private void loadRefillResponse(RefillResponse response){
        Intent i = new Intent(getActivity(), RefillConfirmationActivity.class);
        // A null response still opens the confirmation screen, just without extras.
        if (response != null) {
            Long clean = 0L;

            // strip the date wrapper around the millisecond value
            if(response.pickupTime.length()>7) {
                // Drops the first 6 and last 2 characters: a 21-character value keeps the 13 at
                // indexes 6 to 18. Values of 7 characters or fewer leave clean at 0.
                String cleantime = response.pickupTime.substring(6, response.pickupTime.length() - 2);
                clean = Long.parseLong(cleantime);
            }
            i.putExtra("PickupTime", clean);
            i.putExtra("isPickup", true);
        }
        startActivity(i);
    }

}
