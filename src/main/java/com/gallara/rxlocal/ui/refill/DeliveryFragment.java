/*
 * Shows the delivery choice for a refill and sends the refill with delivery selected. onCreate
 * restores the prescription list from saved state or from the host activity's intent, then asks
 * the refill service for disclaimers and pickup options. The pickup-options answer is kept in
 * mResult and drawn by loadResult. Until it arrives, a submit tap only starts another fetch. After
 * that, a tap builds a RefillRequest from mResult, the prescriptions and the stored comment, and a
 * successful submit clears the comment and opens the confirmation screen.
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
import com.gallara.rxlocal.service.contract.refill.DisclaimerRequest;
import com.gallara.rxlocal.service.contract.refill.DisclaimerResultList;
import com.gallara.rxlocal.service.contract.refill.RefillRequest;
import com.gallara.rxlocal.service.contract.refill.RefillResponse;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.AsyncIntefaceUtil;
import com.gallara.util.ErrorDisplayUtil;

import java.util.ArrayList;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DeliveryFragment extends Fragment {

    private final int MENU_POS_REFILL = 2;
    private final int MENU_POS_REFRESH = 3;

    /**
     * Bundle key for the prescription list, used both for saved state and for reading the host
     * activity's intent. Its value must stay equal to PickupOptionsActivity.ARG_PRESCRIPTIONS,
     * which the comment screen is launched with.
     */
    public static final String ARG_PRESCRIPTIONS = "prescription";

    @Inject
    RefillService refillService;

    /**
     * Used by the submit callback before it checks getActivity, so it must be set in onCreate
     * before any submit can run.
     */
    RxLocalPrefs prefs;
    /**
     * Null until a pickup-options request succeeds; getRefillRequest takes null to mean not ready
     * and refetches instead of submitting.
     */
    private PickupOptionsResult mResult;
    private ArrayList<Prescription> prescriptions;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must come before the fetch calls below, since both go through refillService.
        RxLocalApp.from(getActivity()).inject(this);
        ButterKnife.inject(getActivity());
        prefs = RxLocalPrefs.getSharedPrefs(EstimoteSDK.getApplicationContext());


        // A saved list wins over the intent extra; the intent is read only when no list was saved.
        if (savedInstanceState != null) {
            prescriptions = savedInstanceState.getParcelableArrayList(ARG_PRESCRIPTIONS);
        }

        if (prescriptions == null) {
            loadIntentExtras();
        }

        // Requested on every creation; the answer is used here only for the network timing report.
        fetchDisclaimers();
        if (mResult == null) {
            fetchPickupOptions();
        } else {
            loadResult(mResult);
        }
    }



    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_pickup_options_tab_delivery, container, false);


        // The button, the arrow and the surrounding layout all run the same submit path.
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
            public void onClick(View view) {
                // The comment is entered on another screen, which gets the delivery flag and the
                // prescriptions; getRefillRequest later reads the comment from prefs, not from
                // that screen.
                Intent i = new Intent(getActivity(), RefillCommentActivity.class);
                i.putExtra(PickupOptionsActivity.IS_PICKUP, false);
                i.putExtra(PickupOptionsActivity.ARG_PRESCRIPTIONS, prescriptions);
                startActivity(i);

            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // With a null list nothing is stored, and the next onCreate falls back to the intent
        // extra.
        if (prescriptions != null) {
            savedInstanceState.putParcelableArrayList(ARG_PRESCRIPTIONS, prescriptions);
        }
    }

    protected void loadIntentExtras() {
        prescriptions = getActivity().getIntent().getParcelableArrayListExtra(ARG_PRESCRIPTIONS);
    }

    private void fetchDisclaimers(){

        DisclaimerRequest req = new DisclaimerRequest();
        req.securityToken = RxLocalPrefs.getSharedPrefs(getActivity()).getSecurityToken();
        req.disclaimerTypeIDs = new ArrayList<>();
        req.disclaimerTypeIDs.add(21);
        req.disclaimerTypeIDs.add(22);

        Callback<DisclaimerResultList> cb = new Callback<DisclaimerResultList>() {
            @Override
            public void success(DisclaimerResultList disclaimerResultList, Response response) {
                // The activity check must come first because getApplication is reached through
                // getActivity.
                if (getActivity() == null) return;
                ((RxLocalApp) getActivity().getApplication()).reportNetworkPerformance(response);
                if (disclaimerResultList.isError){
                    //todo handle error?
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                //todo handle error?
            }
        };
        refillService.getDisclaimers(req, cb);


    }


    private void fetchPickupOptions() {
        // Sends the token and the current prescriptions. On success the answer replaces mResult
        // through loadResult. Any error, whether flagged in the result or raised by Retrofit, goes
        // to ErrorDisplayUtil and leaves mResult as it was.
        PickupOptionsRequest req = new PickupOptionsRequest();
        req.securityToken = RxLocalPrefs.getSharedPrefs(getActivity()).getSecurityToken();
        req.prescriptions = prescriptions;

        Callback<PickupOptionsResult> cb = new Callback<PickupOptionsResult>() {
            @Override
            public void success(PickupOptionsResult pickupOptionsResult, Response response) {
                // The screen may be gone by the time the answer comes.
                if (getActivity() == null) return;
                ((RxLocalApp) getActivity().getApplication()).reportNetworkPerformance(response);
                // Hidden before the branch so the indicator goes away on the error path too.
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
        TextView mTxtPhoneNumber = (TextView)getView().findViewById(R.id.txtPhoneNumber);
        mTxtPhoneNumber.setText(mResult.getDeliveryPhoneNumber());

        // For address A, city C, state S and zip Z this gives "A, C, S  Z", with two spaces before
        // the zip; a null part shows as the text null.
        String addressBlock = String.format("%s, %s, %s  %s", mResult.getDeliveryAddress(), mResult.getDeliveryCity(), mResult.getDeliveryStateCode(), mResult.getDeliveryZipCode());
        TextView mTxtDeliveryAddress = (TextView) getView().findViewById(R.id.txtDeliveryAddress);
        mTxtDeliveryAddress.setText(addressBlock);

        TextView mTxtDeliveryDisclaimer = (TextView)getView().findViewById(R.id.txtDeliveryDisclaimer);

        // A null or empty disclaimer is cleared and set to GONE so the view takes no room.
        if (mResult.getDeliveryDisclaimer() != null && mResult.getDeliveryDisclaimer().length() > 0){
            mTxtDeliveryDisclaimer.setText(mResult.getDeliveryDisclaimer());
            mTxtDeliveryDisclaimer.setVisibility(View.VISIBLE);
        } else {
            mTxtDeliveryDisclaimer.setText("");
            mTxtDeliveryDisclaimer.setVisibility(View.GONE);
        }
    }

    private RefillRequest getRefillRequest(){

        if(mResult == null) {
            fetchPickupOptions();
            // Nothing is submitted until the options have arrived.
            return null;
        }
        RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(getActivity());
        // Built fresh on each tap. The pickup time comes from the last options result, isPickup
        // false marks delivery, and the comment is whatever prefs hold at that moment.
        RefillRequest request = new RefillRequest(getActivity().getApplicationContext(), prefs.getSecurityToken());
        request.pickupTimeGiven = mResult.getPickupTime();
        request.isPickup = false;
        request.prescriptions = prescriptions;
        request.comments = prefs.getRefillComment();
        return request;
    }

    private void submitRefills(RefillRequest request){
        // A null request means the options are still loading, so the tap sends nothing.
        if (request == null) return;
        refillService.submitRefill(request, new Callback<RefillResponse>() {
            @Override
            public void success(RefillResponse refillResponse, Response response) {
                // The stored comment is cleared once sent, so it is never carried into a later
                // refill.
                prefs.setRefillComment("");
                // The clearing above runs before this check, so it happens even after the fragment
                // has left its activity; only the navigation is skipped.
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
        // A null response still opens the confirmation screen, only without the extras.
        if (response != null) {
            // Stays 0 when pickupTime has 7 characters or fewer.
            Long clean = 0L;

            // strip the date wrapper around the millisecond value
            if(response.pickupTime.length()>7) {
                // Drops the first 6 and last 2 characters: for a 21-character value, substring(6,
                // 19) keeps the 13 characters at indexes 6 to 18, which are parsed as a long.
                String cleantime = response.pickupTime.substring(6, response.pickupTime.length() - 2);
                clean = Long.parseLong(cleantime);
            }

            i.putExtra("PickupTime", clean);
            i.putExtra("isPickup", false);
        }
        startActivity(i);
    }


}
