/*
 * Application subclass that sets up shared services once per process. onCreate registers the
 * Fabric kits (Twitter, built from the key/secret pair, and Crashlytics) and then initializes the
 * Sugar database context. onLowMemory drops the AndroidQuery bitmap cache before requesting
 * garbage collection. onTerminate shuts the database context down after the framework callback.
 */
package com.evderix.ahora;

import android.app.Application;

import com.androidquery.callback.BitmapAjaxCallback;
import com.crashlytics.android.Crashlytics;
import com.orm.SugarContext;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

/**
 * Clase principal prepara el entorno
 */
public class CoreAhora extends Application {

    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

    @Override
    public void onCreate() {
        super.onCreate();

        //init crashlytics
        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
        Fabric.with(this, new Twitter(authConfig), new Crashlytics());
        //Enabled Database
        SugarContext.init(getApplicationContext());

    }

    @Override
    public void onLowMemory() {
        BitmapAjaxCallback.clearCache();
        System.gc();
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SugarContext.terminate();
    }
}
