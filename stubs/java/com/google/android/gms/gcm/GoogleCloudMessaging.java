// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging), a push-registration
// service: register gives this app an id made of its package, the sender id and an id kept for the instance.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;
    private final String packageName;
    private final String instanceId = UUID.randomUUID().toString();

    private GoogleCloudMessaging(String packageName) {
        this.packageName = packageName;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging(context.getPackageName());
        return instance;
    }

    public String register(String senderId) throws IOException {
        return packageName + ":" + senderId + ":" + instanceId;
    }
}
