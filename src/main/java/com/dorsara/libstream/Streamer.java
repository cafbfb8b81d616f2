/*
 * Camera preview frames and microphone reads are fed into their MediaCodec encoders, and drain
 * copies each finished buffer both to the MP4 muxer and into a frame queue. The selector thread,
 * started by the first createConnection, empties that queue into every connection after handling
 * socket events and posted tasks. Connections read sps, pps and audioConfig from here while
 * sending. Capture runs on the camera callback and a dedicated audio thread, while recording and
 * capture changes are synchronized on this object. Every state change reaches the Listener through
 * its Handler. release stops recording, then capture, then connections, and finally posts the
 * selector's close.
 */
package com.dorsara.libstream;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Captures the camera (old Camera API) and the microphone (AudioRecord), encodes them to H.264 and
 * AAC with MediaCodec and hands every encoded frame to its connections. It is their ConnectionHost:
 * one thread runs the selector that drives them and the Listener hears their state changes on its
 * Handler. startRecord also writes the stream to a local MP4 file.
 */
public class Streamer implements ConnectionHost, Camera.PreviewCallback {
    private static final String TAG = "Streamer";

    public interface Listener {
        void onVideoCaptureStateChanged(CAPTURE_STATE state);

        void onAudioCaptureStateChanged(CAPTURE_STATE state);

        void onConnectionStateChanged(int connectionId, CONNECTION_STATE state, STATUS status);

        void onRecordStateChanged(RECORD_STATE state);

        Handler getHandler();
    }

    public interface AudioCallback {
        void onAudioDelivered(int type, byte[] buffer, int length, int channels, int sampleRate, int bitPerSample);
    }

    public enum CAPTURE_STATE {STARTED, STOPPED, FAILED, ENCODER_FAIL}

    public enum CONNECTION_STATE {INITIALIZED, CONNECTED, RECORD, DISCONNECTED}

    public enum STATUS {SUCCESS, CONN_FAIL, AUTH_FAIL}

    public enum RECORD_STATE {STARTED, STOPPED, FAILED}

    public enum MODE {AUDIO_VIDEO, VIDEO_ONLY, AUDIO_ONLY}

    public enum AUTH {DEFAULT}

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private interface Task {
        void run() throws IOException;
    }

    /**
     * Read by connections on their own threads to describe the audio they send.
     */
    final AudioConfig audioConfig;
    final Size videoSize;
    final int videoBitRate;
    final int frameRate;
    private final int keyFrameInterval;
    private final int cameraId;
    private final Listener listener;
    private final SurfaceHolder preview;
    private AudioCallback audioCallback;
    /**
     * Volatile because setSilence is called from another thread while the audio thread reads it.
     */
    private volatile boolean silence;
    /** Set before startVideoCapture: the camera's exposure compensation index. */
    public int exposureCompensation;
    /** Set before startVideoCapture: the camera's frames turn a quarter clockwise, a stream of height x width. */
    public boolean verticalVideo;

    /** The H.264 parameter sets, from the encoder's format or found in its output. */
    volatile byte[] sps;
    volatile byte[] pps;

    Camera camera;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private volatile Thread audioThread;
    /**
     * The common clock of now(), so audio and video timestamps share one origin.
     */
    private final long startNanos = System.nanoTime();
    /**
     * Per-stream frame numbers, starting at 1, each advanced only by the thread draining that
     * encoder.
     */
    private long videoNumber;
    private long audioNumber;
    private long fpsStart;
    private int fpsFrames;
    private volatile double fps;

    private MediaMuxer muxer;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private int videoTrack;
    private int audioTrack;
    /**
     * True once muxer.start ran; tracks can be added only before then.
     */
    private boolean muxing;

