/*
 * A process-wide singleton that runs one streaming session at a time. init stores the settings and
 * prepares the native side and the encoder self-test; startStreamer and stopStreamer send actions
 * to StreamerService as intents. start opens the RTMP connection and creates the two encoders,
 * whose files are named after the start time. It also starts microphone capture on a listener
 * thread and a sender thread that empties FfmpegNdk's packet queue, while onPreviewFrame converts
 * each camera frame and queues it through QueueManager. stop tears this down in order and hands
 * the files to FileMuxerService. reset must run before start can begin a new session.
 */
package eu.ixvetix.streamer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import eu.ixvetix.streamer.datastructures.RawFrame;
import eu.ixvetix.streamer.encoders.AudioEncoder;
import eu.ixvetix.streamer.encoders.VideoEncoder;
import eu.ixvetix.streamer.manager.AudioManager;
import eu.ixvetix.streamer.manager.Constants;
import eu.ixvetix.streamer.queues.QueueManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Streams the camera preview and the microphone as H.264 and AAC to an RTMP url through FfmpegNdk,
 * and keeps each session's audio and video files for FileMuxerService. States reported to the
 * StreamerStateCallback: 1 ready, 2 starting, 3 streaming, 4 stopping, 5 stopped, 6 invalid.
 */
public class RtmpStreamer implements Camera.PreviewCallback {

    /**
     * event is called directly on whichever thread runs init, start or stop, so receivers that
     * touch the UI must switch threads themselves.
     */
    public interface StreamerStateCallback {
        void event(int id);
    }

    /**
     * Fired through notifyCreationStarted and notifyCreationEnded; the end callback receives the
     * .mp4 path chosen in stop.
     */
    public interface MovieCreatorCallBack {
        void movieCreationStarted();
        void movieCreationEnded(String movieFile);
    }

    private static final String TAG = "RtmpStreamer";
    /**
     * Used both as the encoder's configured frame rate and in the values VideoEncoder passes to
     * writeHeaders.
     */
    private static final int FPS = 30;
    private static RtmpStreamer instance;
    private String url, movieDirectory, audioFile, videoFile, movieFile;
    /**
     * width and height are copied from imageWidth and imageHeight in start, so frame checks and
     * conversion keep the session's size even if init changes the requested size mid-stream.
     */
    private int bitRate, imageWidth, imageHeight, width, height, conversionMode, cameraFormat = ImageFormat.NV21;
    /**
     * Start time in microseconds; each frame's timestamp is measured from it.
     */
    private long startTs;
    /**
     * volatile because the sender thread and the camera callback read it while start and stop
     * change it on another thread.
     */
    private volatile boolean streaming;
    private Context context;
    private StreamerStateCallback callback;
    private MovieCreatorCallBack movieCreatorCallBack;
    private VideoEncoder videoEncoder;
    private AudioEncoder audioEncoder;
    private Thread sender, listener;

    public static synchronized RtmpStreamer getInstance() {
        if (instance == null) {
            instance = new RtmpStreamer();
        }
        return instance;
    }

    /**
     * The encoder's colour format found by the self-test (MCSTester's FORMAT_* codes).
     */
    public static int getMediaCodecFormat() {
        return MCSTester.getColorFormat();
    }

    /**
     * Takes the stream's settings (bitrate in kbps, kept within minBitRate..maxBitRate), runs the
     * encoder self-test (or loads its settings file) and the native init. While streaming, a new
     * size restarts the stream and a new bitrate goes to the running encoder.
     */
    public void init(String url, int bitRate, int minBitRate, int maxBitRate, int width, int height, Context context, StreamerStateCallback callback) {
        // Compared against the previous call's size before the fields are overwritten; this only
        // matters while streaming.
        boolean resized = width != imageWidth || height != imageHeight;
        this.url = url;
        // The bitrate is clamped in kbps: for example, 5000 with bounds 500..4000 becomes 4000.
        this.bitRate = Math.max(minBitRate, Math.min(maxBitRate, bitRate));
        this.imageWidth = width;
        this.imageHeight = height;
        // The application context is kept so that it can outlive the caller and still start
        // services later.
        this.context = context.getApplicationContext();
        this.callback = callback;
        FfmpegNdk.initOnce();
        MCSTester.testMediaCodec(false);
        // Ready is reported on every init, including one that changes settings during a stream.
        callback.event(1);
        if (streaming) {
            if (resized) {
                // A new size needs fresh encoders, so the service is asked to stop and then start
                // again; a bitrate change alone is applied to the running encoder.
                send(Constants.ACTION_STOP_STREAMER);
                send(Constants.ACTION_START_STREAMER);
            } else {
                send(Constants.ACTION_CHANGE_BITRATE);
            }
        }
    }

