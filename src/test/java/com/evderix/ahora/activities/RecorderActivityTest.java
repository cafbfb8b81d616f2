/*
 * End-to-end Robolectric tests of RecorderActivity against a real local nginx RTMP server that
 * records each broadcast into a temporary folder. Device stands in for the phone's encoder,
 * microphone and cameras. The app streams on background threads, so tests synchronise by waiting
 * for its log lines with await, and they run each service the app starts by calling
 * Device.runService at the step where the system would. open brings the activity and its preview
 * up, while record goes on to title and start a broadcast and feed it frames; recorded files are
 * checked with ffprobe through Device.probe. RtmpStreamer and CameraManager are shared singletons,
 * so tearDown stops, resets and releases them after each test.
 */
package com.evderix.ahora.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorsara.libstream.NginxRtmp;
import com.evderix.ahora.R;

import eu.ixvetix.streamer.Device;
import eu.ixvetix.streamer.MCSTester;
import eu.ixvetix.streamer.RtmpStreamer;
import eu.ixvetix.streamer.manager.CameraManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {
    /**
     * Folder that nginx records into; each test gets a new one.
     */
    private File rec;
    private NginxRtmp nginx;
    private ActivityController<RecorderActivity> controller;
    private RecorderActivity activity;

    @Before
    public void setUp() throws Exception {
        // Registers the encoder, the microphone and two cameras, back and front.
        Device.setUp(true);
        rec = Files.createTempDirectory("rec").toFile();
        // the app's stream url names the application test/ok
        nginx = new NginxRtmp("} application test/ok { live on; record all; record_path " + rec + ";");
        // The app reads its RTMP host from this property, pointed here at the port nginx listens
        // on.
        System.setProperty("ahora.rtmp.host", "127.0.0.1:" + nginx.port);
    }

    @After
    public void tearDown() throws Exception {
        // The stream is stopped and reset and the camera released so the next test starts from
        // fresh singletons; the property is cleared and the server closed last.
        RtmpStreamer.getInstance().stop();
        RtmpStreamer.getInstance().reset();
        CameraManager.getInstance().releaseCamera();
        System.clearProperty("ahora.rtmp.host");
        nginx.close();
    }

    /**
     * Counts log lines starting with text over the whole test's log, which ShadowLog keeps
     * accumulating, so counts are cumulative rather than per step.
     */
    private static int logs(String text) {
        return (int) ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith(text)).count();
    }

    // Runs the main looper until the app has logged text count times.
    private static void await(String text, int count) throws InterruptedException {
        // At most 600 rounds of 50 ms, about 30 s, each idling the main looper so posted callbacks
        // run while background threads work.
        for (int i = 0; i < 600 && logs(text) < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One final idle, then an exact match, so more lines than expected fail just as too few
        // do.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text, count, logs(text));
    }

    private void open() throws InterruptedException {
        // The target is one more than the current count, so a second open in the same test waits
        // for its own ready line rather than finding the first one.
        int ready = logs("streamer is ready") + 1;
        controller = Robolectric.buildActivity(RecorderActivity.class).setup();
        activity = controller.get();
        await("streamer is ready", ready);
        // the preview's surface comes up
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted to the main thread before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unchecked cast to whatever type the caller expects; returns null when no fragment carries
     * the tag.
     */
    private <T> T dialog(String tag) {
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    // Hands in camera frames of the size the camera was set to.
    private void frames() throws InterruptedException {
        // Frames follow the preview size the app set, so the same helper feeds both 320x240 and
        // 640x480 broadcasts.
        Camera camera = CameraManager.getInstance().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 15; i++) {
            // Each buffer is one 4:2:0 frame of width × height × 3/2 bytes, 115200 for 320x240; 15
            // frames 40 ms apart span about 0.6 s.
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            Thread.sleep(40);
        }
    }

    private void record() throws InterruptedException {
        open();
        click(R.id.recordButton);
        View view = ((android.app.DialogFragment) dialog("dialogo")).getView();
        // Accepting with an empty title only shows a toast and leaves the dialog open, so the same
        // view is used again for the real title.
        view.findViewById(R.id.button_accept).performClick();
        assertEquals("Ingrese un nombre", ShadowToast.getTextOfLatestToast());
        ((EditText) view.findViewById(R.id.box_input)).setText("Prueba");
        view.findViewById(R.id.button_accept).performClick();
        // The second ready line marks the streamer set up for the broadcast. runService then runs
        // the service intent the app queued, after which the app logs streaming.
        await("streamer is ready", 2);
        Device.runService();
        await("streamer is streaming", 1);
        frames();
    }

    @Test
    public void firstOpenRunsTheEncoderTestAndALaterOpenLoadsIt() throws Exception {
        // The encoder test's results file is deleted first, so this open has to run the test and
        // write the file.
        File settings = ReflectionHelpers.getStaticField(MCSTester.class, "SETTINGS_FILE");
        settings.delete();
        open();
        assertTrue(new String(Files.readAllBytes(settings.toPath())).contains("\"colorFormat\": 1"));
        assertTrue(shadowOf(CameraManager.getInstance().getCamera()).isPreviewing());
        // The second open must load the file the first one wrote, so the loading line appears
        // exactly once.
        open();
        assertEquals(1, logs("Loading codec information from settings file"));
    }

    @Test
    public void recordAsksTheTitleAndStreamsAtTheChosenSize() throws Exception {
        record();
        // A second of looper time lets the live label's pulse animation play out before its
        // visibility and alpha are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_live).getVisibility());
        // its pulse has played (Robolectric cuts an endless one to two turns, ending faded out)
        assertEquals(0, activity.findViewById(R.id.text_live).getAlpha(), 0.01);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordStop).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recordButton).getVisibility());
        // The server names its recording livestream1.flv. The pattern needs the 320x240 H.264
        // stream before the AAC one, and (?s) lets it span the lines ffprobe prints.
        assertTrue(Device.probe(new File(rec, "livestream1.flv")).matches("(?s)h264,320,240.*aac.*"));
    }

    @Test
    public void stopEndsTheStreamAndMakesTheMovieThenRecordSkipsTheDialog() throws Exception {
        record();
        // The stop click shows a toast. The first runService runs the stop, and the second runs
        // the muxing service, whose intent carries the movie file and so gets durations registered
        // by Device.
        click(R.id.recordStop);
        assertEquals("Deteniendo la transmisión ...", ShadowToast.getTextOfLatestToast());
        Device.runService();
        await("streamer is stopped", 1);
        Device.runService();
        await("finish movie: ", 1);
        // 14 is the length of "finish movie: ", so the substring leaves just the movie's path.
        String movie = ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("finish movie: ")).findFirst().get().msg.substring(14);
        // The movie must sit in a Download folder and hold 320x240 H.264 video.
        assertTrue(movie, movie.contains("/Download/") && Device.probe(new File(movie)).startsWith("h264,320,240"));
        click(R.id.recordButton);
        // With a title already given, the record button starts at once: no dialog appears, and the
        // next runService brings a second streaming line.
        assertNull(dialog("dialogo"));
        Device.runService();
        await("streamer is streaming", 2);
    }

    @Test
    public void settingsDuringABroadcastRestartTheStreamAtTheNewSize() throws Exception {
        record();
        click(R.id.ic_settings);
        Spinner spinner = ((android.app.DialogFragment) dialog("settings")).getView().findViewById(R.id.spinner_resolution);
        // the size the broadcast runs at
        assertEquals("320 x 240", spinner.getSelectedItem());
        assertEquals("640 x 480", spinner.getAdapter().getItem(1));
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.DialogFragment) dialog("settings")).getView().findViewById(R.id.button_accept).performClick();
        // Accepting a new size sets the streamer up again, giving the third ready line overall.
        // The two runService calls run the service intents the change queued before streaming
        // resumes.
        await("streamer is ready", 3);
        Device.runService();
        Device.runService();
        await("streamer is streaming", 2);
        frames();
        RtmpStreamer.getInstance().stop();
        // The stream is stopped before the file is probed, and its video must now start at
        // 640x480.
        assertTrue(Device.probe(new File(rec, "livestream1.flv")).startsWith("h264,640,480"));
        assertEquals(1, logs("headers 640x480 30 fps 1000 kbps"));
    }

    @Test
    public void openStreamsAtTheCamerasLastSizeWhichTheSettingsShow() throws Exception {
        open();
        // Opening alone, without the settings dialog, gives the streamer a 640x480 size, which the
        // spinner then shows as selected.
        assertEquals(640, RtmpStreamer.getInstance().getImageWidth());
        assertEquals(480, RtmpStreamer.getInstance().getImageHeight());
        click(R.id.ic_settings);
        Spinner spinner = ((android.app.DialogFragment) dialog("settings")).getView().findViewById(R.id.spinner_resolution);
        assertEquals("640 x 480", spinner.getSelectedItem());
    }

    @Test
    public void leavingLetsGoOfTheWakeLockAndTheCamera() throws Exception {
        open();
        Camera camera = CameraManager.getInstance().getCamera();
        // The wake lock is held while the screen is open and must be let go once back and the
        // lifecycle teardown have run.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        activity.onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(camera).isReleased());
        // CameraManager must drop its reference as well as release the camera.
        assertNull(CameraManager.getInstance().getCamera());
    }

    @Test
    public void flipSwitchesToTheFrontCameraAndMicTogglesTheMute() throws Exception {
        open();
        click(R.id.flip_camera_button);
        // A second of looper time lets the switch finish before checking that camera id 1 was the
        // last one opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(R.id.mic_camera_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Muting goes through AudioManager, and the button's background switches to the mic-off
        // drawable.
        assertTrue(((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
        assertEquals(R.drawable.ic_mic_off_white_36dp, shadowOf(activity.findViewById(R.id.mic_camera_button).getBackground()).getCreatedFromResId());
    }

    @Test
    public void flipWithoutFrontCameraKeepsTheCamera() throws Exception {
        // The cameras from setUp are cleared and only the back camera, id 0, is registered again,
        // so there is nothing to flip to.
        ShadowCamera.clearCameraInfo();
        Device.setUp(false);
        open();
        Camera camera = CameraManager.getInstance().getCamera();
        click(R.id.flip_camera_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The same Camera object must still be held after the flip.
        assertEquals(camera, CameraManager.getInstance().getCamera());
    }

    @Test
    public void backGoesHomeAndPausingStopsTheStream() throws Exception {
        record();
        activity.onBackPressed();
        // Back starts HomeActivity and finishes the recorder. The stream stops with the pause:
        // runService runs the service the pause queued, which logs stopped.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.pause();
        Device.runService();
        await("streamer is stopped", 1);
    }

    @Test
    public void recordWithoutServerIsInvalid() throws Exception {
        // Closing nginx before opening leaves nothing listening on the port, so starting the
        // broadcast ends in the invalid state line.
        nginx.close();
        open();
        click(R.id.recordButton);
        View view = ((android.app.DialogFragment) dialog("dialogo")).getView();
        ((EditText) view.findViewById(R.id.box_input)).setText("Prueba");
        view.findViewById(R.id.button_accept).performClick();
        await("streamer is ready", 2);
        Device.runService();
        await("streamer is in invalid state", 1);
    }
}
