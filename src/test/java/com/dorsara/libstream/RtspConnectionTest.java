/*
 * Drives a Streamer end to end over RTSP against three kinds of peer: an ffmpeg process listening
 * for an RTSP publish, an in-process socket peer that demands Digest credentials, and a port with
 * nothing on it. Each test opens a connection through connect, then polls with await, which feeds
 * blank preview frames to the shadowed camera and idles the main looper so the listener callbacks
 * reach events. The listener methods at the end turn each callback into a string such as "RECORD
 * SUCCESS", and the assertions compare these strings and the Digest peer's own request log.
 * tearDown releases the Streamer and closes the peer's server socket, which ends the peer's accept
 * loop.
 */
package com.dorsara.libstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** A Streamer publishing to rtsp:// URLs: Debian's ffmpeg listening for RTSP, a Digest-asking peer, no server. */
@RunWith(RobolectricTestRunner.class)
public class RtspConnectionTest implements Streamer.Listener {
    /**
     * Bytes in one 320x240 frame with 4:2:0 chroma: a full luma plane plus two quarter-size
     * planes, 76800 * 3 / 2 = 115200.
     */
    private static final int FRAME = 320 * 240 * 3 / 2;
    /**
     * One string per listener callback, in arrival order; the ffmpeg test reads entries 2 to 4 of
     * it by position.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Returned from getHandler; it is tied to the main looper, so anything posted to it runs when
     * await idles that looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built at 320x240 so the frames await hands in match FRAME; the test itself is the listener.
     */
    private Streamer streamer = new Streamer(new AudioConfig(), "0", new Streamer.Size(320, 240), 500000, 15, 2, this, null);

    /**
     * Filled by the Digest peer's thread: "connect" for each accepted socket, then each request's
     * method with the status it answered.
     */
    private final List<String> peerLog = new CopyOnWriteArrayList<>();
    private ServerSocket peer;

    @After
    public void tearDown() throws IOException {
        // Releasing the Streamer comes first; closing peer then makes the blocked accept throw,
        // which ends the peer thread through its catch.
        streamer.release();
        // Null when the test started no Digest peer.
        if (peer != null) {
            peer.close();
        }
    }

    /**
     * Returns the id the Streamer gives the connection; tests pass null user and password when the
     * URL carries the credentials or none are needed.
     */
    private int connect(String url, String user, String password) {
        ConnectionConfig config = new ConnectionConfig();
        config.uri = url;
        config.username = user;
        config.password = password;
        return streamer.createConnection(config);
    }