    private void send(int action) {
        // The action travels as the Constants.SCOPE extra; a context from init is required before
        // any action can be sent.
        context.startService(new Intent(context, StreamerService.class).putExtra(Constants.SCOPE, action));
    }

    public int getDisplayOrientation() {
        // Returns 0 in landscape, and 90 otherwise, including before init.
        return context != null && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 90;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    /**
     * 0 none, 1 swaps the chroma pairs (NV21 and NV12), 2 YV12 to NV21, 3 YV12 to NV12.
     */
    public void setConversionMode(int mode) {
        conversionMode = mode;
    }

    public void setCameraFormat(int imageFormat) {
        cameraFormat = imageFormat;
    }

    public void setMovieDirectory(String dir) {
        movieDirectory = dir;
    }

    public void setMovieCreatorCallBack(MovieCreatorCallBack cb) {
        movieCreatorCallBack = cb;
    }

    public void notifyCreationStarted() {
        movieCreatorCallBack.movieCreationStarted();
    }

    public void notifyCreationEnded() {
        movieCreatorCallBack.movieCreationEnded(movieFile);
    }

    public void startStreamer() {
        send(Constants.ACTION_START_STREAMER);
    }

    public void stopStreamer() {
        if (context != null) {
            send(Constants.ACTION_STOP_STREAMER);
        }
    }

    public synchronized void start() throws Exception {
        // An existing encoder means a session that has not yet been reset, so a second start does
        // nothing.
        if (videoEncoder != null) {
            return;
        }
        callback.event(2);
        // If the native connection fails, it reports invalid and returns before any file, encoder
        // or thread is created, so streaming stays false.
        if (FfmpegNdk.startStreaming(url) < 0) {
            callback.event(6);
            return;
        }
        new File(movieDirectory).mkdirs();
        // movieDirectory is joined without a separator, so it must end with one; the names become
        // <dir><yyyyMMdd_HHmmss>_audio.aac and _video.h264.
        String name = movieDirectory + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        audioFile = name + "_audio.aac";
        videoFile = name + "_video.h264";
        width = imageWidth;
        height = imageHeight;
        startTs = System.nanoTime() / 1000;
        videoEncoder = new VideoEncoder(width, height, bitRate, FPS, videoFile);
        audioEncoder = new AudioEncoder(audioFile);
        // The queues must accept packets before recording starts, or the first samples and frames
        // would be refused.
        QueueManager.getInstance().acceptRawPackets(true);
        AudioManager.getInstance().init(AudioEncoder.SAMPLE_RATE);
        AudioManager.getInstance().startRecording();
        // This runs AudioManager.listen with the audio encoder until stop calls stopListening.
        listener = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioManager.getInstance().listen(audioEncoder);
            }
        });
        // Sends native packets while streaming, polling every 5 ms when the queue is empty; an
        // interrupt also ends it.
        sender = new Thread(new Runnable() {
            @Override
            public void run() {
                while (streaming) {
                    if (FfmpegNdk.haveDataPackets()) {
                        FfmpegNdk.deque();
                        FfmpegNdk.releaseData();
                    } else {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        });
        // This is set before the threads start, or the sender loop would exit at once; it also
        // opens onPreviewFrame to frames.
        streaming = true;
        listener.start();
        sender.start();
        callback.event(3);
    }

    /**
     * Ends the session's capture, encoders and stream, then hands its audio and video files to
     * FileMuxerService for the movie.
     */
    public synchronized void stop() throws Exception {
        if (!streaming) {
            return;
        }
        // Teardown order: refuse new raw packets, end audio capture, let each encoder encode what
        // is queued and release, then clear streaming so the sender exits, join it, and push out
        // what remains in the native queue.
        callback.event(4);
        QueueManager.getInstance().acceptRawPackets(false);
        // listen() raises its flag as its thread begins, which can come after a quick stop
        while (listener.isAlive()) {
            AudioManager.getInstance().stopListening();
            listener.join(10);
        }
        AudioManager.getInstance().stopRecording();
        videoEncoder.stopConsuming();
        audioEncoder.stopConsuming();
        streaming = false;
        sender.join();
        FfmpegNdk.flushPacketQueue();
        CustomLogger.log(TAG, String.format("stream ended after %d frames", FfmpegNdk.readFrameCounter()));
        // Strips the suffix: <dir><stamp>_video.h264 becomes <dir><stamp>.mp4.
        movieFile = videoFile.replace("_video.h264", ".mp4");
        // toMp4 runs synchronously here, so the service receives the already wrapped video file.
        context.startService(new Intent(context, FileMuxerService.class)
                .putExtra(Constants.AUDIO_FILE, audioFile)
                .putExtra(Constants.VIDEO_FILE, toMp4(videoFile))
                .putExtra(Constants.MOVIE_FILE, movieFile));
        callback.event(5);
    }

    /**
     * Wraps the raw H.264 stream in an MP4 container with mp4parser, so x_video.h264 becomes
     * x_video.mp4. The .h264 file is deleted only after a successful write. On failure, it logs
     * and still returns the .mp4 path.
     */
    private String toMp4(String h264File) {
        String mp4 = h264File.replace(".h264", ".mp4");
        try {
            Movie movie = new Movie();
            movie.addTrack(new H264TrackImpl(new FileDataSourceImpl(h264File)));
            FileOutputStream fos = new FileOutputStream(mp4);
            new DefaultMp4Builder().build(movie).writeContainer(fos.getChannel());
            fos.close();
            new File(h264File).delete();
        } catch (Exception e) {
            CustomLogger.log(TAG, String.format("failed writing %s", mp4), e);
        }
        return mp4;
    }

    public void changeVideoBitRate() throws Exception {
        // Applies the clamped kbps value stored by the last init to the running codec.
        videoEncoder.setBitRate(bitRate);
    }

    /**
     * Forgets the stopped session so that the streamer can start again.
     */
    public synchronized void reset() {
        // Clearing the encoders lets start's guard pass again, and leftover frames and audio are
        // flushed so the next session does not encode them.
        videoEncoder = null;
        audioEncoder = null;
        listener = sender = null;
        QueueManager.getInstance().flushRawFrames();
        QueueManager.getInstance().flushRawAudioPackets();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames whose size does not match the session's are dropped. For NV21, which has 12 bits
        // per pixel, a 640x480 session expects 640 * 480 * 12 / 8 = 460800 bytes.
        if (!streaming || data.length != width * height * ImageFormat.getBitsPerPixel(cameraFormat) / 8) {
            return;
        }
        byte[] img = MCSTester.convertImageIfNeeded(convert(data), width, height);
        // A frame the queue refuses is counted through incTreshHold instead of the frame counter.
        if (QueueManager.getInstance().addRawFrame(new RawFrame(img, System.nanoTime() / 1000 - startTs))) {
            FfmpegNdk.incFrameCounter();
        } else {
            FfmpegNdk.incTreshHold();
        }
    }

    private byte[] convert(byte[] in) {
        if (cameraFormat == ImageFormat.NV16) {
            // NV16 has a chroma row for each picture row; every other one gives the NV12 layout
            byte[] nv12 = new byte[width * height * 3 / 2];
            System.arraycopy(in, 0, nv12, 0, width * height);
            for (int r = 0; r < height / 2; r++) {
                // Row r of the output chroma comes from source chroma row 2r, at offset
                // width*height + 2*r*width.
                System.arraycopy(in, width * height + 2 * r * width, nv12, width * height + r * width, width);
            }
            in = nv12;
        }
        if (conversionMode == 0) {
            return in;
        }
        // pc is the luma size and q the number of samples in each chroma plane; for 4x2, pc = 8
        // and q = 2.
        int pc = width * height, q = pc / 4;
        byte[] out = new byte[pc * 3 / 2];
        System.arraycopy(in, 0, out, 0, pc);
        for (int i = 0; i < q; i++) {
            // YV12 holds the V plane, then the U plane
            byte v = conversionMode == 1 ? in[pc + 2 * i] : in[pc + i];
            byte u = conversionMode == 1 ? in[pc + 2 * i + 1] : in[pc + q + i];
            // Mode 1 swaps each interleaved pair (V,U becomes U,V and back), mode 2 writes V then
            // U (NV21) and mode 3 writes U then V (NV12).
            out[pc + 2 * i] = conversionMode == 2 ? v : u;
            out[pc + 2 * i + 1] = conversionMode == 2 ? u : v;
        }
        return out;
    }
}
