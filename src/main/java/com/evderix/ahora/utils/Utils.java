package com.evderix.ahora.utils;

import com.evderix.ahora.service.ServiceManager;

import java.io.File;

/**
 * Valores compartidos entre el dialogo de subida, el servicio de subida y el home.
 */
public class Utils {
    public static ServiceManager SERVICE_MANAGER;
    public static File VIDEO_CROP;
    public static boolean isUploading;
}
