package com.evderix.ahora.larix;

import com.dorsara.libstream.Streamer;

/**
 * Datos de una camara: id, orientacion, tamanos de grabacion y rango de exposicion.
 */
public class CameraInfo {
    public String cameraId;
    public boolean lensFacingBack;
    public Streamer.Size[] recordSizes;
    public int minExposure;
    public int maxExposure;
    public float exposureStep;
}
