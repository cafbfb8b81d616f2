/*
 * Wraps one MediaCodec encoder, which the constructor configures and starts. startConsumer starts
 * a worker thread on first use and releases the semaphore. The worker wakes on a permit or every
 * 10 ms, and then calls the subclass's consume, draining output after each success. drain copies
 * every ready output buffer and passes it to onPacket. flushData ends the loop after one last pass
 * and joins the worker; stopConsuming then stops and releases the codec and closes the file, after
 * which the encoder cannot be reused.
 */
package eu.ixvetix.streamer.encoders;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import eu.ixvetix.streamer.queues.QueueManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A MediaCodec encoder. As QueueManager's consumer it feeds the codec from consume() on its own
 * thread, woken by startConsumer; each output goes to onPacket, and to the file when there is one.
 */
public abstract class Encoder implements QueueManager.ConsumerNotifier, Runnable {
    protected MediaCodec codec;
    private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Counts wake-ups; each pass takes at most one permit, so permits can build up, which only
     * causes extra passes.
     */
    private Semaphore input = new Semaphore(0);
    /**
     * volatile and checked after each pass, so the pass that follows flushData still runs before
     * the worker exits.
     */
    private volatile boolean running = true;
    private Thread worker;
    private FileOutputStream file;

    Encoder(MediaFormat format, String filePath) {
        try {
            codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            file = filePath == null ? null : new FileOutputStream(filePath);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The bitrate is given in kbps and set in bps, with a key frame every second. The codec
     * expects semi-planar 4:2:0 input, which is what RtmpStreamer's conversion produces.
     */
    static MediaFormat videoFormat(int width, int height, int bitRate, int fps) {
        MediaFormat f = MediaFormat.createVideoFormat("video/avc", width, height);
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        f.setInteger(MediaFormat.KEY_BIT_RATE, bitRate * 1000);
        f.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return f;
    }

    /**
     * Puts what fits of the data in one input buffer. Returns the bytes taken, -1 when no buffer
     * was free.
     */
    int queue(byte[] data, int offset, int length, long timestamp) {
        // Waits up to 10000 µs (10 ms) for a free input buffer.
        int i = codec.dequeueInputBuffer(10000);
        if (i < 0) {
            return -1;
        }
        ByteBuffer b = codec.getInputBuffer(i);
        // Only as much as fits is taken; AudioEncoder loops over the remainder, while VideoEncoder
        // and TestEncoder queue each image once.
        int n = Math.min(length, b.capacity());
        b.clear();
        b.put(data, offset, n);
        codec.queueInputBuffer(i, 0, n, timestamp, 0);
        return n;
    }

    void drain() {
        // Non-blocking; loops until the codec has nothing ready. Negative results other than
        // try-again (format or buffer changes) are skipped.
        for (int i; (i = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
            if (i >= 0) {
                // The data is copied because the buffer goes back to the codec before onPacket
                // runs.
                byte[] data = new byte[info.size];
                ByteBuffer b = codec.getOutputBuffer(i);
                b.position(info.offset);
                b.get(data);
                codec.releaseOutputBuffer(i, false);
                onPacket(data, info.flags, info.presentationTimeUs);
            }
        }
    }

    void write(byte[] data) {
        try {
            file.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the next queued input into the codec; false when there was none.
     */
    abstract boolean consume();

    abstract void onPacket(byte[] data, int flags, long timestamp);

    @Override
    public synchronized void startConsumer() {
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
        input.release();
    }

    @Override
    public void run() {
        do {
            try {
                // The result is ignored: a pass runs whether or not a permit arrived within 10 ms.
                input.tryAcquire(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            while (consume()) {
                drain();
            }
            // This collects output from input that was queued earlier but only finished encoding
            // now.
            drain();
        } while (running);
    }

    /**
     * Encodes what is still queued, passes its output on and ends the worker.
     */
    @Override
    public void flushData() {
        // running is cleared before the permit so that the woken pass is the last one.
        running = false;
        input.release();
        try {
            if (worker != null) {
                worker.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stopConsuming() {
        flushData();
        codec.stop();
        codec.release();
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