    private Selector selector;
    /**
     * Ids start at 1, so -1 can mean failure.
     */
    private int lastId;
    /**
     * Concurrent because the selector thread iterates it while callers add, remove and look up
     * connections.
     */
    private final Map<Integer, BaseConnection> connections = new ConcurrentHashMap<>();
    /**
     * Any thread may post, but tasks run only on the selector thread.
     */
    private final Queue<Task> tasks = new ConcurrentLinkedQueue<>();
    /** Frames waiting for the selector thread; a frame that finds it full is lost for every connection. */
    private final Queue<Frame> frames = new ArrayBlockingQueue<>(256);

    /**
     * cameraId is the old Camera API's id; videoSize must be one of its preview sizes. The preview
     * shows on the holder's surface, which must exist when startVideoCapture runs.
     */
    public Streamer(AudioConfig audioConfig, String cameraId, Size videoSize, int videoBitRate, int frameRate,
                    int keyFrameInterval, Listener listener, SurfaceHolder preview) {
        this.audioConfig = audioConfig;
        // A cameraId that isn't a decimal integer throws NumberFormatException here.
        this.cameraId = Integer.parseInt(cameraId);
        this.videoSize = videoSize;
        this.videoBitRate = videoBitRate;
        this.frameRate = frameRate;
        this.keyFrameInterval = keyFrameInterval;
        this.listener = listener;
        this.preview = preview;
    }

    public void setAudioCallback(AudioCallback callback) {
        audioCallback = callback;
    }

    /**
     * Does nothing while an audio thread is running.
     */
    public synchronized void startAudioCapture() {
        if (audioThread != null) {
            return;
        }
        final int rate = audioConfig.sampleRate;
        final int channels = audioConfig.channelCount;
        final AudioRecord record;
        try {
            int mask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int size = AudioRecord.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is twice the minimum; a constructor failure lands in the catch below and
            // reports FAILED.
            record = new AudioRecord(audioConfig.audioSource, rate, mask, AudioFormat.ENCODING_PCM_16BIT, size * 2);
            record.startRecording();
            // startRecording can return without recording, so the state is checked and the record
            // released before the throw.
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                record.release();
                throw new IllegalStateException("AudioRecord not recording");
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            notifyCapture(false, CAPTURE_STATE.FAILED);
            return;
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioConfig.bitRate);
        audioEncoder = encoder(format);
        if (audioEncoder == null) {
            record.release();
            notifyCapture(false, CAPTURE_STATE.ENCODER_FAIL);
            return;
        }
        // The thread keeps its own reference, so stopAudioCapture can clear audioEncoder without
        // pulling the codec from under it.
        final MediaCodec codec = audioEncoder;
        // For 16-bit stereo, 4096 bytes hold 1024 sample frames; each read is further limited by
        // the input buffer's room.
        audioThread = new Thread(() -> captureAudio(record, codec, new byte[4096]), "StreamerAudio");
        audioThread.start();
        notifyCapture(false, CAPTURE_STATE.STARTED);
    }

