/*
 * Builds a list of CameraInfo records for the device's cameras from either the legacy Camera API
 * or camera2, as the caller's flag picks. Both paths convert the platform's size list into
 * Streamer sizes. They pass these, with the id, the facing and the exposure compensation limits,
 * to one shared builder that sorts the sizes and fills the record. Legacy ids are the camera
 * indexes as strings, and camera2 ids are the system's own ids.
 */
package com.evderix.ahora.larix;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaCodec;
import android.os.Build;
import android.util.Log;
import android.util.Range;

import com.dorsara.libstream.Streamer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lista de camaras del equipo, de la camara antigua o de camera2 si se permite. Los tamanos van del
 * mas ancho al mas angosto (a igual ancho, el mas bajo primero).
 */
public class CameraManager {
    private static final String TAG = "CameraManager";

    /**
     * The flag alone picks the API and no version check happens here, so true must only be passed
     * on a system that has camera2.
     */
    public static List<CameraInfo> getCameraList(Context context, boolean allowCamera2) {
        if (allowCamera2) {
            return getCamera2List(context);
        }
        List<CameraInfo> list = new ArrayList<>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            // Los tamanos y la exposicion solo se leen con la camara abierta.
            Camera camera = Camera.open(i);
            Camera.Parameters parameters = camera.getParameters();
            // The camera is released right after its parameters are read, so it is held open only
            // for that read; the record sizes come from the supported preview sizes.
            camera.release();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            Streamer.Size[] recordSizes = new Streamer.Size[sizes.size()];
            for (int j = 0; j < recordSizes.length; j++) {
                recordSizes[j] = new Streamer.Size(sizes.get(j).width, sizes.get(j).height);
            }
            list.add(cameraInfo(Integer.toString(i), info.facing == Camera.CameraInfo.CAMERA_FACING_BACK, recordSizes,
                    parameters.getMinExposureCompensation(), parameters.getMaxExposureCompensation(), parameters.getExposureCompensationStep()));
        }
        return list;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static List<CameraInfo> getCamera2List(Context context) {
        List<CameraInfo> list = new ArrayList<>();
        android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                // The camera2 sizes are the ones the stream configuration map offers for
                // MediaCodec output.
                android.util.Size[] sizes = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(MediaCodec.class);
                Streamer.Size[] recordSizes = new Streamer.Size[sizes.length];
                for (int j = 0; j < recordSizes.length; j++) {
                    recordSizes[j] = new Streamer.Size(sizes[j].getWidth(), sizes[j].getHeight());
                }
                Range<Integer> range = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                list.add(cameraInfo(id, c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK, recordSizes,
                        range.getLower(), range.getUpper(), c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue()));
            }
        } catch (CameraAccessException e) {
            // An access error ends the loop and returns the cameras gathered so far, which may be
            // an empty list.
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return list;
    }

    private static CameraInfo cameraInfo(String id, boolean back, Streamer.Size[] sizes, int minExposure, int maxExposure, float step) {
        // Sorts the caller's array in place, wider sizes first and the shorter one first among
        // equal widths. Example: 1280x720, 1920x1080, 1280x960 becomes 1920x1080, 1280x720,
        // 1280x960.
        Arrays.sort(sizes, new Comparator<Streamer.Size>() {
            @Override
            public int compare(Streamer.Size o1, Streamer.Size o2) {
                return o1.width != o2.width ? o2.width - o1.width : o1.height - o2.height;
            }
        });
        CameraInfo info = new CameraInfo();
        info.cameraId = id;
        info.lensFacingBack = back;
        info.recordSizes = sizes;
        info.minExposure = minExposure;
        info.maxExposure = maxExposure;
        info.exposureStep = step;
        return info;
    }
}
