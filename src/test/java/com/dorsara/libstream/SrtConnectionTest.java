package com.dorsara.libstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/** The Streamer's SRT connection against Debian's srt-live-transmit listening on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SrtConnectionTest implements Streamer.Listener {
    private static final int FRAME = 320 * 240 * 3 / 2;
    private final List<String> events = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Streamer streamer;

    @Before
    public void setUp() {
        // An H.264 encoder giving parameter sets and an IDR picture in Annex B form.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME + 32, (in, out) ->
                out.put(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80, 0, 0, 0, 1, 0x65}).put(in)));
        streamer = new Streamer(new AudioConfig(), "0", new Streamer.Size(320, 240), 1000000, 15, 2, this, null);
    }

    @After
    public void tearDown() {
        streamer.release();
    }

    private int connect(int port) {
        SrtConfig config = new SrtConfig();
        config.host = "127.0.0.1";
        config.port = port;
        return streamer.createConnection(config);
    }

    private boolean await(String event, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !events.contains(event) && System.currentTimeMillis() < end; ) {
            if (streamer.camera != null) {
                shadowOf(streamer.camera).invokePreviewCallback(new byte[FRAME]);
            }
            Thread.sleep(66);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events.contains(event);
    }

    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void streamsAudioAndVideoToSrtListener() throws Exception {
        int port = freePort();
        File ts = File.createTempFile("srt", ".ts");
        Process listener = new ProcessBuilder("srt-live-transmit", "-v", "srt://127.0.0.1:" + port + "?mode=listener", "file://con")
                .redirectOutput(ts).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(listener.getErrorStream()));
            while (!log.readLine().endsWith("listen...")) {
            }
            streamer.startAudioCapture();
            streamer.startVideoCapture();
            int id = connect(port);
            assertTrue(await("RECORD SUCCESS", 10000));
            long sent = streamer.getBytesSent(id);
            await("", 1000);
            assertTrue(streamer.getBytesSent(id) > sent);
            assertTrue(events.indexOf("CONNECTED SUCCESS") < events.indexOf("RECORD SUCCESS"));
        } finally {
            listener.destroy();
            listener.waitFor();
        }
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "program_stream=codec_name",
                "-of", "csv=p=0", ts.getPath()).start();
        assertEquals("h264 aac", new Scanner(probe.getInputStream()).useDelimiter("\\A").next().trim().replaceAll("\\s+", " "));
    }

    @Test
    public void missingListenerGivesConnFail() throws Exception {
        connect(freePort());
        assertTrue(await("DISCONNECTED CONN_FAIL", 10000));
    }

    @Override
    public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
    }

    @Override
    public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
    }

    @Override
    public void onConnectionStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status) {
        events.add(state + " " + status);
    }

    @Override
    public void onRecordStateChanged(Streamer.RECORD_STATE state) {
    }

    @Override
    public Handler getHandler() {
        return handler;
    }
}
