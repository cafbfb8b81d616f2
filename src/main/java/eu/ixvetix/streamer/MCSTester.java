package eu.ixvetix.streamer;

import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import eu.ixvetix.streamer.encoders.TestEncoder;
import eu.ixvetix.streamer.manager.CameraManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tester class that which is responsible for testing various aspects of the
 * mediacodec interface (inputs and outputs) and produces a json file which
 * contains these settings for easy loading
 * 
 */
public class MCSTester {
	
	/**
	 * Marks every log line written by this tester.
	 */
	private static final String TAG = "MCS_Tester_Java";
	
	/**
	 * Starts as FORMAT_UNKNOWN and keeps that value when testColorFormat matches neither chroma
	 * pattern. It is also read by testPlanePadding.
	 */
	private static int colorFormat = MCSTester.FORMAT_UNKNOWN;
	public static final int FORMAT_UNKNOWN = -100;
	public static final int FORMAT_NV12 = 1;
	public static final int FORMAT_NV21 = 2;
	public static final int FORMAT_YV12 = 3;
	public static final int FORMAT_YUV420 = 4; //aka Planar
	
	/**
	 * Null until testMediaCodec builds or loads it, so every lookup below requires testMediaCodec
	 * to have run first.
	 */
	private static List<PerResolutionSettings> perResolutionSettingsList;
	
	/**
	 * One entry per camera resolution. A linePaddingSize of -1 means no padding size was stored.
	 */
	public static class PerResolutionSettings {
		int width;
		int height;
		boolean hasLinePadding = false;
		int linePaddingSize = -1;
		boolean hasPlanePadding = false;
	}

	/**
	 * Whether this file exists decides if testMediaCodec runs the tests or only loads their
	 * results.
	 */
	private static File SETTINGS_FILE  = new File(Environment.getExternalStorageDirectory() + "/eu_ixvetix_android_rtmp.settings");
	
	public abstract static class TestImageFactory {
		public abstract List<byte[]> getTestImages();
	}
	
	/**
	 * Builds the images through the factory, then runs the same test as the list overload.
	 */
	static List<byte[]> doStreamerTest (String testName, TestImageFactory factory, int w, int h) {
		return doStreamerTest(testName, factory.getTestImages(), w, h);
	}
	
	/**
	 * Applies the line padding and then the plane padding the encoder needs
	 * for the given resolution, if the stored settings say it has any.
	 */
	static public byte[] convertImageIfNeeded(byte[] image_buffer, int width, int height) {
		// known problems with encoder: 
		//   1. line padding
		//   2. plane padding
		byte[] res = image_buffer;

		// Line padding is added before plane padding, so the plane padding works on the already
		// line-padded buffer.
		if (hasLinePadding(width, height)) {
			CustomLogger.log(TAG, String.format("adding line padding to image of size %d", image_buffer.length));
			int padding = getLinePaddingSize(width, height);
			res = Utils.addYUVLinePadding(image_buffer, width, height, padding);
		}

		if (hasPlanePadding(width, height)) {
			CustomLogger.log(TAG, String.format("adding plane padding to image of size %d", res.length));
			res = Utils.addYUVPlanePadding(res);
		}

		return res;
	}

	/**
	 * This method is the core of the tests done with each input image. it gets
	 * several test images (usually 1 but 2 for the color format test) and reads
	 * back the frames it loads
	 */
	static List<byte[]> doStreamerTest(String testName, List<byte[]> imgs, int width, int height) 
	{		
		
		final List<byte[]> resultImages = new ArrayList<byte[]>();
		
		Log.e(TAG, "before enqueuTestimages");
		// The encoder has to consume the images before the native side is asked about them. Keep
		// this order.
		TestEncoder enc = new TestEncoder(width, height);
		enc.performTest(imgs);
		Log.e(TAG, "after enqueuTestimages");

			// A negative code means the native test failed. The caller then gets null and no
			// frames are read.
			int result = FfmpegNdk.testVideo( imgs.size() );		
		
		if (result < 0) {
			CustomLogger.log(TAG, String.format("%s: Failed in streamer test: error code %d", testName, result));
			return null;
		} else {
			CustomLogger.log(TAG, String.format("%s: tester error code is OK", testName));
			// we should have an image locally on the C file side, with the size of input image
			for (int i=0; i<imgs.size(); i++) {
				// A 4:2:0 frame is width*height*3/2 bytes, for example 460800 bytes at 640x480.
				byte[] img = new byte[width*height*3/2];
				
				FfmpegNdk.getTestFrame(img, i);
					
				resultImages.add(img);
			}

			// Must run only after every frame has been copied out by getTestFrame.
			FfmpegNdk.cleanupAfterTest(imgs.size());
			return resultImages;
		}
	}
	
