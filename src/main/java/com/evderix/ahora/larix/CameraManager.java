package com.evderix.ahora.larix;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Lista de camaras del equipo (esqueleto).
 */
public class CameraManager {

    public static List<CameraInfo> getCameraList(Context context, boolean allowCamera2) {
        return new ArrayList<>();
    }
}
