package com.dorsara.libstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class StreamerTest implements Streamer.Listener {
    /**
     * Bytes in one 320x240 4:2:0 frame: 76800 * 3 / 2 = 115200.
     */
    private static final int FRAME = 320 * 240 * 3 / 2;
    /**
     * One string per callback in arrival order; publishesToRtmpServer checks its first entries and
     * the relative order of two of them.
     */
    private final List<String> events = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Streamer streamer;

    @Before
    public void setUp() {
        // The device's H.264 encoder: each frame comes out in Annex B form as parameter sets and an IDR picture.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME + 32, (in, out) ->
                out.put(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80, 0, 0, 0, 1, 0x65}).put(in)));
        // The microphone, delivering samples at the pace of a real one.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps the time size bytes take at 88200 bytes per second: 4096 bytes sleep
                    // 46 ms, with the fraction dropped by integer division.
                    Thread.sleep(size * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread still sees it; the read
                    // still reports size bytes.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // Built fresh for each test, so no capture or connection carries over.
        streamer = new Streamer(new AudioConfig(), "0", new Streamer.Size(320, 240), 1000000, 15, 2, this, null);
    }

    @After
    public void tearDown() {
        streamer.release();
    }

    private int connect(String url) {
        ConnectionConfig config = new ConnectionConfig();
        config.uri = url;
        return streamer.createConnection(config);
    }

    // SRT goes to Debian's srt-live-transmit listening on 127.0.0.1.
    private int connectSrt(int port) {
        // Only host and port are set; the rest of the config keeps its defaults.
        SrtConfig config = new SrtConfig();
        config.host = "127.0.0.1";
        config.port = port;
        return streamer.createConnection(config);
    }

    /**
     * The socket is closed on return, so the port is unbound unless something takes it afterwards.
     */
    private static int freeUdpPort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // Hands in camera frames and runs the main looper until the event is seen or the time has passed.
    private boolean await(String event, long millis) throws InterruptedException {
        // Waiting for an event that never comes, such as "", makes this a plain timed run of
        // frames and looper work.
        for (long end = System.currentTimeMillis() + millis; !events.contains(event) && System.currentTimeMillis() < end; ) {
            // camera stays null until video capture starts.
            if (streamer.camera != null) {
                shadowOf(streamer.camera).invokePreviewCallback(new byte[FRAME]);
            }
            Thread.sleep(66);
            // Queued main-looper tasks, including posted callbacks, run here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events.contains(event);
    }

    @Test
    public void publishesToRtmpServer() throws Exception {
        // An empty string adds nothing to the server's configuration; try-with-resources stops the
        // server.
        try (NginxRtmp server = new NginxRtmp("")) {
            streamer.startAudioCapture();
            streamer.startVideoCapture();
            File file = File.createTempFile("record", ".mp4");
            // Local recording to a temporary MP4 runs beside the connection.
            streamer.startRecord(file);
            int id = connect(server.url("test"));
            assertTrue(await("RECORD SUCCESS", 10000));
            // Bytes sent and bytes the server recorded are snapshotted here and compared after
            // another 1.5 s to show both keep growing.
            long sent = streamer.getBytesSent(id);
            long recorded = server.recorded("test");
            await("", 1500);
            assertTrue(streamer.getBytesSent(id) > sent);
            assertTrue(server.recorded("test") > recorded);
            assertTrue(file.length() > 0);
            assertEquals(0, streamer.getVideoPacketsLost(id));
            // Frames go in every 66 ms, about 15 per second, so more than 10 allows for some lag.
            assertTrue(streamer.getFps() > 10);
            List<String> capture = new ArrayList<>(events);
            capture.remove("record STARTED"); // the recording may start before the connection
            // With "record STARTED" removed, the first three entries must be the two capture
            // starts and then the connection's first state.
            assertEquals("[audio STARTED, video STARTED, INITIALIZED SUCCESS]", capture.subList(0, 3).toString());
            // The connection must report CONNECTED before RECORD.
            assertTrue(events.indexOf("CONNECTED SUCCESS") < events.indexOf("RECORD SUCCESS"));
            assertTrue(events.contains("record STARTED"));
        }
    }

    @Test
    public void serverDownGivesConnFail() throws Exception {
        // A port free a moment ago has no listener, so the connect is refused.
        connect("rtmp://127.0.0.1:" + NginxRtmp.freePort() + "/live/test");
        assertTrue(await("DISCONNECTED CONN_FAIL", 10000));
    }

    @Test
    public void refusedPublishGivesAuthFail() throws Exception {
        // The stream key check nginx asks of an HTTP endpoint, which refuses it.
        HttpServer keys = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request, on any path, gets 403 with no body, which -1 asks for.
        keys.createContext("/", exchange -> exchange.sendResponseHeaders(403, -1));
        keys.start();
        // on_publish makes nginx ask this endpoint before accepting a publish; the 403 refuses it,
        // which the Streamer must report as AUTH_FAIL.
        try (NginxRtmp server = new NginxRtmp("on_publish http://127.0.0.1:" + keys.getAddress().getPort() + "/publish;")) {
            connect(server.url("test"));
            assertTrue(await("DISCONNECTED AUTH_FAIL", 10000));
        } finally {
            // Stopped after the server has closed, whether or not the test passed.
            keys.stop(0);
        }
    }

    @Test
    public void encoderThatCannotTakeFramesGivesEncoderFail() throws Exception {
        // Removes every shadow codec, including the encoder setUp added, so video capture finds no
        // H.264 encoder to use.
        ShadowMediaCodec.clearCodecs();
        streamer.startVideoCapture();
        assertTrue(await("video ENCODER_FAIL", 10000));
    }

    @Test
    public void streamsAudioAndVideoToSrtListener() throws Exception {
        int port = freeUdpPort();
        File ts = File.createTempFile("srt", ".ts");
        Process listener = new ProcessBuilder("srt-live-transmit", "-v", "srt://127.0.0.1:" + port + "?mode=listener", "file://con")
                .redirectOutput(ts).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(listener.getErrorStream()));
            // Reads the log until a line ends with "listen...", so the Streamer connects only once
            // the listener is up.
            while (!log.readLine().endsWith("listen...")) {
            }
            streamer.startAudioCapture();
            streamer.startVideoCapture();
            int id = connectSrt(port);
            assertTrue(await("RECORD SUCCESS", 10000));
            long sent = streamer.getBytesSent(id);
            await("", 1000);
            assertTrue(streamer.getBytesSent(id) > sent);
            assertTrue(events.indexOf("CONNECTED SUCCESS") < events.indexOf("RECORD SUCCESS"));
        } finally {
            // destroy then waitFor, so the .ts file is complete before ffprobe reads it.
            listener.destroy();
            listener.waitFor();
        }
        // Prints one codec name per line; csv=p=0 drops the section prefix.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "program_stream=codec_name",
                "-of", "csv=p=0", ts.getPath()).start();
        // The \A delimiter reads all output as one token, and collapsing whitespace turns the two
        // lines into "h264 aac".
        assertEquals("h264 aac", new Scanner(probe.getInputStream()).useDelimiter("\\A").next().trim().replaceAll("\\s+", " "));
    }

    @Test
    public void missingSrtListenerGivesConnFail() throws Exception {
        // No process is bound to this UDP port, so there is no listener to reach.
        connectSrt(freeUdpPort());
        assertTrue(await("DISCONNECTED CONN_FAIL", 10000));
    }

    @Test
    public void blockSwapperKeepsTheBytesBehindTheSwappedBlocks() {
        byte[] in = new byte[52];
        // Each byte holds its own index, so any output byte tells which input position it came
        // from.
        for (int i = 0; i < in.length; i++) {
            in[i] = (byte) i;
        }
        byte[] out = new BlockSwapper().swapBlocks(in, 2, 16);
        // Bytes 31, 48 and 51 stay put while 32 and 40 trade places.
        assertEquals(31, out[31]);
        assertEquals(40, out[32]);
        assertEquals(32, out[40]);
        assertEquals(48, out[48]);
        assertEquals(51, out[51]);
    }

    @Test
    public void sendOnAClosedConnectionSendsNothing() throws Exception {
        // Built directly with a default config and never connected.
        RtmpConnection connection = new RtmpConnection(streamer, 1, new ConnectionConfig(), new URI("rtmp://127.0.0.1/live/test"));
        connection.close();
        connection.sendString("late");
        // Closed before sending, so sendString must not count any bytes.
        assertEquals(0, connection.getBytesSent());
    }

    @Override
    public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        events.add("video " + state);
    }

    @Override
    public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        events.add("audio " + state);
    }

    @Override
    public void onConnectionStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status) {
        // The id is dropped; entries read as state then status, such as "CONNECTED SUCCESS".
        events.add(state + " " + status);
    }

    @Override
    public void onRecordStateChanged(Streamer.RECORD_STATE state) {
        events.add("record " + state);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }
}