	/**
	 * This method tests the line padding of the encoder. it takes a sample image,
	 * sends it through the encoder, and compares the result to the input. If the
	 * diff is small then this suggest that there isn't any line padding and the
	 * returned data is valid. If the difference is large then this means that one
	 * of 2 things must be correct:
	 *      1. the image is headed in a bad direction (data currupted or otherwise ruined)
	 *      2. the encoder does some magic that might involve padding the lines
	 * 
	 * in order to rule out the first option, we check 2, assuming it is found, we
	 * will have the line padding size, and will then compare the result without
	 * the padded data and this time the diff should be small enough.
	 */
	static int testLinePadding(int tester_width, int tester_height) {
		// Stays 0 unless the first difference exceeds the threshold.
		int padding = 0;

		CustomLogger.log(TAG, String.format("testing line padding"));

		byte[] sampleImage = SampleImage.getAsYuv(tester_width, tester_height);
		List<byte[]> testImages = new ArrayList<byte[]>();
		testImages.add(sampleImage);
		CustomLogger.log(TAG, String.format("starting test: %dx%d", tester_width, tester_height));
		List<byte[]> rawResultImages = doStreamerTest("line padding test", testImages,
				tester_width, tester_height);
		if (rawResultImages == null) {
			return -1;
		}
		CustomLogger.log(TAG, String.format("test returned succesfully"));
		byte[] resultImage = rawResultImages.get(0);

		//calculate difference
		int diff = 0;
		int dc = 0;
		CustomLogger.log(TAG, String.format("calculating difference between input and output image"));
		// Only the Y plane, width*height bytes, is compared.
		for (int i = 0; i < tester_width * tester_height; i++) {
			diff += Math.abs((sampleImage[dc + i] & 0xff)
					- (resultImage[i] & 0xff));
		}
		CustomLogger.log(TAG, String.format("difference is %d", diff));
		// This allows an average error of 8 per luma pixel, for example 2457600 at 640x480. Even
		// the worst case of 255 per pixel fits an int up to about 8.4 million pixels.
		int threshold = tester_width * tester_height * 8;
		if (diff > threshold) {
			// Null unless testMediaCodec added this resolution to the list beforehand.
			PerResolutionSettings settings = getPerResolutionSettings(tester_width, tester_height);
			// check what padding we have now
			int paddings[] = {16, 32, 48, 64, 96};
			
			CustomLogger.log(TAG, String.format("%dx%d: difference is over threshold (%s), doing more checks",
					tester_width, tester_height, threshold));
			
			// The loop does not stop at a match, so the last matching padding in the list is the
			// one stored.
			for (int i=0; i<paddings.length; i++) {
				padding = paddings[i];
				dc = 0;
				diff = 0;
				for (int j = 0; j < tester_width * tester_height; j++) {
					diff += Math.abs((sampleImage[dc + j] & 0xff) - (resultImage[j] & 0xff));
					
					// After each full row the input index moves ahead by padding. With width 640
					// and padding 16, row 1 is read from input offset 656.
					if (j % tester_width == tester_width - 1) {
						dc += padding;
					}
				}
				
				CustomLogger.log(TAG, String.format("%dx%d: difference with padding %d is %d",
						tester_width, tester_height, padding, diff));
				
				if (diff < threshold) {
					CustomLogger.log(TAG, String.format("%dx%d: second difference confirms line padding of %d",
							tester_width, tester_height, padding));
					settings.hasLinePadding = true; //found it!
					settings.linePaddingSize = padding;
				}
			}
			
			if (!settings.hasLinePadding) {
				CustomLogger.log(TAG, String.format("Couldn't find a matching line padding for %dx%d",
						tester_width, tester_height));
			}
			
		} else {
			CustomLogger.log(TAG, String.format("difference give high probability there is no line padding on %dx%d", tester_width, tester_height));
		}

		// Returns 0 whether or not a padding was found. -1 only signals a failed streamer run.
		return 0;
	}
 
