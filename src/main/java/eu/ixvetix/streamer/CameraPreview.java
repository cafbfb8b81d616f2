package eu.ixvetix.streamer;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import eu.ixvetix.streamer.manager.CameraManager;

import java.io.IOException;

/**
 * A basic Camera preview class
 */
public class CameraPreview  extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";
    private SurfaceHolder mHolder;
    private SurfaceHolder.Callback holderCallBack;
    private RtmpStreamer streamer = RtmpStreamer.getInstance();

    public CameraPreview(Context context) {
        super(context);
        // Camera parameters are created before the callback is added, so they exist by the time
        // surfaceCreated starts the preview.
        CameraManager.getInstance().createCameraParameters(streamer);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    /**
     * The Surface has been created, now tell the camera where to draw the preview.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // setPreviewDisplay has to come before cameraPreview. On error the preview simply
            // stays off.
            CameraManager.getInstance().getCamera().setPreviewDisplay(holder);
            CameraManager.getInstance().cameraPreview();
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
            CustomLogger.log(TAG, String.format("Failed starting camera with preview: %s", e));
        }
    }

    /**
     * The Surface is going away, stop the preview.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            // Stop errors are ignored because the preview may already be stopped.
            CameraManager.getInstance().stopCameraPreview();
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // stop preview before making changes
        if (mHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        try {
            // Stopped before re-attaching the surface. A failure is ignored since the preview may
            // not be running.
            CameraManager.getInstance().stopCameraPreview();
        } catch (Exception e) {
            //Ignore
        }

        Log.d(TAG, "actual width: " + this.getWidth() + ", actual height: " + this.getHeight());
        Log.d(TAG, "width: " + w + ", height: " + h);

        // start preview with new settings
        try {
            CameraManager.getInstance().getCamera().setPreviewDisplay(mHolder);
            CameraManager.getInstance().cameraPreview();
        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }
}
