package com.evderix.ahora.larix;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorsara.libstream.Streamer;
import com.evderix.ahora.R;

/**
 * Pantalla de transmision en vivo con la camara antigua: el Streamer se crea con los ajustes de
 * SettingsUtils cuando existe la superficie de la vista previa, y se libera al pausar.
 */
public class MainActivity extends MainActivityBase implements SurfaceHolder.Callback {
    // Ninguna pantalla guarda los cuadros por segundo.
    private static final int FPS = 30;
    private SurfaceHolder mHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((SurfaceView) findViewById(R.id.surface_view)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        createStreamer();
    }

    protected void createStreamer() {
        if (mHolder == null || mStreamer != null) {
            return;
        }
        CameraInfo camera = SettingsUtils.camera(this);
        Streamer.Size size = SettingsUtils.videoSize(this, camera);
        mStreamer = new Streamer(fillAudioConfig(), camera != null ? camera.cameraId : "0", size,
                SettingsUtils.videoBitRate(this), FPS, SettingsUtils.keyFrameInterval(this), this, mHolder);
        mStreamer.setAudioCallback(mAudioCallback);
        mStreamer.exposureCompensation = SettingsUtils.exposureCompensation(this);
        mStreamer.verticalVideo = SettingsUtils.verticalVideo(this);
        mPreviewFrame.setAspectRatio(mStreamer.verticalVideo ? (double) size.height / size.width : (double) size.width / size.height);
        startAudioCapture();
        startVideoCapture();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        createStreamer();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        releaseStreamer();
    }

    /**
     * Girar la pantalla recrearia la actividad y cortaria la transmision: se fija la orientacion
     * actual mientras dura.
     */
    @Override
    public void record() {
        setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void stop() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