    // Hands in camera frames and runs the main looper until the condition holds or the time has passed.
    private boolean await(Callable<Boolean> condition, long millis) throws Exception {
        // The condition is checked before each round, so one that already holds returns at once
        // without feeding frames; after the deadline it is checked once more, so a late success
        // still counts.
        for (long end = System.currentTimeMillis() + millis; !condition.call() && System.currentTimeMillis() < end; ) {
            // camera is null until video capture starts, so tests that only connect get no frames.
            if (streamer.camera != null) {
                shadowOf(streamer.camera).invokePreviewCallback(new byte[FRAME]);
            }
            // 66 ms between frames is about 15 frames per second.
            Thread.sleep(66);
            // Running the queued main-looper tasks is what lets posted listener callbacks reach
            // events.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.call();
    }

    /**
     * Output is read to the end before waitFor, so a full pipe cannot stall the child; a nonzero
     * exit fails the test with that output as the message.
     */
    private static String run(File dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    @Test
    public void publishesToFfmpegRtspListener() throws Exception {
        // Holds the encoded inputs, ffmpeg's log and out.mkv.
        File dir = Files.createTempDirectory("rtsp").toFile();
        // The device's encoders: a real H.264 picture (with its parameter sets) and a real AAC frame, made by ffmpeg.
        run(dir, "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1", "-pix_fmt", "yuv420p", "-c:v", "libx264", "v.h264");
        run(dir, "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine", "-t", "0.1", "-ac", "1", "-c:a", "aac", "-f", "adts", "a.aac");
        byte[] h264 = Files.readAllBytes(new File(dir, "v.h264").toPath());
        byte[] adts = Files.readAllBytes(new File(dir, "a.aac").toPath());
        // The ADTS frame length is 13 bits: the low 2 bits of byte 3, all of byte 4 and the top 3
        // bits of byte 5; skipping the 7-byte header up to that length leaves the first frame's
        // raw AAC. Example: bytes 0x01, 0x02, 0x20 give 1<<11 | 2<<3 | 1 = 2065.
        byte[] aac = Arrays.copyOfRange(adts, 7, (adts[3] & 3) << 11 | (adts[4] & 0xFF) << 3 | (adts[5] & 0xFF) >> 5);
        // Every input buffer is answered with the same encoded picture, so each video frame the
        // Streamer sends is the same H.264 data.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(h264)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(aac)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Blocks for the time size bytes take at 88200 bytes per second, so 4096 bytes
                // park about 46 ms and audio arrives at real-time pace.
                LockSupport.parkNanos(size * 1000000000L / (44100 * 2));
                return size;
            }
        });
        // A port free at this moment, found by the NginxRtmp helper.
        int port = NginxRtmp.freePort();
        // The listener leaves the first video packet without a time (with ffmpeg's own publisher too): setts gives it its dts.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-rtsp_flags", "listen", "-i", "rtsp://127.0.0.1:" + port
                + "/live/stream", "-c", "copy", "-bsf:v", "setts=pts=if(eq(PTS\\,NOPTS)\\,DTS\\,PTS)", "out.mkv").directory(dir)
                .redirectErrorStream(true).redirectOutput(new File(dir, "ffmpeg.log")).start();
        try {
            streamer.startAudioCapture();
            streamer.startVideoCapture();
            // /proc/net/tcp lists local addresses as hex IP:port and LISTEN as state 0A, so a
            // four-digit hex port followed by a zero remote address finds ffmpeg's listening
            // socket. Example: port 8554 gives ":216A 00000000:0000 0A".
            String listen = String.format(":%04X 00000000:0000 0A", port);
            // Waits both for streamer.sps to be set and for ffmpeg to listen, so the connection
            // neither races the listener nor starts before video has parameter sets.
            assertTrue(await(() -> streamer.sps != null && new String(Files.readAllBytes(Paths.get("/proc/net/tcp"))).contains(listen), 10000));
            int id = connect("rtsp://127.0.0.1:" + port + "/live/stream", null, null);
            assertTrue(await(() -> events.contains("RECORD SUCCESS"), 10000));
            // A condition that never holds makes this two more seconds of frames, only to let data
            // flow.
            await(() -> false, 2000);
            // Two seconds at about 15 frames per second give some 30 pictures, so more than 15
            // copies of the picture shows steady sending.
            assertTrue(streamer.getBytesSent(id) > 15 * h264.length);
            assertEquals(0, streamer.getVideoPacketsLost(id));
            // The first two entries are skipped; the connection's three states must be the next
            // three, in this order.
            assertEquals("[INITIALIZED SUCCESS, CONNECTED SUCCESS, RECORD SUCCESS]", events.subList(2, 5).toString());
            // Releasing ends the session, which lets ffmpeg finish out.mkv and exit within the 10
            // s.
            streamer.release();
            assertTrue(ffmpeg.waitFor(10, TimeUnit.SECONDS));
            String streams = run(dir, "ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,sample_rate:format=duration", "-of", "csv=p=0", "out.mkv");
            // Expects one H.264 stream 320 wide, one AAC stream at 44100 Hz and a duration of at
            // least one second.
            assertTrue(streams, streams.matches("(?s)h264,320\\s+aac,44100\\s+[1-9]\\.\\d+\\s*"));
        } finally {
            // Runs even when an assertion fails, so no listener outlives the test.
            ffmpeg.destroy();
        }
    }

    @Test
    public void digestChallengeIsAnsweredWithTheConnectionsCredentials() throws Exception {
        // Credentials come from the config; the empty user info keeps them out of the URL.
        connect(digestPeer(""), "rep", "secret");
        assertTrue(await(() -> events.contains("RECORD SUCCESS"), 10000));
        // The first ANNOUNCE carries no credentials and draws the challenge; the retry carries the
        // Digest answer, and the two SETUPs and RECORD then pass.
        assertEquals("[connect, OPTIONS 200, ANNOUNCE 401, ANNOUNCE 200, SETUP 200, SETUP 200, RECORD 200]", peerLog.toString());
    }

    @Test
    public void wrongPasswordInTheUrlGivesAuthFailWithoutRetry() throws Exception {
        // The credentials ride in the URL's user info, with the config's left null.
        connect(digestPeer("rep:wrong@"), null, null);
        assertTrue(await(() -> events.contains("DISCONNECTED AUTH_FAIL"), 10000));
        // A further second gives any retry time to reach peerLog.
        await(() -> false, 1000);
        // Exactly two ANNOUNCEs: one without credentials and one with the wrong answer, and no
        // third.
        assertEquals("[connect, OPTIONS 200, ANNOUNCE 401, ANNOUNCE 401]", peerLog.toString());
    }

    @Test
    public void serverDownGivesConnFail() throws Exception {
        // A port that was free a moment ago has no listener, so the connect is refused.
        connect("rtsp://127.0.0.1:" + NginxRtmp.freePort() + "/live/stream", null, null);
        assertTrue(await(() -> events.contains("DISCONNECTED CONN_FAIL"), 10000));
    }

    /**
     * BigInteger with signum 1 keeps a digest whose first bit is set positive, and %032x puts back
     * the leading zeros it drops.
     */
    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    /**
     * An RTSP peer that takes a publish only with Digest credentials rep/secret (Debian's ffmpeg
     * listener asks for none), checking the answer with its own MD5. Gives its URL.
     */
    private String digestPeer(String userInfo) throws Exception {
        // Port 0 takes any free port, backlog 1, loopback only; kept in the field so tearDown can
        // close it.
        peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                // Serves one connection at a time until accept throws once the socket is closed.
                while (true) {
                    Socket socket = peer.accept();
                    peerLog.add("connect");
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Each pass handles one request: the request line, headers up to the blank
                    // line, then any body.
                    for (String line; (line = in.readLine()) != null; ) {
                        String[] request = line.split(" ");
                        Map<String, String> headers = new HashMap<>();
                        for (String h; !(h = in.readLine()).isEmpty(); ) {
                            // Header names are kept as sent, so the lookups below are
                            // case-sensitive.
                            headers.put(h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim());
                        }
                        // Skips the body, such as ANNOUNCE's session description, so the next
                        // readLine starts at the next request.
                        in.skip(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
                        // OPTIONS passes without credentials; any other request needs response =
                        // MD5(HA1:nonce:HA2), with HA1 = MD5(user:realm:password) and HA2 =
                        // MD5(method:uri) from the request line, so any other answer, or none,
                        // gets 401.
                        boolean ok = request[0].equals("OPTIONS") || headers.getOrDefault("Authorization", "").contains("response=\""
                                + md5(md5("rep:ahora:secret") + ":n0nce:" + md5(request[0] + ":" + request[1])) + "\"");
                        peerLog.add(request[0] + (ok ? " 200" : " 401"));
                        // A 200 carries a Session header, a 401 carries the challenge with this
                        // realm and nonce; CSeq is echoed so the client can match the reply.
                        socket.getOutputStream().write(("RTSP/1.0 " + (ok ? "200 OK\r\nSession: 12345678;timeout=60" : "401 Unauthorized\r\n"
                                + "WWW-Authenticate: Digest realm=\"ahora\", nonce=\"n0nce\"") + "\r\nCSeq: " + headers.get("CSeq") + "\r\n\r\n").getBytes());
                    }
                }
            } catch (Exception e) {
                // Closed.
            }
        }).start();
        return "rtsp://" + userInfo + "127.0.0.1:" + peer.getLocalPort() + "/live/stream";
    }

    @Override public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) { events.add("video " + state); }
    @Override public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) { events.add("audio " + state); }
    /**
     * The id is dropped; entries read as state then status, such as "DISCONNECTED AUTH_FAIL".
     */
    @Override public void onConnectionStateChanged(int id, Streamer.CONNECTION_STATE state, Streamer.STATUS status) { events.add(state + " " + status); }
    /**
     * Record events are ignored here, so they cannot shift the positions the ffmpeg test reads.
     */
    @Override public void onRecordStateChanged(Streamer.RECORD_STATE state) { }
    @Override public Handler getHandler() { return handler; }
}
