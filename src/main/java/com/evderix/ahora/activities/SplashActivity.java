/*
 * Shows a splash screen with the app version, makes sure five runtime permissions are granted,
 * then routes the user once to HomeActivity or LoginActivity. initApp either requests missing
 * permissions, whose answer arrives in onRequestPermissionsResult, or calls continueFlow directly,
 * and the one_time flag lets continueFlow act only once. A stored registration id of "-1" sends it
 * to registerInBackground, which registers with GoogleCloudMessaging on a pool thread and then
 * verifies the session. Any other id waits 4200 ms on the timer field, which onDestroy cancels,
 * before checking login. gcmListener applies the same delayed routing to registration results.
 */
package com.evderix.ahora.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evderix.ahora.R;
import com.evderix.ahora.service.ServiceManager;
import com.evderix.ahora.utils.GCM;
import com.evderix.ahora.utils.UserPreference;
import com.evderix.ahora.view.TextViewCustom;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity {

    /**
     * Wait in milliseconds before each timer-driven route; the two gcmListener callbacks use the
     * same delay.
     */
    private static final long SPLASH_SCREEN_DELAY = 4200;

    public static final int MY_PERMISSIONS_REQUEST_AUDIO = 66;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 99;


    private String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Created on first use in registerInBackground and kept here for later calls.
     */
    private GoogleCloudMessaging gcm;

    /**
     * Set by gcmListener.onRegisterCompleted to the id it receives.
     */
    private String regId;
    /**
     * Holds the id read from UserPreference in continueFlow. registerInBackground overwrites it
     * with the new id, and on failure it keeps that read value.
     */
    private String regid = "";

    private int activo;
    private int anterior;

    private int PERMISSION_ALL = 1;
    /**
     * hasPermissions checks these together and initApp requests them in one batch under
     * PERMISSION_ALL. CAMERA comes first, which matters because onRequestPermissionsResult looks
     * only at the first result.
     */
    private String[] PERMISSIONS = {android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Guards continueFlow so a repeated call does not start a second registration or timer.
     */
    private boolean one_time = false;
    /**
     * Kept in a field so onDestroy can reach it; the gcmListener timers are locals and are not
     * cancelled there.
     */
    private Timer timer;

    @Override
    public void initApp() {
        setContentView(R.layout.activity_splash);
        final TextViewCustom app_version = (TextViewCustom) findViewById(R.id.app_version);
        app_version.setText(getString(R.string.app_version));

        // If any permission is not yet granted, the whole array is requested and continueFlow
        // waits for onRequestPermissionsResult.
        if(!hasPermissions(this, PERMISSIONS)){
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }else{
            continueFlow();
        }
    }

    /**
     * Returns false on the first permission not granted and true otherwise. A null context, a null
     * array or an empty array also yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The stored id picks the path. A value of "-1" runs registration, which routes as soon as the
     * session check answers. Any other value keeps the splash up for the delay and then routes.
     * Example: a stored "-1" goes to registerInBackground, while a saved id waits 4200 ms before
     * isLogin is checked.
     */
    public void continueFlow(){
        if(!one_time){
            // The flag is set before any asynchronous work starts, so a second call made while
            // that work runs is ignored.
            one_time = true;
            regid = UserPreference.getRegId(this);
            if (regid.equalsIgnoreCase("-1")) {
                registerInBackground();
            } else {
                timer = new Timer();
                // Runs on the Timer's background thread once 4200 ms have passed, unless the
                // splash is destroyed first, and ends that thread.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        // When not logged in, the server call is skipped and LoginActivity opens
                        // directly.
                        if (UserPreference.isLogin(SplashActivity.this)) {
                            ServiceManager serviceManager = new ServiceManager(SplashActivity.this);
                            // verifySesion is given the stored token; only a successful answer
                            // leads to HomeActivity.
                            serviceManager.verifySesion(new ServiceManager.ServiceManagerHandler<String>() {
                                @Override
                                public void loaded(String data) {
                                    super.loaded(data);
                                    Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                }

                                @Override
                                public void error(String error) {
                                    super.error(error);
                                    // Only three error strings are handled, compared ignoring
                                    // case. "no-sesion" goes to login, and the other two show a
                                    // toast and stay on the splash. Any other string leaves the
                                    // splash on screen with no message.
                                    if (error.equalsIgnoreCase("no-sesion")) {
                                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                        // NO_HISTORY keeps LoginActivity off the back stack once
                                        // the user leaves it.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    } else if (error.equalsIgnoreCase("error-server")) {
                                        Toast.makeText(SplashActivity.this, "Error interno intente nuevamente", Toast.LENGTH_LONG).show();
                                    } else if (error.equalsIgnoreCase("no internet")) {
                                        Toast.makeText(SplashActivity.this, "Verifique su conexión a internet", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, UserPreference.getTokenRudo(SplashActivity.this));
                        } else {
                            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                    }
                }, SPLASH_SCREEN_DELAY);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer stays null when the registration path ran or continueFlow never ran, hence the
        // check.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Registration listener whose two callbacks both route after the same 4200 ms delay; only the
     * success callback also saves the id.
     */
    private GCM.GCMRegisterListener gcmListener  = new GCM.GCMRegisterListener (){

        @Override
        public void onRegisterCompleted(boolean newRegister, final String registerId) {

            Log.e("GCM:", "onRegisterCompleted: " + registerId);

            regId = registerId;

            // A local Timer, so onDestroy cannot cancel it.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The id is saved only when the delayed task runs, so for the first 4200 ms
                    // UserPreference still returns the earlier id.
                    UserPreference.setRegId(SplashActivity.this, registerId);
                    if (UserPreference.isLogin(SplashActivity.this)) {
                        ServiceManager serviceManager = new ServiceManager(SplashActivity.this);
                        serviceManager.verifySesion(new ServiceManager.ServiceManagerHandler<String>() {
                            @Override
                            public void loaded(String data) {
                                super.loaded(data);
                                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }

                            @Override
                            public void error(String error) {
                                super.error(error);
                                if (error.equalsIgnoreCase("no-sesion")) {
                                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                } else if (error.equalsIgnoreCase("error-server")) {
                                    Toast.makeText(SplashActivity.this, "Error interno intente nuevamente", Toast.LENGTH_LONG).show();
                                } else if (error.equalsIgnoreCase("no internet")) {
                                    Toast.makeText(SplashActivity.this, "Verifique su conexión a internet", Toast.LENGTH_LONG).show();

                                }
                            }
                        }, UserPreference.getTokenRudo(SplashActivity.this));
                    } else {
                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
            }, SPLASH_SCREEN_DELAY);
        }

        @Override
        public void onError(String error) {
            Log.e("GCM:", "onError retry: " + error);

            // Routes the same way as a completed registration but saves no id, so the stored id
            // stays as it was and a later launch takes the same branch again.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (UserPreference.isLogin(SplashActivity.this)) {
                        ServiceManager serviceManager = new ServiceManager(SplashActivity.this);
                        serviceManager.verifySesion(new ServiceManager.ServiceManagerHandler<String>() {
                            @Override
                            public void loaded(String data) {
                                super.loaded(data);
                                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }

                            @Override
                            public void error(String error) {
                                super.error(error);
                                if (error.equalsIgnoreCase("no-sesion")) {
                                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                } else if (error.equalsIgnoreCase("error-server")) {
                                    Toast.makeText(SplashActivity.this, "Error interno intente nuevamente", Toast.LENGTH_LONG).show();
                                } else if (error.equalsIgnoreCase("no internet")) {
                                    Toast.makeText(SplashActivity.this, "Verifique su conexión a internet", Toast.LENGTH_LONG).show();

                                }
                            }
                        }, UserPreference.getTokenRudo(SplashActivity.this));
                    } else {
                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
            }, SPLASH_SCREEN_DELAY);
        }
    };

    /**
     * requestCode is not checked and only grantResults[0] is read. With PERMISSIONS in this order
     * that is CAMERA, so continueFlow runs when the camera is granted even if others are refused,
     * and a refused camera leaves the splash waiting.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            continueFlow();
        }
    }

    /**
     * Runs when the stored id is "-1". It registers with the sender id off the main thread and
     * stores the result. It then verifies the session right away, with no splash delay and no
     * isLogin check.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(SplashActivity.this);
                    }
                    // A blocking network call, allowed here because doInBackground runs on a pool
                    // thread. On IOException regid is not reassigned, so it still holds the "-1"
                    // read in continueFlow. That "-1" is stored back, and the next launch
                    // registers again.
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                // Runs after both success and failure, so the stored id is either the new one or
                // the unchanged earlier value.
                UserPreference.setRegId(SplashActivity.this, regid);
                ServiceManager serviceManager = new ServiceManager(SplashActivity.this);
                // Both handlers hop to the UI thread with runOnUiThread before starting an
                // activity or showing a toast.
                serviceManager.verifySesion(new ServiceManager.ServiceManagerHandler<String>() {
                    @Override
                    public void loaded(String data) {
                        super.loaded(data);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                        });
                    }

                    @Override
                    public void error(String error) {
                        super.error(error);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (error.equalsIgnoreCase("no-sesion")) {

                                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                                } else if (error.equalsIgnoreCase("error-server")) {
                                    Toast.makeText(SplashActivity.this, "Error interno intente nuevamente", Toast.LENGTH_LONG).show();
                                } else if (error.equalsIgnoreCase("no internet")) {
                                    Toast.makeText(SplashActivity.this, "Verifique su conexión a internet", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    }
                }, UserPreference.getTokenRudo(SplashActivity.this));

                return msg;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
}
