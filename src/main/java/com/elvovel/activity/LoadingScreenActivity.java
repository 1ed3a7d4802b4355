/*
 * Splash screen that starts crash reporting, logs an app-launch analytics event and loads settings
 * from the API before moving on. That work sits in onStart, so it repeats each time the activity
 * becomes visible. A settings failure that carries a FlashException shows a blocking dialog built
 * from its title, button texts and link; any other failure goes to showError. On success,
 * onSettingsLoaded checks Google Play services, registers the Firebase push token and starts the
 * start activity with the incoming intent's extras.
 */
package com.elvovel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.elvovel.api.FlashException;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppInfo;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingScreenActivity extends BaseActivity {
    private static final String TAG = "LoadingScreenActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // Registers Crashlytics through Fabric each time this activity is created.
        Fabric.with(this, new Crashlytics());


    }

    @Override
    protected void onStart() {
        super.onStart();

        // The label is JSON of the form {"DeviceObject": {"UDID": ..., "ProgramVersion": ...}},
        // where the version joins the SDK level, package name, version name, version code and a
        // fixed suffix with dashes. If a put fails, the partly filled object is still sent.
        JSONObject deviceObj = new JSONObject();
        try {
            JSONObject objectForAnalytics = new JSONObject();
            objectForAnalytics.put("UDID", AppInfo.getInstallationId(this));
            String version = Build.VERSION.SDK_INT + "-" + getPackageName() + "-" + AppInfo.getVersionName(this) + "-" + AppInfo.getVersionCode(this) + "-1.2.7";
            objectForAnalytics.put("ProgramVersion", version);
            deviceObj.put("DeviceObject", objectForAnalytics);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        App.getServices().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Other")
                .setAction("AppLaunch")
                .setLabel(deviceObj.toString())
                .build());

        showLoadingProgress();
        App.getServices().getApiClient().loadSettings(this).continueWith(new Continuation<Void, Object>() {

            @Override
            public Object then(Task<Void> result) {

                if (result.isFaulted()) { // error
                    Exception exception = result.getError();
                    if (exception instanceof FlashException) {
                        final FlashException flashException = (FlashException) exception;
                        // The dialog cannot be cancelled, so only its buttons close it; each
                        // button is added only when its text is present.
                        AlertDialog alert = new AlertDialog.Builder(LoadingScreenActivity.this)
                                .setCancelable(false)
                                .create();
                        alert.setTitle(flashException.title);
                        if (flashException.noButtonText != null) {
                            // The no-button only closes the dialog.
                            alert.setButton(flashException.noButtonText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                        }
                        if (flashException.okButtonText != null) {
                            alert.setButton2(flashException.okButtonText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The ok-button opens the exception's link in a viewer when a
                                    // link is given; otherwise it only closes the dialog.
                                    if (flashException.link != null) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(flashException.link));
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                        alert.show();
                    } else {
                        showError(exception);
                    }
                } else {

                    onSettingsLoaded();

                }
                return null;
            }
        });
    }

    private void onSettingsLoaded() {

        hideProgress();

        // When Play services are unavailable, nothing is started; checkPlayServices has already
        // shown a fix dialog or finished the activity.
        if (!checkPlayServices()) {
            Log.i(TAG, "No valid Google Play Services APK found.");
        } else {
            // A null token skips registration but does not block navigation.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            if (refreshedToken != null) {
                App.getServices().getApiClient().registerPushToken(this, refreshedToken);
            }
            Intent data = new Intent(this, App.getServices().getStartActivity());
            // Forwards every incoming extra, such as push data, to the start screen; the zero
            // animations make the switch instant.
            data.putExtras(getIntent());
            startActivity(data);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Returns true only for SUCCESS. A user-recoverable error shows Play services' own resolution
     * dialog, and any other code finishes this screen; both cases return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000)
                        .show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

}
