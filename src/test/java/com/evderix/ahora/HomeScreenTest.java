package com.evderix.ahora;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evderix.ahora.activities.HomeActivity;
import com.evderix.ahora.dialogs.InputDialog;
import com.evderix.ahora.dialogs.ProgressDialogCustom;
import com.evderix.ahora.fragment.HomeFragment;
import com.evderix.ahora.models.User;
import com.evderix.ahora.service.ServiceManager;
import com.evderix.ahora.service.ServiceTask;
import com.evderix.ahora.utils.UserPreference;
import com.evderix.ahora.utils.Utils;
import com.evderix.ahora.view.VideoSliceSeekBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import mediaapi.MediaApiServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    static MediaApiServer api;
    static File dir, mp4;
    HomeActivity a;
    File picked;

    @BeforeClass
    public static void server() throws Exception {
        dir = Files.createTempDirectory("home").toFile();
        api = MediaApiServer.start(0, new File(dir, "api"), "ana@x.cl:pw:Ana:0:Prensa,Deportes", "beto@x.cl:pw:Beto", "tags:politica,policial,deportes");
        System.setProperty("ahora.api.base", api.url);
        mp4 = new File(dir, "playa.mp4");
        exec("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine", "-t", "4", "-g", "10", "-pix_fmt", "yuv420p", mp4.getPath());
    }

    static String exec(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    static int ms(File f) throws Exception {
        return (int) (1000 * Double.parseDouble(exec("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.getPath())));
    }

    static void until(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            assertTrue("timeout", System.currentTimeMillis() < end);
            Thread.sleep(20);
        } while (!c.getAsBoolean());
    }

    @Before
    public void reset() {
        // frames come only as the clock moves: idling with a spinner showing would never end
        ShadowChoreographer.setPaused(true);
        InputDialog.instance = null;
        ProgressDialogCustom.instance = null;
        Utils.SERVICE_MANAGER = null;
    }

    void start(String email) throws Exception {
        a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        new ServiceManager(a).login(new ServiceManager.ServiceManagerHandler<User>() {}, email, "pw", "dev", "");
        until(() -> UserPreference.isLogin(a));
    }

    <T extends View> T v(int id) {
        return (T) a.findViewById(id);
    }

    String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    void click(int id) {
        v(id).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The gallery (or camera) app hands back the MediaStore Uri of the file. */
    void pick(int button, File file, int durationMs) throws Exception {
        click(button);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        Uri uri = a.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        try (Cursor c = a.getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            picked = new File(c.getString(0));
            picked.getParentFile().mkdirs();
            Files.copy(file.toPath(), picked.toPath());
        }
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(file.getPath());
        player.prepare();
        shadowOf((VideoView) v(R.id.videoView)).getOnPreparedListener().onPrepared(player);
        until(() -> v(R.id.seek_bar).getWidth() > 0);
    }

    void drag(float fromX, float toX) {
        VideoSliceSeekBar bar = v(R.id.seek_bar);
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void pickPlaySliceAndCut() throws Exception {
        start("ana@x.cl");
        pick(R.id.button_load, mp4, ms(mp4));
        assertEquals(picked.getName(), text(R.id.title_video));
        assertEquals(mp4.length() / 1024 + ".0 kb", text(R.id.size_video));
        assertEquals("00:04", text(R.id.duration_video));
        VideoView video = v(R.id.videoView);
        VideoSliceSeekBar bar = v(R.id.seek_bar);
        click(R.id.wrapper_image);
        assertTrue(!video.isPlaying());
        // the thumbs sit at 0 and 4 s, r from the ends of the bar: move them to 1 s and 3 s
        float r = bar.getHeight() / 4f, step = (bar.getWidth() - 2 * r) / 4;
        drag(r, r + step);
        drag(r + 4 * step, r + 3 * step + 1);
        assertEquals("00:01", text(R.id.current_date));
        assertEquals("00:03", text(R.id.total_date));
        click(R.id.wrapper_image);
        assertTrue(video.isPlaying());
        assertEquals(bar.getLeftProgress(), video.getCurrentPosition());
        drag(r + step, r);
        assertEquals("00:01", text(R.id.current_date));
        video.seekTo(bar.getRightProgress());
        until(() -> !video.isPlaying());

        File cut = new File(Environment.getExternalStoragePublicDirectory(Environment.getExternalStorageState()), "rudo/rudo_report_video_cut.mp4");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            try {
                return new ShadowMediaPlayer.MediaInfo(ms(cut), 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        click(R.id.button_cortar);
        until(() -> v(R.id.wrapper_info_videocrop).getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.showedToast("Video cortado"));
        assertEquals(2000, ms(cut), 250);
        assertEquals("rudo_report_video_cut.mp4", text(R.id.title_videocrop));
        assertEquals(cut.length() / 1024 + ".0 kb", text(R.id.size_video_crop));
        assertEquals("00:02", text(R.id.duration_video_crop));

        // another video that ffmpeg cannot read: the cut is refused
        File bad = new File(dir, "roto.mp4");
        Files.write(bad.toPath(), "no es video".getBytes());
        pick(R.id.button_reload, bad, 1000);
        assertEquals(picked.getName(), text(R.id.title_video));
        click(R.id.button_cortar);
        until(() -> ShadowToast.showedToast("Error al cortar y comprimir el video"));
    }
}
