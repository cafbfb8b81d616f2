/*
 * Login screen that collects an email and password, optionally remembers them in UserPreference,
 * and sends them to ServiceManager.login with a device identifier and the stored registration id.
 * On success HomeActivity starts; on failure the returned error code chooses the toast text.
 * Helpers build a readable device name and read an identifier from the telephony service, with
 * ANDROID_ID as the fallback.
 */
package com.evderix.ahora.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evderix.ahora.R;
import com.evderix.ahora.models.User;
import com.evderix.ahora.service.ServiceManager;
import com.evderix.ahora.utils.UserPreference;
import com.evderix.ahora.view.EditTexCustom;

public class LoginActivity extends Activity {

    private EditTexCustom user, pass;
    private CheckBox checkBox;
    private ProgressBar progressBar;


    /**
     * Uses the capitalized model alone when it already starts with the manufacturer string
     * (case-sensitive); otherwise it prepends the capitalized manufacturer with no separator, e.g.
     * manufacturer "maker" and model "X1" give "MakerX1", while model "maker X1" gives "Maker X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) +model;
        }
    }
    private String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
    /**
     * Uppercases only the first character: null or empty gives "", a string that already starts
     * uppercase is returned as is, and "abc" gives "Abc".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Prefers TelephonyManager.getDeviceId and falls back to ANDROID_ID when it returns null or
     * the call throws, for instance a SecurityException without phone-state permission; every path
     * reassigns deviceId, so the initial value never survives to the return.
     */
    private String readDeviceId() {
        String deviceId = "11111";
        try {
            TelephonyManager mTelephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephony.getDeviceId() != null) {
                deviceId = mTelephony.getDeviceId();
            } else {
                deviceId = Settings.Secure.getString(getApplicationContext().
                        getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch(Exception e) {
            e.printStackTrace();
            deviceId = Settings.Secure.getString(getApplicationContext().
                    getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        user = (EditTexCustom) findViewById(R.id.user);
        pass = (EditTexCustom) findViewById(R.id.pass);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        Button login = (Button) findViewById(R.id.button_login);

        // Fills the fields only when remember-me was saved and the stored email is not the "-1"
        // marker written when the box was unchecked.
        if (UserPreference.isLogin(this) && !UserPreference.getEmail(LoginActivity.this).equalsIgnoreCase("-1")) {
            checkBox.setChecked(true);
            user.setText(UserPreference.getEmail(LoginActivity.this));
            pass.setText(UserPreference.getPass(LoginActivity.this));
        }

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s_user = user.getText().toString();
                String s_pass = pass.getText().toString();
                String id_device =readDeviceId();
                boolean rememberMe = checkBox.isChecked();


                // Preferences are updated before validation, so even an empty submission
                // overwrites or clears the remembered credentials.
                if (rememberMe) {
                    UserPreference.setLogin(LoginActivity.this, true);
                    UserPreference.setEmail(LoginActivity.this, s_user);
                    UserPreference.setPass(LoginActivity.this, s_pass);
                } else {
                    UserPreference.setLogin(LoginActivity.this, false);
                    UserPreference.setEmail(LoginActivity.this, "-1");
                    UserPreference.setPass(LoginActivity.this, "-1");
                }

                // The email is checked before the password, and the request is sent only when both
                // are non-empty.
                if (s_user.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Ingrese su email", Toast.LENGTH_SHORT).show();
                } else if (s_pass.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Ingrese su contraseña", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Both callbacks hide the progress bar again.
                    progressBar.setVisibility(View.VISIBLE);
                    ServiceManager serviceManager = new ServiceManager(LoginActivity.this);
                    serviceManager.login(new ServiceManager.ServiceManagerHandler<User>() {
                        @Override
                        public void loaded(User data) {
                            super.loaded(data);
                            progressBar.setVisibility(View.GONE);
                            // LoginActivity is not finished here, so when HomeActivity finishes,
                            // this screen shows again.
                            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }

                        @Override
                        public void error(String error) {
                            super.error(error);
                            progressBar.setVisibility(View.GONE);
                            // Error codes map to toasts, ignoring case: "no-login" gives the
                            // wrong-credentials text, "error-server" the internal-error text, and
                            // any other code a generic retry message.
                            if (error.equalsIgnoreCase("no-login")) {
                                Toast.makeText(LoginActivity.this, "El correo o contraseña ingresado son incorrectos", Toast.LENGTH_LONG).show();
                            } else if(error.equalsIgnoreCase("error-server")){
                                Toast.makeText(LoginActivity.this, "Error interno, intente mas tarde", Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(LoginActivity.this, "Algo inesperado pasó, Intente nuevamente", Toast.LENGTH_LONG).show();
                        }
                    }, s_user, s_pass, id_device, UserPreference.getRegId(LoginActivity.this));
                }

            }
        });

    }


}