    // Reads the microphone into the encoder's input buffers until stopAudioCapture.
    private void captureAudio(AudioRecord record, MediaCodec codec, byte[] buffer) {
        CAPTURE_STATE failure = CAPTURE_STATE.ENCODER_FAIL;
        try {
            // stopAudioCapture clears audioThread, which ends this loop.
            while (audioThread == Thread.currentThread()) {
                // Waits at most 10 ms, because MediaCodec timeouts are in microseconds.
                int index = codec.dequeueInputBuffer(10000);
                if (index >= 0) {
                    ByteBuffer in = codec.getInputBuffer(index);
                    in.clear();
                    int length = record.read(buffer, 0, Math.min(buffer.length, in.remaining()));
                    if (length < 0) {
                        // A negative read is a microphone error, so it reports FAILED rather than
                        // the default ENCODER_FAIL.
                        failure = CAPTURE_STATE.FAILED;
                        throw new IOException("AudioRecord.read " + length);
                    }
                    // Zeroing after the read keeps the microphone drained and the timestamps
                    // running, and the callback gets the zeros too.
                    if (silence) {
                        Arrays.fill(buffer, 0, length, (byte) 0);
                    }
                    in.put(buffer, 0, length);
                    codec.queueInputBuffer(index, 0, length, now(), 0);
                    AudioCallback callback = audioCallback;
                    if (callback != null) {
                        callback.onAudioDelivered(AudioFormat.ENCODING_PCM_16BIT, buffer, length,
                                audioConfig.channelCount, audioConfig.sampleRate, 16);
                    }
                }
                // Runs every pass, even when no input buffer was free.
                drain(codec, false);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // Stays quiet when stopAudioCapture already cleared the field, since that path reports
            // STOPPED itself.
            if (audioThread == Thread.currentThread()) {
                audioThread = null;
                notifyCapture(false, failure);
            }
        } finally {
            // The thread owns the record and codec and releases both however it ends.
            record.release();
            codec.release();
        }
    }

    // Not synchronized: the audio thread it joins may be waiting for this Streamer's lock in writeSample.
    public void stopAudioCapture() {
        Thread thread = audioThread;
        if (thread != null) {
            // Clearing the field before the join is what makes the loop exit; audioEncoder is
            // cleared only afterwards, so writeSample stops waiting for an audio format.
            audioThread = null;
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag but still finishes the stop.
                Thread.currentThread().interrupt();
            }
            audioEncoder = null;
            notifyCapture(false, CAPTURE_STATE.STOPPED);
        }
    }

