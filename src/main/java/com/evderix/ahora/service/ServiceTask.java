/*
 * Runs the video upload as a background IntentService job and turns the upload's callbacks into
 * broadcasts: progress as ACTION_PROGRESO with a "progreso" extra, success as ACTION_FIN and
 * failure as ACTION_FIN_ERROR. The metadata arrives as intent extras, while the video file and the
 * ServiceManager come from static fields in Utils. Those fields must be set before the service is
 * started.
 */
package com.evderix.ahora.service;

import android.app.IntentService;
import android.content.Intent;

import com.evderix.ahora.utils.Utils;

public class ServiceTask extends IntentService {
    public final static String ACTION_PROGRESO = "intent.action.PROGRESO";
    public final static String ACTION_FIN = "intent.action.FIN";
    public final static String ACTION_FIN_ERROR = "intent.action.ERROR";


    public ServiceTask(String name) {
        super(name);
    }

    /**
     * Android creates the service through this no-argument constructor.
     */
    public ServiceTask() {
        super("ServiceTask");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String title = intent.getStringExtra("title");
            String description = intent.getStringExtra("description");
            String tags = intent.getStringExtra("tags");
            String cats = intent.getStringExtra("cats");
            // If any of the four extras is missing, or Utils.SERVICE_MANAGER is null, the method
            // returns without sending any broadcast.
            if (title != null && description != null && tags != null && cats != null) {
                if (Utils.SERVICE_MANAGER != null) {
                    // loadVideo returns once the upload has started; the broadcasts below come
                    // from its later callbacks.
                    Utils.SERVICE_MANAGER.loadVideo(new ServiceManager.ServiceManagerHandler<String>() {
                        @Override
                        public void loaded(String item) {
                            super.loaded(item);
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(ACTION_FIN);
                            sendBroadcast(bcIntent);
                        }

                        @Override
                        public void error(String error) {
                            super.error(error);
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(ACTION_FIN_ERROR);
                            sendBroadcast(bcIntent);
                        }

                        @Override
                        public void progressUpdate(int progress) {
                            super.progressUpdate(progress);
                            Intent intentProgress = new Intent();
                            intentProgress.putExtra("progreso", progress);
                            intentProgress.setAction(ACTION_PROGRESO);
                            sendBroadcast(intentProgress);
                        }
                    }, title, description, tags, cats, Utils.VIDEO_CROP, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception thrown while starting the upload still produces an error broadcast, so
            // listeners are not left waiting.
            sendBroadcast(new Intent(ACTION_FIN_ERROR));
        }
    }
}
