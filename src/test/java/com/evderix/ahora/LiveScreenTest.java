/*
 * Drives the live broadcast screen end to end under Robolectric. setUp fakes a camera, H.264 and
 * AAC encoders and a microphone. login starts a local media API server, plus an nginx RTMP server
 * when needed, and stores the token it returns. open builds the screen and hands it a preview
 * surface. await acts as the clock: it feeds camera frames and idles the main looper until a
 * condition holds. field reads private state of the screen and its streamer by reflection.
 * tearDown destroys the activity, then closes nginx, then stops the API server.
 */
package com.evderix.ahora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsara.libstream.NginxRtmp;
import com.dorsara.libstream.Streamer;
import com.evderix.ahora.activities.HomeActivity;
import com.evderix.ahora.larix.AspectFrameLayout;
import com.evderix.ahora.larix.Connection;
import com.evderix.ahora.larix.MainActivity;
import com.evderix.ahora.larix.MainActivityBase;
import com.evderix.ahora.larix.MainActivityGLES;
import com.evderix.ahora.larix.StorageUtils;
import com.evderix.ahora.utils.UserPreference;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import mediaapi.MediaApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The live screen: En vivo from the menu, a broadcast to nginx-rtmp through the API stand-in, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreenTest {
    /**
     * Size of one 320x240 preview frame at 12 bits per pixel: 320 * 240 * 3 / 2 = 115200 bytes. It
     * sizes both the frames fed to the camera callback and the video encoder's buffers.
     */
    private static final int FRAME = 320 * 240 * 3 / 2;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts of audio encoder input buffers, split by whether every byte was zero. The mute test
     * reads them to tell silence from sound.
     */
    private final AtomicInteger loud = new AtomicInteger(), silent = new AtomicInteger();
    private MediaApiServer api;
    private NginxRtmp nginx;
    /**
     * Stays null until open runs, so tearDown only winds down an activity that was built.
     */
    private ActivityController<? extends MainActivity> controller;
    private MainActivity live;

    @Before
    public void setUp() {
        // Both permissions are granted up front, so the screen can open the camera and the
        // microphone without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // One camera with default info, at index 0.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The device's encoders: H.264 frames as parameter sets and an IDR picture; AAC input counted as silent or not.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME + 32, (in, out) ->
                out.put(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80, 0, 0, 0, 1, 0x65}).put(in)));
        // Reads each byte by absolute index, so the buffer's position is unchanged when
        // out.put(in) copies it whole. An empty buffer leaves zero true and counts as silent.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            boolean zero = true;
            for (int i = in.position(); i < in.limit(); i++) {
                zero &= in.get(i) == 0;
            }
            (zero ? silent : loud).incrementAndGet();
            out.put(in);
        }));
        // A microphone that hears something, at a real one's pace.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // A constant non-zero byte, so any buffer the encoder sees while unmuted counts as
                // loud.
                java.util.Arrays.fill(data, offset, offset + size, (byte) 7);
                // Paces reads at 44100 frames a second of 4 bytes each. For example, 4096 bytes
                // gives 4096000 / 176400 = 23 ms after integer division.
                sleep(size * 1000L / (44100 * 4));
                return size;
            }
        });
        // The local recording needs mounted external storage to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The video screen's choice: the second of the camera's sizes (640x480, 320x240).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("video_size", "1").commit();
    }

    /**
     * Runs after every test and always calls api.stop(), which relies on each test having called
     * login.
     */
    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Walks the activity down its lifecycle so capture and any connection stop before the
            // servers they use are closed.
            controller.pause().stop().destroy();
        }
        if (nginx != null) {
            nginx.close();
        }
        api.stop();
    }

    // The API stand-in handing out rtmpBase/<key>, and the reporter signed in to it.
    private void login(String rtmpBase, boolean mayGoLive) throws Exception {
        // The RTMP base is set as a system property before the server starts. The API base is set
        // only once the server's URL, with its chosen port, is known.
        System.setProperty("ahora.rtmp.url", rtmpBase);
        // Port 0 lets the system pick a free port. The last field of the user entry is 1 or 0,
        // following mayGoLive.
        api = MediaApiServer.start(0, Files.createTempDirectory("api").toFile(), "rep@x.com:pw:Reportero:" + (mayGoLive ? 1 : 0));
        System.setProperty("ahora.api.base", api.url);
        // setDoOutput turns the request into a POST carrying the form fields written below.
        HttpURLConnection c = (HttpURLConnection) new URL(api.url + "/api/api2/api-movil/login-user").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("rudo_email=rep@x.com&rudo_password=pw".getBytes());
        // Pulls the token out of the JSON reply; it must consist of word characters only, or find
        // fails the test.
        Matcher m = Pattern.compile("\"user_token\":\"(\\w+)\"").matcher(new String(c.getInputStream().readAllBytes()));
        assertTrue(m.find());
        // A stored token and name are what make the app treat the reporter as signed in.
        UserPreference.setTokenRudo(app, m.group(1));
        UserPreference.setName(app, "Reportero");
    }

    /**
     * Starts nginx with the given extra application directives, then signs in with a base pointing
     * at its /live application on its port.
     */
    private void login(String appDirectives) throws Exception {
        nginx = new NginxRtmp(appDirectives);
        login("rtmp://127.0.0.1:" + nginx.port + "/live", true);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it; the caller simply continues.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * getDeclaredField does not search superclasses, so c must be the class that declares the
     * field, for example MainActivityBase rather than the activity's own class.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private Camera camera() throws Exception {
        Object streamer = field(live, MainActivityBase.class, "mStreamer");
        // Returns null while the screen has no streamer yet.
        return streamer == null ? null : (Camera) field(streamer, Streamer.class, "camera");
    }

    // Runs the screen for a while as a device would: camera frames at about 15 a second, the main looper idled.
    private boolean await(Callable<Boolean> condition, long millis) throws Exception {
        // The condition is checked before each pass, and the loop stops at the deadline. Each pass
        // feeds one frame, waits 66 ms (1000 / 66 ≈ 15 frames a second) and runs the main looper's
        // pending tasks.
        for (long end = System.currentTimeMillis() + millis; !condition.call() && System.currentTimeMillis() < end; ) {
            Camera camera = camera();
            if (camera != null) {
                // A fresh all-zero frame each pass; only its size matters to the encoder.
                shadowOf(camera).invokePreviewCallback(new byte[FRAME]);
            }
            sleep(66);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that turns true during the last pass
        // still counts.
        return condition.call();
    }

    private <T extends View> T view(int id) {
        return live.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Idling runs whatever the click posted to the main thread before the caller asserts on
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int resId(android.graphics.drawable.Drawable d) {
        // Gives the resource id the drawable was created from, which is how the tests tell the
        // start and stop button images apart.
        return shadowOf(d).getCreatedFromResId();
    }

    // Starts the live screen and hands it its preview surface; capture starts on it.
    private void open(Intent intent) throws Exception {
        // Takes the class from the intent, so the subclass the menu chose is the one built. setup
        // drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class), intent).setup();
        live = controller.get();
        // Robolectric never creates a real surface, so each registered callback is told of one by
        // hand, followed by a 480x800 size change.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view(R.id.surface_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
        // Capture counts as ready only when both the audio and the video state are STARTED, within
        // 3 seconds.
        assertTrue(await(() -> field(live, MainActivityBase.class, "mAudioCaptureState") == Streamer.CAPTURE_STATE.STARTED
                && field(live, MainActivityBase.class, "mVideoCaptureState") == Streamer.CAPTURE_STATE.STARTED, 3000));
    }

    private void open() throws Exception {
        open(new Intent(app, MainActivity.class));
    }

    private String status() {
        return ((TextView) view(R.id.connection_status)).getText().toString();
    }

    // The capture button: the API hands out the URL, the app publishes; true once the stream's rows show bytes.
    private boolean broadcast() throws Exception {
        click(R.id.btn_capture);
        // Waits up to 20 seconds for the byte count, for example "345 KB", to appear in the status
        // row.
        return await(() -> status().contains("B"), 20000);
    }

    @Test
    public void enVivoFromTheMenuMigratesOldSettingsAndOpensThePreviewWithCapture() throws Exception {
        // Nothing needs to listen on port 1935 here: this test only opens the preview and never
        // broadcasts.
        login("rtmp://127.0.0.1:1935/live", true);
        // Settings in an older format: a single connection whose URL carries user and password,
        // and a bitrate in bits per second.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("conn0_uri", "rtmp://user:pw@10.0.0.5/live/old")
                .putString("conn0_mode", "0").putString("bitrate", "3000000").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView menu = (ListView) home.findViewById(R.id.left_drawer);
        // Clicks the drawer item at position 4, passing its view, position and id.
        menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);

        List<Connection> connections = Connection.listAll(Connection.class);
        assertEquals(1, connections.size());
        // Migration turns the one old setting into one active connection, named after the host,
        // with the user info removed from its URL.
        assertEquals("10.0.0.5", connections.get(0).name);
        assertEquals("rtmp://10.0.0.5/live/old", connections.get(0).url);
        assertTrue(connections.get(0).active);
        // The bitrate preference is rewritten in thousands: 3000000 becomes "3000".
        assertEquals("3000", PreferenceManager.getDefaultSharedPreferences(app).getString("bitrate", null));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivityGLES.class.getName(), intent.getComponent().getClassName());

        open(intent);
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(((SurfaceView) view(R.id.surface_view)).getHolder(), shadowOf(camera).getPreviewDisplay());
        // The preview width follows video_size "1": the second camera size, 320x240.
        assertEquals(320, camera.getParameters().getPreviewSize().width);
        // The streamer gets the bitrate back in bits per second: 3000 * 1000 = 3000000.
        assertEquals(3000000, field(field(live, MainActivityBase.class, "mStreamer"), Streamer.class, "videoBitRate"));
        AspectFrameLayout preview = view(R.id.preview_afl);
        // The preview frame keeps the camera's aspect: 320 / 240 = 1.33, within 0.01.
        assertEquals(4 / 3.0, preview.getWidth() / (double) preview.getHeight(), 0.01);
    }

    @Test
    public void broadcastPublishesShowsItsStatisticsAndStops() throws Exception {
        // An empty string adds no directives, so nginx accepts any publish.
        login("");
        open();
        assertTrue(broadcast());
        // The stream key the app stored must be one the API server counts as live.
        String key = UserPreference.getKeyLive(app);
        assertTrue(api.liveKeys().contains(key));
        assertEquals(R.drawable.btn_stop, resId(view(R.id.btn_capture).getBackground()));
        // While live, settings are disabled and the orientation is locked to portrait.
        assertFalse(view(R.id.btn_settings).isEnabled());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.getRequestedOrientation());
        assertEquals("Reportero", ((TextView) view(R.id.connection_name)).getText().toString());
        // Bytes recorded so far, so the wait below can check that more arrive.
        long recorded = nginx.recorded(key);
        String before = status();
        TextView time = view(R.id.broadcast_time);
        // The first tick may land within the broadcast's first second: the clock is read once it has moved.
        assertTrue(await(() -> !status().equals(before) && nginx.recorded(key) > recorded
                && !time.getText().toString().equals("00:00:00"), 10000));
        // For example "1.2 Mbps, 345 KB".
        assertTrue(status(), status().matches("[\\d.]+ [KM]?bps, [\\d.]+ [KM]?B"));
        assertTrue(((TextView) view(R.id.fps)).getText().toString().matches("[1-9]\\d* FPS"));
        // Under ten minutes of broadcast, so the hour and the tens of minutes read 0.
        assertTrue(time.getText().toString(), time.getText().toString().matches("00:0\\d:\\d\\d"));

        // Going back is refused while live, and the screen says why.
        live.onBackPressed();
        assertEquals("Debes detener la transmisión", ShadowToast.getTextOfLatestToast());

        click(R.id.btn_capture);
        // Stopping ends the stream on both sides: the API server drops the key and nginx logs the
        // stream's deletion.
        assertTrue(await(() -> api.liveKeys().isEmpty(), 10000));
        assertTrue(await(() -> nginx.log().contains("deleteStream"), 10000));
        assertEquals(View.GONE, view(R.id.connection_name).getVisibility());
        assertEquals("", status());
        assertTrue(view(R.id.btn_settings).isEnabled());
        assertEquals(R.drawable.btn_start, resId(view(R.id.btn_capture).getBackground()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, live.getRequestedOrientation());
        // The local copy of the broadcast, in the recording folder.
        File[] files = StorageUtils.getDirectory(app).listFiles((dir, name) -> name.startsWith("RUDO_VID"));
        // Exactly one local copy, and it is not empty.
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);
    }

    @Test
    public void muteSendsSilenceAndFlashTogglesTheTorch() throws Exception {
        login("rtmp://127.0.0.1:1935/live", true);
        // The exposure value is stored as a string and read back as the int 2. Vertical video
        // turns the camera's display by 90 degrees.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("exposure_compensation", "2").putBoolean("vertical_video", true).commit();
        open();
        assertEquals(2, camera().getParameters().getExposureCompensation());
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        click(R.id.btn_mute);
        assertEquals(R.drawable.button_mute_on, resId(((ImageButton) view(R.id.btn_mute)).getDrawable()));
        // Lets buffers read before the mute pass through, then clears loud, so only buffers
        // encoded after the mute are counted.
        sleep(200);
        loud.set(0);
        assertTrue(await(() -> silent.get() > 3, 10000));
        // With mute on, no non-zero buffer reached the encoder while more than three silent ones
        // did.
        assertEquals(0, loud.get());
        click(R.id.btn_mute);
        assertEquals(R.drawable.button_mute_off, resId(((ImageButton) view(R.id.btn_mute)).getDrawable()));
        assertTrue(await(() -> loud.get() > 3, 10000));

        click(R.id.btn_flash);
        // Each flash tap toggles between torch and off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        click(R.id.btn_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void apiRefusalShowsNoPermission() throws Exception {
        // The reporter is created without permission to go live, so the API refuses the capture
        // tap.
        login("rtmp://127.0.0.1:1935/live", false);
        open();
        click(R.id.btn_capture);
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog, 10000));
        assertEquals("Ud no tiene permiso para transmtir",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().cancel();
        // Cancelling the dialog leaves the screen idle: the first back press only asks for a
        // second one, and the orientation was never locked.
        live.onBackPressed();
        assertEquals("Presiona atrás otra vez para salir", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, live.getRequestedOrientation());
    }

    @Test
    public void serverDownRetriesEveryRetryTimeoutUntilItIsUp() throws Exception {
        // Returns the port from the failed URL, where a forwarder can later listen.
        int port = captureWithServerDown();
        int toasts = ShadowToast.shownToastCount();
        // 2900 ms of looper time passes with no new toast, and 100 ms more reaches 3000 ms and
        // brings the retry. Its failure shows the next toast, which pins the retry delay at 3
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(await(() -> ShadowToast.shownToastCount() > toasts, 1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(await(() -> ShadowToast.shownToastCount() > toasts, 10000));

        // The server comes up on that port (nginx behind it): the next retry publishes.
        try (ServerSocket server = forward(port)) {
            // Moves the looper past the next retry's time, and that retry reaches nginx through
            // the forwarder.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            assertTrue(await(() -> status().contains("B") && nginx.recorded(UserPreference.getKeyLive(app)) > 0, 10000));
        }
    }

    @Test
    public void srtListenerDownRetriesUntilItIsUp() throws Exception {
        // A free port with nothing on it yet, so the first SRT attempt fails.
        int port = NginxRtmp.freePort();
        login("srt://127.0.0.1:" + port, true);
        open();
        click(R.id.btn_capture);
        assertTrue(await(() -> "Reportero: conexión perdida".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // The listener comes up: the retry after RETRY_TIMEOUT makes the SRT connection again.
        File ts = File.createTempFile("srt", ".ts");
        // The listener writes what it receives to standard output, redirected into the temporary
        // file. Its log goes to standard error, which is read below.
        Process listener = new ProcessBuilder("srt-live-transmit", "-v", "srt://127.0.0.1:" + port + "?mode=listener", "file://con")
                .redirectOutput(ts).start();
        try {
            java.io.BufferedReader log = new java.io.BufferedReader(new java.io.InputStreamReader(listener.getErrorStream()));
            // Blocks until the listener logs that it is listening, so the retry cannot come before
            // it.
            while (!log.readLine().endsWith("listen...")) {
            }
            // 3000 ms of looper time brings the next retry, which connects. The file filling shows
            // that data reached the listener.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            assertTrue(await(() -> status().contains("B") && ts.length() > 0, 10000));
        } finally {
            listener.destroy();
        }
    }

    // nginx runs, but the API's URL names a port where nothing listens yet: the capture tap loses its connection.
    private int captureWithServerDown() throws Exception {
        // nginx is started so the forwarder has somewhere to send, but the URL names a different
        // free port.
        nginx = new NginxRtmp("");
        int port = NginxRtmp.freePort();
        login("rtmp://127.0.0.1:" + port + "/live", true);
        open();
        click(R.id.btn_capture);
        assertTrue(await(() -> "Reportero: conexión perdida".equals(ShadowToast.getTextOfLatestToast()), 10000));
        return port;
    }

    // Listens on port and passes the first connection on to nginx.
    private ServerSocket forward(int port) throws IOException {
        // Listens on loopback only, with a backlog of 5.
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Accepts only one connection and pipes it both ways to nginx. Closing the server
            // socket makes a pending accept throw, which ends the thread.
            try (Socket a = server.accept(); Socket b = new Socket("127.0.0.1", nginx.port)) {
                new Thread(() -> pipe(a, b)).start();
                pipe(b, a);
            } catch (IOException e) {
                // the test is over
            }
        }).start();
        return server;
    }

    @Test
    public void stopAndStartWithinTheRetryDelayKeepsOneConnection() throws Exception {
        int port = captureWithServerDown();
        // Stopped, and started again with the server up, before the retry's time.
        click(R.id.btn_capture);
        try (ServerSocket server = forward(port)) {
            assertTrue(broadcast());
            // Moves the looper past the pending retry's time: one connection and no pending retry
            // show it did not open a second connection.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            assertEquals(1, ((Map<?, ?>) field(live, MainActivityBase.class, "mConnectionId")).size());
            assertEquals(0, ((AtomicInteger) field(live, MainActivityBase.class, "mRetryPending")).get());
        }
    }

    @Test
    public void aStartThatCannotConnectLeavesTheBroadcastOff() throws Exception {
        // The API hands out an RTMPS URL, which the app does not publish to.
        login("rtmps://127.0.0.1:1935/live", true);
        open();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the tap is rejected before any request, as the toast shows.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.btn_capture);
        assertEquals("Sin conexión a Internet", ShadowToast.getTextOfLatestToast());
        live.onBackPressed();
        // The back press asks for a second press, so the screen does not count a broadcast as
        // running.
        assertEquals("Presiona atrás otra vez para salir", ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        click(R.id.btn_capture);
        assertTrue(await(() -> "No se pudo conectar a Reportero, inténtalo más tarde".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After the failed connection, every part of the screen is left as if the broadcast never
        // started.
        assertFalse(resId(view(R.id.btn_capture).getBackground()) == R.drawable.btn_stop);
        assertTrue(view(R.id.btn_settings).isEnabled());
        assertEquals("", ((TextView) view(R.id.broadcast_time)).getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, live.getRequestedOrientation());
    }

    private static void pipe(Socket from, Socket to) {
        try {
            // Copies until the sender closes, then half-closes the other socket. The peer sees the
            // end of the stream while the opposite direction keeps flowing.
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side has closed
        }
    }

    @Test
    public void refusedPublishShowsTheAuthenticationMessageWithoutRetry() throws Exception {
        // The server's publish check (nginx's on_publish) refuses the stream.
        HttpServer check = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        check.createContext("/", x -> {
            // A length of -1 sends no body, so the 403 alone is the refusal.
            x.sendResponseHeaders(403, -1);
            x.close();
        });
        check.start();
        login("on_publish http://127.0.0.1:" + check.getAddress().getPort() + "/publish;");
        open();
        click(R.id.btn_capture);
        assertTrue(await(() -> "Reportero: error de autenticación".equals(ShadowToast.getTextOfLatestToast()), 10000));
        check.stop(0);
        int toasts = ShadowToast.shownToastCount();
        // 7000 ms of looper time covers more than two 3-second retry periods. No new toast in the
        // 2 seconds after shows that no retry ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertFalse(await(() -> ShadowToast.shownToastCount() > toasts, 2000));
        assertEquals(R.drawable.btn_start, resId(view(R.id.btn_capture).getBackground()));
    }
}
