package com.evderix.ahora.larix;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;

/**
 * Lectura de los ajustes de transmision.
 */
public final class SettingsUtils {

    public static class UriResult {
        public String uri;
        public String scheme;
        public String host;
        public String username;
        public String password;
    }

    /**
     * Separa usuario y contrasena de la url; uri queda sin ellos, o null si la url no tiene host.
     */
    public static UriResult parseUrl(Context context, String url) {
        UriResult result = new UriResult();
        Uri uri = Uri.parse(url);
        result.scheme = uri.getScheme();
        result.host = uri.getHost();
        if (result.host == null) {
            return result;
        }
        String userInfo = uri.getEncodedUserInfo();
        if (userInfo == null) {
            result.uri = url;
        } else {
            String[] parts = userInfo.split(":", 2);
            result.username = Uri.decode(parts[0]);
            result.password = parts.length > 1 ? Uri.decode(parts[1]) : null;
            result.uri = uri.buildUpon().encodedAuthority(uri.getEncodedAuthority().substring(userInfo.length() + 1)).build().toString();
        }
        return result;
    }

    public static boolean useBluetooth(Context context) {
        return false;
    }

    public static int sampleRate(Context context) {
        return 44100;
    }

    public static int channelCount(Context context) {
        return 2;
    }

    public static int audioSource(Context context) {
        return MediaRecorder.AudioSource.CAMCORDER;
    }

    public static int audioBitRate(Context context) {
        return 128000;
    }

    public static boolean allowCamera2Support(Context context) {
        return false;
    }
}
