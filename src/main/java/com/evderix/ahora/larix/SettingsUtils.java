package com.evderix.ahora.larix;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.dorsara.libstream.Streamer;
import com.evderix.ahora.R;

import java.util.List;

/**
 * Lectura de los ajustes de transmision. Los valores de video son los que guarda la pantalla de
 * ajustes de video; los que ninguna pantalla guarda quedan en su valor por defecto.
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

    /**
     * camera2 solo cuando el equipo tiene camaras y ninguna se queda en el nivel LEGACY, que es la
     * camara antigua por debajo.
     */
    public static boolean allowCamera2Support(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            for (String id : ids) {
                Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
            return ids.length > 0;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    /**
     * La camara elegida en la pantalla de video, de la misma lista que ella muestra (la primera si
     * no hay eleccion), o null si el equipo no tiene camaras.
     */
    public static CameraInfo camera(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean camera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && (sp.getBoolean(context.getString(R.string.pref_devopts_key), Boolean.parseBoolean(context.getString(R.string.pref_devopts_default)))
                ? sp.getBoolean(context.getString(R.string.pref_camera2_key), Boolean.parseBoolean(context.getString(R.string.pref_camera2_default)))
                : allowCamera2Support(context));
        List<CameraInfo> list = CameraManager.getCameraList(context, camera2);
        String id = sp.getString(context.getString(R.string.cam_key), null);
        for (CameraInfo camera : list) {
            if (camera.cameraId.equals(id)) {
                return camera;
            }
        }
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * El tamano que guarda la pantalla de video: su valor es la posicion en recordSizes, en el orden
     * en que esa pantalla los lista (el de getCameraList, que sus ordenaciones dejan igual).
     */
    public static Streamer.Size videoSize(Context context, CameraInfo camera) {
        if (camera == null || camera.recordSizes.length == 0) {
            return new Streamer.Size(640, 480);
        }
        int i = intValue(context, R.string.video_size_key, "0");
        return camera.recordSizes[i >= 0 && i < camera.recordSizes.length ? i : 0];
    }

    /** En bps; la pantalla lo guarda en kbps. */
    public static int videoBitRate(Context context) {
        return intValue(context, R.string.bitrate_key, context.getString(R.string.bitrate_default)) * 1000;
    }

    public static int keyFrameInterval(Context context) {
        return intValue(context, R.string.key_frame_interval_key, "2");
    }

    public static int exposureCompensation(Context context) {
        return intValue(context, R.string.pref_exposure_compensation_key, "0");
    }

    public static boolean verticalVideo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.vertical_video_key), false);
    }

    // Las preferencias de lista y de texto guardan numeros como texto; uno que no lo es vale def.
    private static int intValue(Context context, int key, String def) {
        try {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(key), def));
        } catch (NumberFormatException e) {
            return Integer.parseInt(def);
        }
    }
}