	static int testPlanePadding(final int width, final int height) {
		// Number of luma bytes. The chroma data starts at this offset.
		final int pc = width * height;
		
		// Marks the first 2048 bytes after the Y plane and leaves everything else 0.
		final int PADDING=2*1024; // this is the defined padding currently
		final int VALUE = 127;
		
		CustomLogger.log(TAG, String.format("doing plane padding test: %dx%d value=%d", width, height, VALUE));

		List<byte[]> rawResultImages = doStreamerTest("plane padding test", new TestImageFactory() {
			
			@Override
			public List<byte[]> getTestImages() {
				List<byte[]> images = new ArrayList<byte[]>();
				//fill in test image
				byte[] img = new byte[pc*3/2];
				for (int i=0; i<pc*3/2; i+=1) { //fill plane of U with some value of gray
					//note: data seems to be packed in the encoder, which means: in raw data 
					//(such as A4-screen.yuv) data is arranged in this kind of way:
					//YYYYYYYYYYYYYUUUUUVV, on the encoder this means that the Y's are all
					//squeezed at the edge of the yuv array. we need to compare something
					//that is static in both cases and unique for both option. taking the
					//area of the planar U should give what we want
					if (i>=pc && i<pc+PADDING) {
						img[i] = (byte)VALUE;
					} else {
						img[i] = (byte)0; //do this everywhere else so pixel value will be 0 which will likely reduce noise
					}
				}
				images.add(img);
				return images;
			}
		}, width, height);


		if (rawResultImages == null) {
			CustomLogger.log(TAG, String.format("test failed"));
			return -1;
		}

		CustomLogger.log(TAG, String.format("test completed succesfully - checking results"));
		byte[] resultImage = rawResultImages.get(0);
		CustomLogger.sendImage(resultImage, String.format("PlanePadding_%d_%d", width, height));
		int above = 0;
		int compare_area_start;

		compare_area_start = pc;
		
		// A chroma byte counts as marked when it is above 100.
		int threshold = VALUE-27;
		
		// Scans the whole chroma area, pc/2 bytes, right after the luma.
		for (int i=0; i<pc/2; i++) {
			if ((resultImage[compare_area_start+i] & 0xff) > threshold) {
				above++;
			}
		}
		
		int expected = PADDING;
		
		//fix in case we use 4:2:0 planar. this will eventually cause an early failure
		if (colorFormat == FORMAT_YUV420 || colorFormat == FORMAT_YV12) {
			expected/=2;
		}
		
		// Any count other than the expected one is recorded as plane padding, for this resolution
		// only.
		if (above != expected) {
			CustomLogger.log(TAG, String.format("count of values over threshold is %d which means there is a plane padding", above));
			// This resolution must already be in the list, or the lookup returns null.
			getPerResolutionSettings(width, height).hasPlanePadding = true; 
		} else {
			CustomLogger.log(TAG, String.format("count of values is %d which disproves that the encoder has a plane padding", above));
		}
		
		return 0;
	}
	
	/*
	 * This test checks the color format required by the mediacodec encoder.
	 * it does so by sending 2 frames, one in NV12 format, and the other in YUV 4:2:0 format.
	 * these 2 formats should be differentiated by the encoder so the resulting
	 * output file should have a blue frame and a yellow frame (by looking at the u/v
	 * values)
	 * these tw images, once sent through the encoder will hopefully come out
	 * and we will be able to compare their u/v values to conclude what format
	 * the encoder deals with.
	 */
	static int testColorFormat() {
		final int width = 640;
		final int height = 480;
		final int chroma = 127;
		
		List<byte[]> rawResultImages = doStreamerTest("color format test", new TestImageFactory() {
			
			@Override
			public List<byte[]> getTestImages() {
				List<byte[]> images = new ArrayList<byte[]>();
				images.add(getTestImage1(width, height, chroma));
				images.add(getTestImage2(width, height, chroma));
				return images;
			}
		}, width, height);

		if (rawResultImages == null) {
			return -1;
		}
		CustomLogger.log(TAG, String.format("test finished succesfully"));
		CustomLogger.sendImage(rawResultImages.get(0), String.format("ColorFormat_%d_%d_YUV_result", width, height));
		CustomLogger.sendImage(rawResultImages.get(1), String.format("ColorFormat_%d_%d_NV12_result", width, height));
		// Index 0 is the planar frame and index 1 is the NV12 frame, matching the order in
		// getTestImages.
		int fixedU0 = FfmpegNdk.getTestU(0);
		int fixedV0 = FfmpegNdk.getTestV(0);
		int fixedU1 = FfmpegNdk.getTestU(1);
		int fixedV1 = FfmpegNdk.getTestV(1);
		CustomLogger.log(TAG, String.format("u/v = %d/%d, %d/%d", fixedU0, fixedV0, fixedU1, fixedV1));
		// sum of all chroma values of one full-valued plane
		int totalUV = chroma * width * height / 4;
		int tolerance = totalUV / 16;

		int lowThreshold = totalUV - tolerance;
		int w = totalUV / 2;
		int expectedW0 = w - tolerance;
		int expectedW1 = w + tolerance;
		
		if (fixedU0 > expectedW0 && fixedU0 < expectedW1 && fixedV0 > expectedW0 && fixedV0 < expectedW1) {
			// the planar frame read as semi-planar gives U and V about half of the total each
			if (fixedU1 > lowThreshold && fixedV1 < tolerance) {
				// the semi-planar frame has full U and near-zero V: NV12
				colorFormat = FORMAT_NV12;
			} else if (fixedU1 < tolerance && fixedV1 > lowThreshold) {
				// the semi-planar frame has near-zero U and full V: NV21
				colorFormat = FORMAT_NV21;
			}
		}
		
		// the semi-planar frame read as planar gives U and V about half of the total each
		if (fixedU1 > expectedW0 && fixedU1 < expectedW1 && fixedV1 > expectedW0 && fixedV1 < expectedW1) {
			// The planar frame kept full U and near-zero V, so the encoder reads planar U-then-V.
			// The reverse gives YV12.
			if (fixedU0 > lowThreshold && fixedV0 < tolerance) {
				colorFormat = FORMAT_YUV420;
			} else if (fixedU0 < tolerance && fixedV0 > lowThreshold) {
				colorFormat = FORMAT_YV12;
			}
		}
		return 0;
	}
	
