/*
 * Robolectric tests for the settings screens opened from the live screen. The first test brings
 * MainActivity up on a fake surface and opens SettingsActivity through its settings button. It
 * changes the video preferences, destroys settings and resumes MainActivity, then reads its
 * streamer's private fields by reflection to see the new camera, size and bitrate. The second test
 * drives the record screen's folder preference through the directory chooser's result. The third
 * forces an old SDK level and checks which preferences are disabled. Every test relies on setUp's
 * granted permissions, two cameras and mounted storage.
 */
package com.evderix.ahora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.*;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorsara.libstream.Streamer;
import com.evderix.ahora.larix.MainActivity;
import com.evderix.ahora.larix.MainActivityBase;
import com.evderix.ahora.larix.StorageUtils;
import com.evderix.ahora.larix.preference.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The live screen's settings: the video screen's choices reach the next broadcast; the record screen's folder. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Camera and microphone permissions are granted up front so the activities' permission
        // checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Two cameras are registered: id 0 with a default CameraInfo, whose facing field is 0
        // (back), and id 1 facing front. These match the two camera entries the video screen lists
        // below.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        // Storage is reported as mounted so lookups of external folders see a mounted volume.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the first fragment of the requested type hosted by the activity. A missing screen
     * fails the test with an AssertionError naming the type.
     */
    private static <T extends PreferenceFragment> T screen(Activity activity, Class<T> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type);
    }

    /**
     * Reads a field declared on class c, which may be a superclass of o's runtime type
     * (MainActivityBase for a MainActivity), bypassing access checks.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void videoScreenChoicesAreWhatTheNextBroadcastStreamsWith() throws Exception {
        ActivityController<MainActivity> live = Robolectric.buildActivity(MainActivity.class).setup();
        // The surface view's callbacks are driven by hand: surfaceCreated for each registered
        // callback, then a surfaceChanged with a 480x800 RGBA surface, standing in for the window
        // bringing the preview up.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) live.get().findViewById(R.id.surface_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
        // Clicking settings must start SettingsActivity, and the live activity is then paused as
        // it would be when covered.
        live.get().findViewById(R.id.btn_settings).performClick();
        Intent intent = shadowOf(live.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        live.pause();

        // SettingsActivity is built from the very intent the live screen sent, so any extras it
        // carried reach the settings screens.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        PreferenceFragmentVideo video = screen(settings.get(), PreferenceFragmentVideo.class);
        ListPreference cam = (ListPreference) video.findPreference("cam");
        ListPreference size = (ListPreference) video.findPreference("video_size");
        ListPreference exposure = (ListPreference) video.findPreference("exposure_compensation");
        EditTextPreference bitrate = (EditTextPreference) video.findPreference("bitrate");
        // Summaries show the stored choice: by default the back camera and the first size, the
        // bitrate in kbps and the key frame interval in seconds.
        assertEquals("[0 trasera, 1 frontal]", Arrays.toString(cam.getEntries()));
        assertEquals("0 trasera", cam.getSummary());
        assertEquals("[640x480, 320x240]", Arrays.toString(size.getEntries()));
        assertEquals("640x480", size.getSummary());
        // The camera's -6..6 in steps of 0.5 EV.
        assertEquals("[-3, -2.5, -2, -1.5, -1, -0.5, 0, 0.5, 1, 1.5, 2, 2.5, 3]", Arrays.toString(exposure.getEntries()));
        assertEquals("2000 kbps", bitrate.getSummary());
        assertEquals("2 s", video.findPreference("key_frame_interval").getSummary());

        // The reporter's choices, stored as the list and text dialogs store them.
        cam.setValue("1");
        size.setValue("1");
        // Exposure values count steps of 0.5 EV, so value "2" is 2 × 0.5 = 1 EV and shows as the
        // entry "1".
        exposure.setValue("2");
        bitrate.setText("1500");
        assertEquals("1 frontal", cam.getSummary());
        assertEquals("320x240", size.getSummary());
        assertEquals("1", exposure.getSummary());
        assertEquals("1500 kbps", bitrate.getSummary());

        // Settings is torn down fully before the live screen resumes, and the streamer's fields
        // are read only after that resume.
        settings.pause().stop().destroy();
        live.resume();
        Object streamer = field(live.get(), MainActivityBase.class, "mStreamer");
        // Expected values follow the choices. Camera "1" gives cameraId 1, size index "1" is
        // 320x240 so the width is 320, and the bitrate text "1500" in kbps becomes 1500 × 1000 =
        // 1500000.
        assertEquals(1, field(streamer, Streamer.class, "cameraId"));
        assertEquals(320, ((Streamer.Size) field(streamer, Streamer.class, "videoSize")).width);
        assertEquals(1500000, field(streamer, Streamer.class, "videoBitRate"));
        live.pause().stop().destroy();
    }

    @Test
    public void chosenFolderIsStoredShownAndUsedForTheNextRecording() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        Preference dir = screen(settings, PreferenceFragmentRecord.class).findPreference("custom_dir");
        // Before any choice, the folder preference shows StorageUtils' default directory.
        assertEquals(StorageUtils.getDefaultDirectory().getPath(), dir.getSummary());

        // The folder preference opens the chooser for the activity's result, which hands back the folder.
        dir.getOnPreferenceClickListener().onPreferenceClick(dir);
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.intent.getComponent().getClassName());
        // The chooser is started with request code 0, and receiveResult below hands that intent
        // back with the selected folder.
        assertEquals(0, chooser.requestCode);
        File folder = Files.createTempDirectory("grabaciones").toFile();
        // The activity is paused while the chooser is up and resumed after the result, the order a
        // real return from another activity follows.
        controller.pause();
        shadowOf(settings).receiveResult(chooser.intent, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, folder.getPath()));
        controller.resume();
        // The chosen path becomes both the preference summary and the parent folder of the next
        // file newMp4File creates.
        assertEquals(folder.getPath(), dir.getSummary());
        assertEquals(folder, StorageUtils.newMp4File(app).getParentFile());
    }

    @Test
    public void belowApi18RecordSettingsAndVideoOrientationAreDisabled() {
        // SDK_INT is a static field shared by every test in the run. It is forced to 17 only
        // inside the try block, and finally sets it back to 35 even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        try {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            PreferenceFragmentRecord record = screen(settings, PreferenceFragmentRecord.class);
            // Each of these three record preferences must be disabled, and the key is the
            // assertion message so a failure names it.
            for (String key : new String[]{"custom_dir", "snapshot_format", "snapshot_quality"}) {
                assertFalse(key, record.findPreference(key).isEnabled());
            }
            PreferenceFragmentVideo video = screen(settings, PreferenceFragmentVideo.class);
            assertFalse(video.findPreference("vertical_video").isEnabled());
            assertFalse(video.findPreference("adjust_stream_orientation").isEnabled());
            // The camera choice stays enabled, so the screen as a whole is not switched off.
            assertTrue(video.findPreference("cam").isEnabled());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
