/*
 * Starts the app and holds its Dagger object graph. onCreate initialises the Estimote SDK and
 * builds the graph from a ServiceModule aimed at the service_address string. It then locks the app
 * through SecureActivityProxy, so the first secure screen to resume shows the PIN screen. Screens
 * reach this object with from() and call inject() to be given the Retrofit RefillService and
 * PatientService, which both come from one shared RestAdapter.
 */
package com.gallara.rxlocal;

import android.app.Application;
import android.content.Context;

import com.estimote.sdk.EstimoteSDK;
import com.gallara.rxlocal.service.PatientService;
import com.gallara.rxlocal.service.RefillService;
import com.gallara.rxlocal.ui.SecureActivityProxy;
import com.gallara.rxlocal.ui.profile.ProfileActivity;
import com.gallara.rxlocal.ui.refill.DeliveryFragment;
import com.gallara.rxlocal.ui.refill.PickUpFragment;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.RxLocalLogger;

import javax.inject.Singleton;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;
import retrofit.RestAdapter;
import retrofit.client.Response;

/**
 * The application: starts locked, and injects the web services into the screens that ask.
 */
public class RxLocalApp extends Application {
    private ObjectGraph objectGraph;

    @Override
    public void onCreate() {
        super.onCreate();
        EstimoteSDK.initialize(this);
        // The graph must exist before any screen calls inject(). Application.onCreate runs before
        // any activity is created, so the graph is ready by then.
        objectGraph = ObjectGraph.create(new ServiceModule(getString(R.string.service_address)));
        SecureActivityProxy.lock(this);
    }

    public static RxLocalApp from(Context context) {
        return (RxLocalApp) context.getApplicationContext();
    }

    public void inject(Object object) {
        // Only the classes named in ServiceModule's injects are declared for injection.
        objectGraph.inject(object);
    }

    public void reportNetworkPerformance(Response response) {
        RxLocalLogger.log(response.getUrl() + " answered " + response.getStatus());
    }

    @Module(injects = {ProfileActivity.class, PickUpFragment.class, DeliveryFragment.class})
    static class ServiceModule {
        private final String address;

        ServiceModule(String address) {
            this.address = address;
        }

        // Singleton scope makes the graph build the adapter once, so both services share the same
        // adapter and endpoint.
        @Provides @Singleton
        RestAdapter provideRestAdapter() {
            return new RestAdapter.Builder().setEndpoint(address).build();
        }

        @Provides @Singleton
        RefillService provideRefillService(RestAdapter restAdapter) {
            return restAdapter.create(RefillService.class);
        }

        @Provides @Singleton
        PatientService providePatientService(RestAdapter restAdapter) {
            return restAdapter.create(PatientService.class);
        }
    }
}