	/**
	 * returns a test image that contains a blue/dark frame on the whole screen.
	 */
	static byte[] getTestImage1(int width, int height, int chroma) {
		// The Y plane is 0, the U plane of pc/4 bytes is chroma, and the V plane is 0. The loops
		// assume width*height is divisible by 4.
		byte[] imgBuffer = new byte[width * height * 3 / 2];
		int pc = width * height;
		CustomLogger.log(TAG, String.format("setting up first frame (full blue YUV)"));

		// YUV420 format
		for (int i = 0; i < pc; i++) {
			imgBuffer[i] = 0;
		}

		for (int i = 0; i < pc / 4; i++) {
			imgBuffer[pc + i] = (byte) chroma; // Cb (U)
		}

		for (int i = 0; i < pc / 4; i++) {
			imgBuffer[pc + pc / 4 + i] = 0; // Cr (V)
		}
		
		return imgBuffer;
	}
	
	/**
	 * returns a test image that contains a blue/dark image on the entirety of the screen
	 * this image is converted to nv12 when returned.
	 */
	static byte[] getTestImage2(int width, int height, int chroma) {
		byte[] testImage = new byte[width * height * 3 / 2];
		int pc = width*height;
		CustomLogger.log(TAG, String.format("setting up second frame (full blue NV12)"));

		// NV12 format: Y plane, UV interleaved.
		// within the frame, the UV values are ordered such as: UVUVUVUV
		for (int i = 0; i < pc; i++) {
			testImage[i] = 0;
		}

		// pc/4 U/V pairs fill exactly the pc/2 chroma bytes, for example 153600 bytes at 640x480.
		for (int i = 0; i < pc/4; i++) {
			testImage[pc + i * 2] = (byte) chroma; // U
			testImage[pc + i * 2 + 1] = 0; // V
		}
		
		return testImage;
	}

