/*
 * Owns the single shared camera: opens the back or first front-facing device, lists preview sizes,
 * and fits preview format and size to what the encoder reported by RtmpStreamer expects.
 * createCameraParameters must follow aquireCamera, because it uses the open camera and stores the
 * streamer and parameters that flipCamera later reapplies to the reopened device. Only
 * getInstance, getCamera and aquireCamera are synchronized; the rest act on the camera field
 * unguarded.
 */
package eu.ixvetix.streamer.manager;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.Log;

import eu.ixvetix.streamer.CameraPreview;
import eu.ixvetix.streamer.CustomLogger;
import eu.ixvetix.streamer.MCSTester;
import eu.ixvetix.streamer.RtmpStreamer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraManager {

	private static final String TAG = "CameraManager";
	private Camera camera;
	private Parameters parameters;
	private boolean useFrontCamera = false;
	private RtmpStreamer streamer = null;

	private static CameraManager instance = null;

	private CameraManager() {
	}

	public synchronized static CameraManager getInstance() {
		if (instance == null) {
			instance = new CameraManager();
		}
		return instance;
	}

	public synchronized Camera getCamera() {
		return camera;
	}

	/**
	 * Opens a device only when none is held, so the front-camera choice is recorded only on that
	 * first open; later calls return the current camera whatever flag is passed.
	 */
	public synchronized Camera aquireCamera(boolean frontCamera) {
		if (this.camera == null) {
			this.useFrontCamera = frontCamera;
			if (!frontCamera) {
				this.camera = Camera.open();
			} else {
				boolean hasFrontCamera = setFrontCamera();
				if (!hasFrontCamera) {
					// Thrown when no camera reports front facing; the camera field then stays
					// null.
					throw new RuntimeException("Device doesn't have a front camera");
				}
			}
		}
		camera.getParameters().setPreviewSize(320, 240);
		return camera;
	}

	/**
	 * Scans camera ids in order and opens the first front-facing one, storing it in the camera
	 * field.
	 */
	private boolean setFrontCamera() {
		int cameraCount = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraCount = Camera.getNumberOfCameras();
		for (int camId = 0; camId < cameraCount; camId++) {
			Camera.getCameraInfo(camId, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				camera = Camera.open(camId);
				return true;
			}
		}
		return false;
	}

	private void setFrontCamera(int index) {
		camera = Camera.open(index);
	}

	/**
	 * Same scan as setFrontCamera but only returns the first front-facing id, or -1 if there is
	 * none, without opening anything.
	 */
	private int haveFrontCamera() {
		int cameraCount = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraCount = Camera.getNumberOfCameras();
		for (int camId = 0; camId < cameraCount; camId++) {
			Camera.getCameraInfo(camId, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return camId;
			}
		}
		return -1;
	}

	/**
	 * Does nothing on devices without a front camera. Otherwise it releases the current device and
	 * opens the other one (the default camera or the front id), then restores callback,
	 * orientation, saved parameters and preview surface before restarting the preview. streamer
	 * and parameters must already be set by createCameraParameters.
	 */
	public void flipCamera(CameraPreview cameraPreview) throws IOException {
		int frontCameraId = haveFrontCamera();
		if (frontCameraId >= 0) {
			releaseCamera();
			if (useFrontCamera) {
				camera = Camera.open();
			} else {
				camera = Camera.open(frontCameraId);
			}
			useFrontCamera = !useFrontCamera;
			camera.setPreviewCallback(streamer);
			camera.setDisplayOrientation(streamer.getDisplayOrientation());
			camera.setParameters(parameters);
			camera.setPreviewDisplay(cameraPreview.getHolder());
			camera.startPreview();
		}
	}

	/**
	 * Acquires the camera as a side effect and leaves it open; the supported sizes are copied into
	 * a new list.
	 */
	public List<Size> getResolutions(boolean frontCamera) {
		aquireCamera(frontCamera);
		List<Size> resolutions = new ArrayList<Size>();
		Parameters param = camera.getParameters();
		List<Size> sizes = param.getSupportedPreviewSizes();
		for (Size size : sizes) {
			resolutions.add(size);
		}
		return resolutions;
	}

	/**
	 * Requires an open camera. Preview frames are routed to the streamer, which also supplies
	 * image size and orientation.
	 */
	public void createCameraParameters(RtmpStreamer streamer) {
		this.streamer = streamer;
		camera.setPreviewCallback(streamer);
		camera.setDisplayOrientation(streamer.getDisplayOrientation());
		boolean cameraHasYV12 = false;
		boolean cameraHasNV16 = false;
		boolean cameraHasNV21 = false;
		parameters = camera.getParameters();
		// When the camera reports no preview size, nothing below is applied and the camera keeps
		// its current settings.
		if (parameters.getPreviewSize() != null) {
			parameters.setPreviewSize(streamer.getImageWidth(), streamer.getImageHeight());
			parameters.setRecordingHint(true);
			parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

			// Check formats

			List<Integer> formats = parameters.getSupportedPreviewFormats();
			for (int f : formats) {
				if (f == ImageFormat.YV12) {
					Log.d(TAG, String.format("camera supports YV12 (format %d)", f));
					cameraHasYV12 = true;
				} else if (f == ImageFormat.NV16) {
					CustomLogger.log(TAG, String.format("camera supports NV16 (format %d)", f));
					cameraHasNV16 = true;
				} else if (f == ImageFormat.NV21) {
					CustomLogger.log(TAG, String.format("camera supports NV21 (format %d)", f));
					cameraHasNV21 = true;
				}
				CustomLogger.log(TAG, String.format("Have format with id %d", f));
			}

			// Try to find an optimal conversion

			if (RtmpStreamer.getMediaCodecFormat() == MCSTester.FORMAT_NV21
					&& cameraHasNV21) {
				// encoder has nv21 format and camera supports nv21, no conversion
				// necessary
				CustomLogger.log(TAG, String
						.format("encoder has nv21 format and camera supports nv21, no conversion necessary"));
				parameters.setPreviewFormat(ImageFormat.NV21);
				// Mode 0 means frames pass without format conversion.
				streamer.setConversionMode(0);
			} else if (RtmpStreamer.getMediaCodecFormat() == MCSTester.FORMAT_NV12
					&& cameraHasNV16) {
				// encoder has nv12 format and camera supports nv16, which RtmpStreamer
				// turns into nv12
				CustomLogger.log(TAG, String
						.format("encoder has nv12 format and camera supports nv12, no conversion necessary"));
				parameters.setPreviewFormat(ImageFormat.NV16);
				streamer.setConversionMode(0);
			} else if (RtmpStreamer.getMediaCodecFormat() == MCSTester.FORMAT_YV12
					&& cameraHasYV12) {
				// encoder has yv12 format and camera supports yv12, no conversion
				// necessary
				CustomLogger.log(TAG, String
						.format("encoder has yv12 format and camera supports yv12, no conversion necessary"));
				parameters.setPreviewFormat(ImageFormat.YV12);
				streamer.setConversionMode(0);
			} else if (RtmpStreamer.getMediaCodecFormat() == MCSTester.FORMAT_NV21
					&& cameraHasNV16) {
				// encoder has nv21 format and camera supports nv16, which RtmpStreamer
				// turns into nv12; we convert from nv12 to nv21
				CustomLogger.log(TAG, String
						.format("encoder has nv21 format and camera supports nv12, using nv12 to nv21 conversion"));
				parameters.setPreviewFormat(ImageFormat.NV16);
				// Mode 1 is shared by both NV12/NV21 swaps.
				streamer.setConversionMode(1);
			} else if (RtmpStreamer.getMediaCodecFormat() == MCSTester.FORMAT_NV12
					&& cameraHasNV21) {
				// encoder has nv12 format and camera supports nv21, we convert from
				// nv21 to nv12
				CustomLogger.log(TAG, String
						.format("encoder has nv12 format and camera supports nv21, using nv21 to nv12 conversion"));
				parameters.setPreviewFormat(ImageFormat.NV21);
				streamer.setConversionMode(1);
			} else if (RtmpStreamer.getMediaCodecFormat() == MCSTester.FORMAT_NV12
					&& cameraHasYV12) {
				// encoder has nv12 format and camera supports yv12, we convert from
				// yv12 to nv12
				CustomLogger.log(TAG, String
						.format("encoder has nv12 format and camera supports yv12, using yv12 to nv12 conversion"));
				parameters.setPreviewFormat(ImageFormat.YV12);
				streamer.setConversionMode(3);
			} else if (RtmpStreamer.getMediaCodecFormat() == MCSTester.FORMAT_NV21
					&& cameraHasYV12) {
				// encoder has nv21 format and camera supports yv12, we convert from
				// yv12 to nv21
				CustomLogger.log(TAG, String
						.format("encoder has nv21 format and camera supports yv12, using yv12 to nv21 conversion"));
				parameters.setPreviewFormat(ImageFormat.YV12);
				// If no branch matches, the preview format stays the camera default and no
				// conversion mode is set here.
				streamer.setConversionMode(2);
			}
			// Reports whatever format is actually configured, chosen above or default.
			streamer.setCameraFormat(parameters.getPreviewFormat());
			CustomLogger.log(TAG, String.format("Preview format id: %d", parameters.getPreviewFormat()));
			parameters.setPreviewSize(streamer.getImageWidth(), streamer.getImageHeight());
			// Fixed portrait setup that overrides the streamer orientation set earlier in this
			// method.
			parameters.set("orientation", "portrait");
			parameters.setRotation(90);
			camera.setDisplayOrientation(90);
			// Only here do the preview settings reach the camera; the same parameters object is
			// reused by flipCamera.
			camera.setParameters(parameters);
		}
	}

	/**
	 * Orientation value 1 maps to 90 degrees; any other value gives 0.
	 */
	public void changeRotation(int orientation) {
		if (camera != null) {
			camera.setDisplayOrientation(orientation == 1 ? 90 : 0);
		}
	}

	public void cameraPreview() {
		if (camera != null) {
			camera.startPreview();
		}
	}

	public void stopCameraPreview() {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	/**
	 * Preview is stopped and the callback cleared before release so no frame reaches a released
	 * camera.
	 */
	public void releaseCamera() {
		if (camera != null) {
			CustomLogger.log(TAG, String.format("releasing camera"));
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
			CustomLogger.log(TAG, String.format("done releasing camera"));
		}
	}

}
