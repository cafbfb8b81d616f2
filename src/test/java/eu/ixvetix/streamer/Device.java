/*
 * Gives Robolectric a phone's hardware and system behaviour. setUp registers an H.264 encoder that
 * pipes each frame through the system ffmpeg, a microphone paced like real audio, and one or two
 * cameras. run is the single process helper, used by probe, duration and the encoder alike.
 * runService takes the next service the app started and runs it on the calling thread. When the
 * intent names a movie, it first registers ffprobe durations for the movie's audio and video
 * files.
 */
package eu.ixvetix.streamer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import com.dorsara.libstream.NginxRtmp;

import eu.ixvetix.streamer.manager.Constants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Scanner;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What a phone gives the recorder and Robolectric does not: an H.264 encoder reading NV12 (the
 * system's ffmpeg with libx264, lossless, one frame at a time), a microphone at its real pace, a
 * back camera, the files' durations; and the services the app starts, run as the system would.
 */
public class Device {
    public static void setUp(boolean frontCamera) {
        // putIfAbsent keeps the first value across repeated setUp calls; the URL points at a free
        // port on the loopback address.
        System.getProperties().putIfAbsent("ahora.log.url", "http://127.0.0.1:" + NginxRtmp.freePort() + "/log");
        // Buffers are sized for a 640x480 NV12 frame: 460800 bytes in and twice that, 921600, out.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 640 * 480 * 3, new ShadowMediaCodec.CodecConfig.Codec() {
            private int width, height;

            @Override
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                // Width and height from the configured format set how much process reads, so the
                // codec follows whatever size the streamer configures.
                width = format.getInteger(MediaFormat.KEY_WIDTH);
                height = format.getInteger(MediaFormat.KEY_HEIGHT);
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // An empty input buffer, such as one carrying only a flag, produces no output.
                if (!in.hasRemaining()) {
                    return;
                }
                // Exactly one frame is taken, width × height × 3/2 bytes, e.g. 115200 for 320x240.
                // A fresh ffmpeg run encodes it alone at quantiser 0, which is lossless, into a
                // raw H.264 stream.
                byte[] frame = new byte[width * height * 3 / 2];
                in.get(frame);
                out.put(run(frame, "ffmpeg", "-v", "error", "-f", "rawvideo", "-pix_fmt", "nv12", "-s", width + "x" + height,
                        "-r", "30", "-i", "-", "-c:v", "libx264", "-qp", "0", "-f", "h264", "-"));
            }
        }));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Each read waits 1024 × 1000 / 44100 = 23 ms in integer math and yields at
                    // most 1024 samples, so reads come at about the pace of 44.1 kHz audio.
                    Thread.sleep(1024 * 1000 / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return Math.min(size, 1024);
            }
        });
        // Cameras get ids 0 and, with frontCamera, 1. Facing equals the id, so id 0 is the back
        // camera and id 1 the front one.
        for (int id = 0; id < (frontCamera ? 2 : 1); id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** Codec, width, height, duration of each of the file's streams, as ffprobe reads them. */
    public static String probe(File file) {
        // With csv output and no prefix, ffprobe prints one line per stream with comma-separated
        // fields; trim drops the final newline.
        return new String(run(new byte[0], "ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height,duration",
                "-of", "csv=p=0", file.getPath())).trim();
    }

    static byte[] run(byte[] input, String... command) {
        try {
            Process p = new ProcessBuilder(command).start();
            // The input is written and the stream closed before reading, so the child process sees
            // the end of its input.
            try (OutputStream os = p.getOutputStream()) {
                os.write(input);
            }
            return p.getInputStream().readAllBytes();
        } catch (IOException e) {
            // I/O failures become unchecked, so callers, including the codec callback, need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the next service the app started; a movie's files get their durations first.
     */
    public static Intent runService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        // A movie intent's audio and video files get their durations registered before the muxer
        // runs and reads them.
        if (intent != null && intent.hasExtra(Constants.MOVIE_FILE)) {
            duration(intent.getStringExtra(Constants.AUDIO_FILE));
            duration(intent.getStringExtra(Constants.VIDEO_FILE));
        }
        // onHandleIntent is called directly, so the work is done before runService returns.
        // StreamerService intents get a fresh StreamerService, and any other intent runs through
        // FileMuxerService. Null means no service was started and is returned as is.
        if (intent != null && intent.getComponent().getClassName().equals(StreamerService.class.getName())) {
            Robolectric.buildService(StreamerService.class, intent).create().get().onHandleIntent(intent);
        } else if (intent != null) {
            Robolectric.buildService(FileMuxerService.class, intent).create().get().onHandleIntent(intent);
        }
        return intent;
    }

    private static void duration(String file) {
        // ffprobe prints the duration in seconds, e.g. 2.500000, which becomes the string "2500"
        // in milliseconds for the file's data source.
        String s = new Scanner(new String(run(new byte[0], "ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file))).next();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(file))),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf((long) (Double.parseDouble(s) * 1000)));
    }
}