	static int testMediaCodec(boolean useFrontCamera) {
		
		if (!SETTINGS_FILE.exists()) {
			try {
				// Rebuilt from scratch. Each resolution's entry is added before its line padding
				// test, which looks it up.
				perResolutionSettingsList = new ArrayList<PerResolutionSettings>();
				//this device is running with no settings, try to create them
				//check for resolutions
				
				for (Camera.Size sz : CameraManager.getInstance().getResolutions(useFrontCamera)) {
					CustomLogger.log(TAG, String.format("testing encoder for resolution %dx%d", sz.width, sz.height));
					PerResolutionSettings settings = new PerResolutionSettings();
					settings.width = sz.width;
					settings.height = sz.height;
					perResolutionSettingsList.add(settings);
					testLinePadding(sz.width, sz.height);
					testPlanePadding(sz.width, sz.height);
				}
				
				//now do the color format test (no resolution needed here)
				testColorFormat();
			}
			catch (Exception e) {
				// No file is written on failure, so the next call runs the tests again.
				CustomLogger.log(TAG, String.format("failed during tests"), e);
				return -1;
			}
			CustomLogger.log(TAG, String.format("saving test results to settings file"));
			
			JSONObject settings_json = new JSONObject();
			try {
				// Stored so that an OS upgrade triggers a new test run on load.
				settings_json.put("apiVersionUsed", Build.VERSION.SDK_INT);
				settings_json.put("colorFormat", colorFormat);
				JSONArray perResolutionSettings_json = new JSONArray();
				for (PerResolutionSettings ps : perResolutionSettingsList) {
					JSONObject p = new JSONObject();
					p.put("width", ps.width);
					p.put("height", ps.height);
					p.put("hasLinePadding", ps.hasLinePadding);
					p.put("linePaddingSize", ps.linePaddingSize);
					p.put("hasPlanePadding", ps.hasPlanePadding);
					perResolutionSettings_json.put(p);
				}
				settings_json.put("perResolutionSettings", perResolutionSettings_json);
				
				//write json to file
				FileOutputStream fos = new FileOutputStream(SETTINGS_FILE);
				CustomLogger.log(TAG, String.format("writing to file [%s] the following json \n%s\n",
						SETTINGS_FILE.getAbsolutePath(), settings_json.toString(4)));
				fos.write(settings_json.toString(4).getBytes());
				fos.close();
			}
			catch (JSONException e) {
				// Write errors are only logged, and the method still returns 0 with the in-memory
				// results.
				CustomLogger.log(TAG, String.format("Failed creating json to save settings"), e);
			}
			catch (Exception e) {
				CustomLogger.log(TAG, String.format("Failed creating settings file"), e);
			}
		}
		else {
			//this device has settings, no need to do anything more
			try {
				CustomLogger.log(TAG, String.format("Loading codec information from settings file"));
				
				FileInputStream fis = new FileInputStream(SETTINGS_FILE);
				int size = fis.available();
				byte[] buffer = new byte[size];
				fis.read(buffer);
				fis.close();
				String json_s = new String(buffer);
				CustomLogger.log(TAG, String.format("The following json was read from [%s]: \n%s\n",
						SETTINGS_FILE.getAbsolutePath(), json_s));
				JSONObject settings_json = new JSONObject(json_s);
				
				int apiVersionUsed = settings_json.getInt("apiVersionUsed");

				// Only an older API level causes a retest. An equal or newer one keeps the file.
				if (apiVersionUsed < Build.VERSION.SDK_INT) {
					CustomLogger.log(TAG, String.format("Settings file has an older api version (%d in file, %d current), redoing tests...",
							apiVersionUsed, Build.VERSION.SDK_INT));
					//remove file and redo the tests
					SETTINGS_FILE.delete();
					// The file is deleted first, so this call takes the testing branch.
					return testMediaCodec(useFrontCamera);
				}
				
				//if we are here, this file is up to date. we should load it
				colorFormat = settings_json.getInt("colorFormat");
				perResolutionSettingsList = new ArrayList<PerResolutionSettings>();
				JSONArray perResolutionJSONArray = settings_json.getJSONArray("perResolutionSettings");
				for (int i=0; i<perResolutionJSONArray.length(); i++) {
					JSONObject p = perResolutionJSONArray.getJSONObject(i);
					PerResolutionSettings settings = new PerResolutionSettings();
					settings.width = p.getInt("width");
					settings.height = p.getInt("height");
					settings.hasLinePadding = p.getBoolean("hasLinePadding");
					settings.linePaddingSize = p.getInt("linePaddingSize");
					settings.hasPlanePadding = p.getBoolean("hasPlanePadding");
					perResolutionSettingsList.add(settings);
				}
			}
			catch (Exception e) {
				CustomLogger.log(TAG, String.format("failed reading json with settings"), e);
				// An unreadable file is removed so the next call runs the tests again.
				SETTINGS_FILE.delete();
				return -1;
			}
		}
		return 0;
	}
	
	static int getColorFormat() {
		return colorFormat;
	}
	
	/**
	 * Returns the first entry for this size, or null when there is none.
	 */
	static PerResolutionSettings getPerResolutionSettings(int width, int height) {
		for (PerResolutionSettings s : perResolutionSettingsList) {
			if (s.width == width && s.height == height) {
				return s;
			}
		}
		return null;
	}
	
	static boolean hasLinePadding(int width, int height) {
		PerResolutionSettings s = getPerResolutionSettings(width, height);
		return  (s != null) && s.hasLinePadding;
	}
	
	/**
	 * -1 when the resolution has no entry.
	 */
	static int getLinePaddingSize(int width, int height) {
		PerResolutionSettings s = getPerResolutionSettings(width, height);
		return (s == null) ? -1 : s.linePaddingSize;
	}
	
	static boolean hasPlanePadding(int width, int height) {
		PerResolutionSettings s = getPerResolutionSettings(width, height);
		return  (s != null) && s.hasPlanePadding;
	}

}
