package com.evderix.ahora.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registro para notificaciones push. register corre en segundo plano y avisa al listener en el
 * hilo principal.
 */
public class GCM {

    public interface GCMRegisterListener {
        void onRegisterCompleted(boolean newRegister, String registerId);

        void onError(String error);
    }

    public static void register(final Context context, final String senderId, final GCMRegisterListener listener) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return GoogleCloudMessaging.getInstance(context).register(senderId);
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof String) {
                    listener.onRegisterCompleted(true, (String) result);
                } else {
                    listener.onError(((IOException) result).getMessage());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