    public synchronized void startVideoCapture() {
        if (camera != null) {
            return;
        }
        // Turned frames swap the dimensions, e.g. a 1280x720 preview becomes a 720x1280 stream.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                verticalVideo ? videoSize.height : videoSize.width, verticalVideo ? videoSize.width : videoSize.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        videoEncoder = encoder(format);
        if (videoEncoder == null) {
            notifyCapture(true, CAPTURE_STATE.ENCODER_FAIL);
            return;
        }
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            // The camera itself is always asked for the unturned size.
            parameters.setPreviewSize(videoSize.width, videoSize.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setExposureCompensation(exposureCompensation);
            camera.setParameters(parameters);
            camera.setPreviewDisplay(preview);
            // Turns the on-screen preview the same quarter turn that turned() applies to the
            // encoded frames.
            camera.setDisplayOrientation(verticalVideo ? 90 : 0);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // Releases the camera and the encoder, so the Listener may hear STOPPED before FAILED.
            stopVideoCapture();
            notifyCapture(true, CAPTURE_STATE.FAILED);
            return;
        }
        notifyCapture(true, CAPTURE_STATE.STARTED);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Copied once, since stopVideoCapture may clear the field while this runs.
        MediaCodec codec = videoEncoder;
        if (codec == null) {
            return;
        }
        if (verticalVideo) {
            data = turned(data);
        }
        long time = System.nanoTime();
        // The first frame opens a window. Once a second has passed, fps is frames after the first
        // over the elapsed time: 31 frames over 1.0 s give 30.0. The current frame then starts the
        // next window as frame 1.
        if (fpsFrames++ == 0) {
            fpsStart = time;
        } else if (time - fpsStart >= 1000000000L) {
            fps = (fpsFrames - 1) * 1e9 / (time - fpsStart);
            fpsStart = time;
            fpsFrames = 1;
        }
        try {
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer in = codec.getInputBuffer(index);
                in.clear();
                // The camera gives NV21 and the encoder takes NV12: the chroma pairs swap order.
                int ySize = videoSize.width * videoSize.height;
                in.put(data, 0, ySize);
                // Every VU pair becomes UV; the bound skips a trailing odd byte.
                for (int i = ySize; i + 1 < data.length; i += 2) {
                    in.put(data[i + 1]).put(data[i]);
                }
                // The size is what was put, the Y plane plus the swapped chroma.
                codec.queueInputBuffer(index, 0, in.position(), now(), 0);
            }
            drain(codec, true);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // Any encoder error ends video capture and reports ENCODER_FAIL after the STOPPED that
            // the stop posts.
            stopVideoCapture();
            notifyCapture(true, CAPTURE_STATE.ENCODER_FAIL);
        }
    }

    // The NV21 frame turned a quarter clockwise: each column, bottom up, becomes a row.
    private byte[] turned(byte[] data) {
        // The luma comes first: output row x holds column x read bottom up, so with w=4, h=2 the
        // first row is data[4], data[0]. The chroma pairs then move the same way per two columns
        // over h/2 rows, each VU pair staying together. The output has the input's length.
        int w = videoSize.width, h = videoSize.height, i = 0;
        byte[] out = new byte[data.length];
        for (int x = 0; x < w; x++) {
            for (int y = h - 1; y >= 0; y--) {
                out[i++] = data[y * w + x];
            }
        }
        for (int x = 0; x < w; x += 2) {
            for (int y = h / 2 - 1; y >= 0; y--) {
                out[i++] = data[w * h + y * w + x];
                out[i++] = data[w * h + y * w + x + 1];
            }
        }
        return out;
    }

    /**
     * Clearing the callback before stopPreview keeps further frames out; a second call finds
     * nothing to do.
     */
    public synchronized void stopVideoCapture() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            notifyCapture(true, CAPTURE_STATE.STOPPED);
        }
        if (videoEncoder != null) {
            videoEncoder.release();
            videoEncoder = null;
        }
    }

    /**
     * Creates, configures and starts an encoder, releasing a half-made one and returning null on
     * any failure.
     */
    private static MediaCodec encoder(MediaFormat format) {
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            return codec;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            if (codec != null) {
                codec.release();
            }
            return null;
        }
    }

    /**
     * Microseconds since construction, e.g. 2.5 s later gives 2,500,000.
     */
    private long now() {
        return (System.nanoTime() - startNanos) / 1000;
    }

    // Takes every finished buffer from the encoder to the recording and to the connections.
    private void drain(MediaCodec codec, boolean video) {
        // A zero timeout never waits. Output codes other than a format change or an index fall
        // through both branches.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                if (video) {
                    videoFormat = format;
                    // For AVC, MediaCodec puts the SPS and PPS in these buffers.
                    for (String csd : new String[]{"csd-0", "csd-1"}) {
                        if (format.containsKey(csd)) {
                            ByteBuffer buffer = format.getByteBuffer(csd);
                            byte[] data = new byte[buffer.remaining()];
                            buffer.get(data);
                            scanVideo(data);
                        }
                    }
                } else {
                    audioFormat = format;
                }
            } else if (index >= 0) {
                ByteBuffer out = codec.getOutputBuffer(index);
                // Narrows the buffer to the sample, copies it, then resets the position so
                // writeSample reads the same bytes.
                out.limit(info.offset + info.size).position(info.offset);
                byte[] data = new byte[info.size];
                out.get(data).position(info.offset);
                boolean key = video && (scanVideo(data) || (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                // Config-only buffers update sps and pps through scanVideo but are neither
                // recorded nor sent, and empty buffers are skipped.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    writeSample(video, out, info);
                    Frame frame = new Frame(video, data, info.presentationTimeUs, key, video ? ++videoNumber : ++audioNumber);
                    // Frames are queued only while a connection exists, which also guarantees that
                    // selector is set. A full queue drops the frame without a wakeup.
                    if (!connections.isEmpty() && frames.offer(frame)) {
                        selector.wakeup();
                    }
                }
                // Returned to the codec only after the copy and the muxer write.
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    // Keeps the parameter sets found in H.264 data; true when it holds an IDR picture.
    private boolean scanVideo(byte[] data) {
        boolean idr = false;
        // Each unit is an offset and a length, and the copy keeps the NAL header byte.
        for (int[] unit : Frame.nalUnits(data)) {
            // The low five bits of the header give the type: 7 is an SPS, 8 a PPS and 5 an IDR
            // slice.
            int type = data[unit[0]] & 0x1F;
            byte[] nal = Arrays.copyOfRange(data, unit[0], unit[0] + unit[1]);
            if (type == 7) {
                sps = nal;
            } else if (type == 8) {
                pps = nal;
            }
            idr |= type == 5;
        }
        return idr;
    }

    /**
     * Synchronized with startRecord and stopRecord, because the audio thread and the camera
     * callback both call it.
     */
    private synchronized void writeSample(boolean video, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (muxer == null) {
            return;
        }
        try {
            // The muxer starts once every running encoder has told its format.
            if (!muxing) {
                // Samples arriving before then are not recorded. With only audio running,
                // videoEncoder is null, so the audio format alone is enough.
                if ((videoEncoder != null && videoFormat == null) || (audioEncoder != null && audioFormat == null)) {
                    return;
                }
                // A track of -1 marks a missing encoder, and its samples are skipped below,
                // including samples from an encoder started after the muxer.
                videoTrack = videoEncoder != null ? muxer.addTrack(videoFormat) : -1;
                audioTrack = audioEncoder != null ? muxer.addTrack(audioFormat) : -1;
                muxer.start();
                muxing = true;
                notifyRecord(RECORD_STATE.STARTED);
            }
            int track = video ? videoTrack : audioTrack;
            if (track >= 0) {
                muxer.writeSampleData(track, data, info);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // Dropping the muxer makes later samples and stopRecord do nothing.
            muxer.release();
            muxer = null;
            notifyRecord(RECORD_STATE.FAILED);
        }
    }

    public synchronized boolean startRecord(File file) {
        // A recording already running is finished first, posting STOPPED.
        stopRecord();
        try {
            muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxing = false;
            return true;
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            notifyRecord(RECORD_STATE.FAILED);
            return false;
        }
    }

    public synchronized void stopRecord() {
        if (muxer != null) {
            RECORD_STATE state = RECORD_STATE.STOPPED;
            try {
                // A muxer that never started is only released.
                if (muxing) {
                    muxer.stop();
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                state = RECORD_STATE.FAILED;
            }
            muxer.release();
            muxer = null;
            notifyRecord(state);
        }
    }

    public double getFps() {
        return fps;
    }

    public void setSilence(boolean silence) {
        this.silence = silence;
    }

    public synchronized void toggleTorch() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Switches between torch and off, whatever mode was set before.
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())
                    ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        }
    }

    /**
     * Starts a connection to an rtmp:// URL. Returns its id, or -1 when the URL names no
     * connection this Streamer can make.
     */
    public synchronized int createConnection(ConnectionConfig config) {
        try {
            URI uri = new URI(config.uri);
            final TcpConnection connection;
            // String.valueOf turns a missing scheme into "null", so a URL like example.com/live
            // falls to default and returns -1.
            switch (String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT)) {
                case "rtmp":
                    // lastId + 1 is the id add will assign, since both run under this object's
                    // lock.
                    connection = new RtmpConnection(this, lastId + 1, config, uri);
                    break;
                case "rtsp":
                    connection = new RtspConnection(this, lastId + 1, config, uri);
                    break;
                // Other URL schemes get their TcpConnection here.
                default:
                    return -1;
            }
            // A URI syntax error or any failure in a constructor or in add lands in the catch and
            // returns -1.
            return add(connection, connection::connect);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return -1;
        }
    }

    public synchronized int createConnection(SrtConfig config) {
        try {
            SrtConnection connection = new SrtConnection(this, lastId + 1, config);
            // The IOException can only come from add opening the selector.
            return add(connection, connection::connect);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return -1;
        }
    }

    /**
     * Gives the connection the next id and runs its first step on the selector thread, which is
     * started with the first connection.
     */
    private int add(BaseConnection connection, Task first) throws IOException {
        // The selector and its thread are made once, with the first connection.
        if (selector == null) {
            selector = Selector.open();
            new Thread(this::loop, TAG).start();
        }
        // Put in the map before the first task is posted, so the connection's early state changes
        // pass the containsKey check.
        connections.put(++lastId, connection);
        post(first);
        return lastId;
    }

    private void post(Task task) {
        tasks.add(task);
        // Wakes select so the task runs at once instead of after up to a second.
        selector.wakeup();
    }

    // The selector thread: socket events, posted tasks, frames for the connections and a tick a second.
    private void loop() {
        long tick = System.nanoTime();
        // Ends when a task posted by release closes the selector.
        while (selector.isOpen()) {
            try {
                // The one-second limit keeps the tick below running even without socket events.
                selector.select(1000);
                for (SelectionKey key : selector.selectedKeys()) {
                    ((TcpConnection) key.attachment()).handleKey(key);
                }
                // Cleared so the same keys aren't handled again on the next pass.
                selector.selectedKeys().clear();
                for (Task task; (task = tasks.poll()) != null; ) {
                    task.run();
                }
                for (Frame frame; (frame = frames.poll()) != null; ) {
                    // Every frame goes to every connection, and each one filters by its own mode.
                    for (BaseConnection connection : connections.values()) {
                        if (frame.video) {
                            connection.onVideoFrame(frame);
                        } else {
                            connection.onAudioFrame(frame);
                        }
                    }
                }
                // About once a second only TcpConnections get onIdleTick, while SrtConnection is
                // skipped.
                if (System.nanoTime() - tick >= 1000000000L) {
                    tick = System.nanoTime();
                    for (BaseConnection connection : connections.values()) {
                        if (connection instanceof TcpConnection) {
                            ((TcpConnection) connection).onIdleTick();
                        }
                    }
                }
            } catch (Exception e) {
                // Caught per pass, so one failure doesn't stop the loop.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    public void releaseConnection(int connectionId) {
        // Removed at once, so its later state changes are filtered and it gets no more frames;
        // release itself runs on the selector thread.
        final BaseConnection connection = connections.remove(connectionId);
        if (connection != null) {
            post(connection::release);
        }
    }

    public long getBytesSent(int connectionId) {
        BaseConnection connection = connections.get(connectionId);
        // An unknown id reads as 0, like the getters below.
        return connection != null ? connection.getBytesSent() : 0;
    }

    public long getAudioPacketsLost(int connectionId) {
        BaseConnection connection = connections.get(connectionId);
        return connection != null ? connection.getAudioFramesLost() : 0;
    }

    public long getVideoPacketsLost(int connectionId) {
        BaseConnection connection = connections.get(connectionId);
        return connection != null ? connection.getVideoFramesLost() : 0;
    }

    public void release() {
        // Recording stops first so the muxer can finish while the encoders still exist.
        stopRecord();
        stopAudioCapture();
        stopVideoCapture();
        for (Integer id : connections.keySet()) {
            releaseConnection(id);
        }
        if (selector != null) {
            // Tasks run in order, so the selector closes only after every connection's release.
            post(selector::close);
        }
    }

    /** One second of the stream. */
    @Override
    public int getSendBufferSize() {
        // E.g. 2,000,000 + 128,000 bits per second give 266,000 bytes.
        return (videoBitRate + audioConfig.bitRate) / 8;
    }

    @Override
    public Selector getSelector() {
        return selector;
    }

    // Only the states of connections not yet released reach the Listener.
    @Override
    public void onConnectionStateChanged(final int id, final CONNECTION_STATE state, final STATUS status) {
        if (connections.containsKey(id)) {
            // Runs on the Listener's Handler, in posting order.
            listener.getHandler().post(() -> listener.onConnectionStateChanged(id, state, status));
        }
    }

    private void notifyCapture(final boolean video, final CAPTURE_STATE state) {
        // The capture notifications take the same Handler route, so the Listener hears them in
        // posting order.
        listener.getHandler().post(() -> {
            if (video) {
                listener.onVideoCaptureStateChanged(state);
            } else {
                listener.onAudioCaptureStateChanged(state);
            }
        });
    }

    private void notifyRecord(final RECORD_STATE state) {
        listener.getHandler().post(() -> listener.onRecordStateChanged(state));
    }
}
