package eu.ixvetix.streamer;

import android.content.Context;
import android.hardware.Camera;

public class RtmpStreamer implements Camera.PreviewCallback {

    public interface StreamerStateCallback {
        void event(int id);
    }

    public interface MovieCreatorCallBack {
        void movieCreationStarted();
        void movieCreationEnded(String movieFile);
    }

    private static RtmpStreamer instance;
    private int imageWidth, imageHeight, conversionMode, cameraFormat, displayOrientation = 90;
    private String movieDirectory;
    private MovieCreatorCallBack movieCreatorCallBack;

    public static synchronized RtmpStreamer getInstance() {
        if (instance == null) {
            instance = new RtmpStreamer();
        }
        return instance;
    }

    public static int getMediaCodecFormat() {
        return MCSTester.getColorFormat();
    }

    public void init(String url, int bitRate, int minBitRate, int maxBitRate, int width, int height, Context context, StreamerStateCallback callback) {
        imageWidth = width;
        imageHeight = height;
    }

    public int getDisplayOrientation() { return displayOrientation; }
    public int getImageWidth() { return imageWidth; }
    public int getImageHeight() { return imageHeight; }
    public void setConversionMode(int mode) { conversionMode = mode; }
    public void setCameraFormat(int imageFormat) { cameraFormat = imageFormat; }
    public void setMovieDirectory(String dir) { movieDirectory = dir; }
    public void setMovieCreatorCallBack(MovieCreatorCallBack cb) { movieCreatorCallBack = cb; }

    public void notifyCreationStarted() {
    }

    public void notifyCreationEnded() {
    }

    public void startStreamer() {
    }

    public void stopStreamer() {
    }

    public void start() throws Exception {
    }

    public void stop() throws Exception {
    }

    public void changeVideoBitRate() throws Exception {
    }

    public void reset() {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    }
}
