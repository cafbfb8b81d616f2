/*
 * Java side of a native bridge to an ffmpeg-based library for RTMP streaming, frame counting and
 * test helpers. Class initialization loads the ffmpeg shared libraries and then ffmpegndk, and
 * reports a failure through CustomLogger. initOnce passes the native side a logger that forwards
 * its messages to CustomLogger.
 */
package eu.ixvetix.streamer;

import java.nio.ByteBuffer;

public class FfmpegNdk {
    private static final String TAG = "FFMPEG_NDK_JAVA";
    /**
     * Guards initOnce; it is set only after init returns, so a throwing init is tried again on the
     * next call.
     */
    private static boolean wasInitialized = false;
    /**
     * Kept in a static field so the object handed to native init stays reachable from Java.
     */
    private static LoggingInterface logger;

    interface LoggingInterface {
        void log(String tag, String message);
    }

    interface VideoFrameTester {
        void sendVideoTestFeedback(int testFrameToCheck, int frameCounter);
    }

    private static VideoFrameTester tester;

    static {
        CustomLogger.log(TAG, String.format("loading ffmpegndk library"));
        try {
            // Libraries load one at a time in this order, ending with ffmpegndk; an exception
            // stops the loads after it.
            System.loadLibrary("avcodec-55");
            System.loadLibrary("avformat-55");
            System.loadLibrary("avutil-52");
            System.loadLibrary("swresample-0");
            System.loadLibrary("ffmpegndk");
        } catch (Exception e) {
            e.printStackTrace();
            CustomLogger.log(TAG, String.format("failed loading ffmpegndk: %s", e));
        }
    }

    //Init FFMpeg with a logger
    public static native void init(LoggingInterface logger);

    /**
     * Synchronized so concurrent first calls run native init only once.
     */
    public static synchronized void initOnce() {
        if (!wasInitialized) {
            logger = new LoggingInterface() {
                @Override
                public void log(String tag, String message) {
                    CustomLogger.log(tag, message);
                }
            };
            init(logger);
            wasInitialized = true;
        }
    }

    public static native void incFrameCounter();
    public static native void incTreshHold();
    public static native int readFrameCounter();

    //Start sending data to rtmp server
    public static native int startStreaming(String address);

    public static native boolean haveDataPackets();

    public static native boolean deque();

    public static native void releaseData();

    //Write AVCC headers
    public static native boolean writeHeaders(int width, int height,int fps, int bps);

    //Enqueues a Packet for delivery to the rtmp server
    public static native void enqueuePacket(ByteBuffer data, int offset, int length, int flag, long timestamp);

    public static native void flushPacketQueue();

    // Helpers
    public static native int getTestFrame(byte[] b, int index);
    public static native int getTestU(int index);
    public static native int getTestV(int index);
    public static native void enqueueTestPacket(ByteBuffer data, int offset, int length, int flag);

    public static native void setVideoProbeData(ByteBuffer data, int offset, int length, int frameNo, int frameNoCSD, int flag);
    public static native void setAudioProbeData(ByteBuffer data, int offset, int length, int flag);

    public static native int cleanupAfterTest(int clear);
    public static native int testVideo(int frameToCheck);
}
