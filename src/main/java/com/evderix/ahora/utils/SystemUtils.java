package com.evderix.ahora.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class SystemUtils {

    /**
     * Pone el fragment en el contenedor con su tag; addToBackStack lo guarda en la pila con ese tag
     * y args, si no es null, pasa a ser sus argumentos.
     */
    public static void replaceFragment(FragmentActivity activity, int containerId, String tag, boolean addToBackStack, Bundle args, Fragment fragment) {
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** La propiedad ahora.api.base reemplaza la base de la API en la url. */
    public static String apiUrl(String url) {
        return replace(url, "https://media-api.example", "ahora.api.base");
    }

    /** La propiedad ahora.rtmp.host reemplaza el host RTMP en la url. */
    public static String rtmpUrl(String url) {
        return replace(url, "203.0.113.10", "ahora.rtmp.host");
    }

    private static String replace(String url, String from, String property) {
        String to = System.getProperty(property);
        return to == null ? url : url.replace(from, to);
    }
}
