/*
 * Login screen that can prefill and remember credentials in private preferences. login checks the
 * input, saves or clears the remembered values, calls the API client and records the outcome with
 * setLoggedIn before moving on. A push attachment that arrives before login is kept in the intent
 * and opened once login succeeds; otherwise the home screen is started.
 */
package com.elvovel.activity;

import bolts.Continuation;
import bolts.Task;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.elvovel.model.Attachment;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;

public class LoginActivity extends BaseActivity {

    private EditText usernameField;
    private EditText passwordField;
    private CheckBox rememberMeCheckBox;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);


        rememberMeCheckBox = (CheckBox) findViewById(R.id.remember_me);
        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        preferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);

        // The fields are filled only if remember-me was on at the last login; a missing key gives
        // null, which leaves the field empty.
        Boolean rememberMe = preferences.getBoolean("rememberMe", false);
        rememberMeCheckBox.setChecked(rememberMe);

        if (rememberMe) {
            usernameField.setText(preferences.getString("login", null));
            passwordField.setText(preferences.getString("password", null));
        }

    }

    /**
     * Public and taking a View, so it can serve as a click handler.
     */
    public void login(View view) {

        String login = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        // Empty input stops here, before the preferences are touched or a request is sent.
        if (login.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Login and password are required", Toast.LENGTH_SHORT).show();
            return;
        }

        Boolean rememberMe = rememberMeCheckBox.isChecked();
        SharedPreferences.Editor edit = preferences.edit();
        if (rememberMe) {
            edit.putBoolean("rememberMe", rememberMe);
            edit.putString("login", login);
            edit.putString("password", password);
        } else {
            // clear removes every key in this preferences file, rememberMe included, so the next
            // launch shows an unchecked box and empty fields.
            edit.clear();
        }
        // commit writes synchronously, before the request starts.
        edit.commit();

        showLoadingProgress();
        App.getServices().getApiClient().login(this, login, password).continueWith(new Continuation<Boolean, Object>() {

            @Override
            public Object then(Task<Boolean> result) {

                if (result.isFaulted()) { // error
                    showError(result.getError());
                } else {
                    Boolean isLogined = result.getResult();
                    // The outcome is stored before onLoggedIn runs, so openPushNotification sees
                    // the logged-in state.
                    App.getServices().getApiClient().setLoggedIn(isLogined);
                    if (isLogined) {
                        onLoggedIn();
                    } else {
                        Toast.makeText(LoginActivity.this, "Invalid login or password", Toast.LENGTH_SHORT).show();
                    }
                    hideProgress();
                }
                return null;
            }
        });
    }

    public void dontHaveLogin(View view) {
        showCallDialog("555-555-0123");
    }

    private void onLoggedIn() {
        // A push attachment left in the intent by openPushNotification or by the launcher is
        // handled now; when one is present, the home screen is not started here.
        Attachment attachment = AppUtils.getIntentExtra(getIntent(), "push_notification_bundle_key", null);
        if (attachment != null) {
            openPushNotification(attachment);
        } else {
            Intent mainIntent = new Intent(this, App.getServices().getHomeActivity());
            startActivity(mainIntent);
        }
    }

    @Override
    public void openPushNotification(Attachment attachment) {
        Boolean isLogined = App.getServices().getApiClient().isLoggedIn();
        if (isLogined) {
            super.openPushNotification(attachment);
        } else {
            // Stored in the intent under the key that onLoggedIn reads, so the attachment opens
            // after a successful login.
            getIntent().putExtra("push_notification_bundle_key", attachment);
            Toast.makeText(this, "Login to continue", Toast.LENGTH_SHORT).show();
        }
    }

}
