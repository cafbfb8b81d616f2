/*
 * Drives HomeActivity's Inicio, upload and Mis videos screens under Robolectric against one local
 * MediaApiServer, started once per class with four accounts and a tag list, and a 4-second test
 * video made by ffmpeg. reset pauses the Choreographer and clears the static dialog instances and
 * the shared service manager, so nothing carries from one test to the next. Each test logs in
 * through start, then works the screen with helpers: pick answers the gallery request with a
 * MediaStore Uri, drag moves the seek bar's thumbs, upload fills and accepts the input dialog,
 * runService runs the upload IntentService by hand, and send puts a video on the server directly.
 * until idles the looper in 20 ms steps for up to 20 s.
 */
package com.evderix.ahora;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.evderix.ahora.activities.HomeActivity;
import com.evderix.ahora.activities.PlayerActivity;
import com.evderix.ahora.models.VideoModels;
import com.evderix.ahora.dialogs.InputDialog;
import com.evderix.ahora.dialogs.ProgressDialogCustom;
import com.evderix.ahora.fragment.HomeFragment;
import com.evderix.ahora.models.Folder;
import com.evderix.ahora.models.User;
import com.evderix.ahora.service.ServiceManager;
import com.evderix.ahora.service.ServiceTask;
import com.evderix.ahora.utils.UserPreference;
import com.evderix.ahora.utils.Utils;
import com.evderix.ahora.view.VideoSliceSeekBar;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import mediaapi.MediaApiServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Static because the server is started once for the whole class.
     */
    static MediaApiServer api;
    /**
     * dir holds the server's files, the test video and later a broken one.
     */
    static File dir, mp4;
    /**
     * The activity under test, set by start.
     */
    HomeActivity a;
    /**
     * Where pick copied the chosen video, at the path MediaStore gave.
     */
    File picked;

    @BeforeClass
    public static void server() throws Exception {
        dir = Files.createTempDirectory("home").toFile();
        // Accounts are colon-separated fields, one with two folders; the last entry gives the tags
        // the upload's autocomplete offers.
        api = MediaApiServer.start(0, new File(dir, "api"), "ana@x.cl:pw:Ana:0:Prensa,Deportes", "beto@x.cl:pw:Beto", "cata@x.cl:pw:Cata", "dani@x.cl:pw:Dani", "tags:politica,policial,deportes");
        System.setProperty("ahora.api.base", api.url);
        mp4 = new File(dir, "playa.mp4");
        // 4 s of a 160x120 test pattern at 10 fps with a sine tone; -g 10 puts a keyframe every 10
        // frames, once a second.
        exec("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine", "-t", "4", "-g", "10", "-pix_fmt", "yuv420p", mp4.getPath());
    }

    /**
     * Output is read before waitFor, trimmed, and a nonzero exit fails the test with it as the
     * message.
     */
    static String exec(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    static int ms(File f) throws Exception {
        // ffprobe prints the duration in seconds; times 1000 and truncated, 4.000000 gives 4000.
        return (int) (1000 * Double.parseDouble(exec("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.getPath())));
    }

    static void until(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // A do-while, so it idles and sleeps at least once even when c already holds, and each
        // round asserts the deadline before testing c.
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
        // These statics would otherwise carry a dialog or manager from an earlier test into this
        // one.
        InputDialog.instance = null;
        ProgressDialogCustom.instance = null;
        Utils.SERVICE_MANAGER = null;
    }

    void start(String email) throws Exception {
        // setup takes the activity through to resumed.
        a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Logs in through the API with a handler that overrides nothing; the wait then ends once
        // the login is stored.
        new ServiceManager(a).login(new ServiceManager.ServiceManagerHandler<User>() {}, email, "pw", "dev", "");
        until(() -> UserPreference.isLogin(a));
    }

    <T extends View> T v(int id) {
        // Unchecked cast to whatever view type the caller assigns.
        return (T) a.findViewById(id);
    }

    String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    void click(int id) {
        v(id).performClick();
        // Lets whatever the click posted run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The gallery (or camera) app hands back the MediaStore Uri of the file. */
    void pick(int button, File file, int durationMs) throws Exception {
        // The click must start the activity whose result is faked below.
        click(button);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        // The inserted row's DATA column gives the path the app will read, so the video is copied
        // there to make that path real.
        Uri uri = a.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        try (Cursor c = a.getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            picked = new File(c.getString(0));
            picked.getParentFile().mkdirs();
            Files.copy(file.toPath(), picked.toPath());
        }
        // From here the shadow player reports durationMs for any source.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // Answers the activity's pending request with RESULT_OK and the row's Uri.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        // A prepared player goes to the VideoView's OnPreparedListener, as the start of playback
        // would call it.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(file.getPath());
        player.prepare();
        shadowOf((VideoView) v(R.id.videoView)).getOnPreparedListener().onPrepared(player);
        // The drags need the seek bar's width, so this waits until it has been laid out.
        until(() -> v(R.id.seek_bar).getWidth() > 0);
    }

    void drag(float fromX, float toX) {
        VideoSliceSeekBar bar = v(R.id.seek_bar);
        // Touches run along the bar's vertical middle.
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // All three events share time t: a press at fromX, one move to toX and a release there.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void pickPlaySliceAndCut() throws Exception {
        start("ana@x.cl");
        // Inicio opened again from the drawer
        menu(2);
        // Kept to check that coming back shows this same fragment.
        Fragment inicio = shown();
        pick(R.id.button_load, mp4, ms(mp4));
        assertEquals(picked.getName(), text(R.id.title_video));
        // The size is shown as whole kilobytes with ".0 kb": a 250000-byte file shows "244.0 kb".
        assertEquals(mp4.length() / 1024 + ".0 kb", text(R.id.size_video));
        assertEquals("00:04", text(R.id.duration_video));
        VideoView video = v(R.id.videoView);
        VideoSliceSeekBar bar = v(R.id.seek_bar);
        click(R.id.wrapper_image);
        // The first tap leaves the video paused.
        assertTrue(!video.isPlaying());
        // the thumbs sit at 0 and 4 s, r from the ends of the bar: move them to 1 s and 3 s
        float r = bar.getHeight() / 4f, step = (bar.getWidth() - 2 * r) / 4;
        // Left thumb from 0 s to 1 s: each step is a quarter of the width between the ends, one
        // step per second of the 4 s video. Example: width 360, height 40 give r = 10 and step =
        // 85.
        drag(r, r + step);
        // Right thumb from 4 s to one pixel past the 3 s mark.
        drag(r + 4 * step, r + 3 * step + 1);
        assertEquals("00:01", text(R.id.current_date));
        assertEquals("00:03", text(R.id.total_date));
        click(R.id.wrapper_image);
        assertTrue(video.isPlaying());
        // Playback starts at the left thumb's position.
        assertEquals(bar.getLeftProgress(), video.getCurrentPosition());
        // Dragging the left thumb back to the start while playing still shows 00:01.
        drag(r + step, r);
        assertEquals("00:01", text(R.id.current_date));
        // Seeking to the right thumb's position must stop playback, as the slice's end.
        video.seekTo(bar.getRightProgress());
        until(() -> !video.isPlaying());

        // The file the cut is written to.
        File cut = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "rudo/rudo_report_video_cut.mp4");
        // From here the shadow player reports the cut file's real duration.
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
        // Cut from 1 s to 3 s, the file must last about 2000 ms, within 250.
        assertEquals(2000, ms(cut), 250);
        assertEquals("rudo_report_video_cut.mp4", text(R.id.title_videocrop));
        assertEquals(cut.length() / 1024 + ".0 kb", text(R.id.size_video_crop));
        assertEquals("00:02", text(R.id.duration_video_crop));

        // another video that ffmpeg cannot read: the cut is refused
        File bad = new File(dir, "roto.mp4");
        Files.write(bad.toPath(), "no es video".getBytes());
        // Chosen with the reload button, this time a file of plain text.
        pick(R.id.button_reload, bad, 1000);
        assertEquals(picked.getName(), text(R.id.title_video));
        click(R.id.button_cortar);
        until(() -> ShadowToast.showedToast("Error al cortar y comprimir el video"));
        // a file manager's file:// Uri has no MediaStore row: the video is read through the Uri
        click(R.id.button_reload);
        // A file Uri has no MediaStore row; the size must still be read through the Uri.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mp4)));
        assertEquals(mp4.length() / 1024 + ".0 kb", text(R.id.size_video));
        // back from Mis videos comes the Inicio in use
        menu(6);
        // Back from Mis videos must return the very Inicio fragment kept above.
        a.onBackPressed();
        assertSame(inicio, shown());
    }

    <T extends View> T d(int id) {
        // Works only while an InputDialog is showing, since instance is its last one.
        return (T) InputDialog.instance.getView().findViewById(id);
    }

    /** Fills the upload dialog that the button opens and accepts it. */
    void upload(int button, String title, String description) throws Exception {
        click(button);
        ((EditText) d(R.id.title)).setText(title);
        ((EditText) d(R.id.description)).setText(description);
        d(R.id.button_accept).performClick();
        // Lets the accept's posted work run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the upload service the dialog started, as the system would. */
    void runService() {
        // Builds ServiceTask with the intent the activity started and runs handleIntent on the
        // test thread; getNextStartedService takes that intent off the queue.
        Robolectric.buildIntentService(ServiceTask.class, shadowOf(a).getNextStartedService()).create().handleIntent();
    }

    /** Runs the upload service: its end shows the message, and once. */
    void runServiceReports(String message) throws Exception {
        // Toasts are counted before the run, a new one is awaited, then 500 ms more give any
        // second toast time to show before exactly one more is required.
        int shown = ShadowToast.shownToastCount();
        runService();
        until(() -> ShadowToast.shownToastCount() > shown);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(shown + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void uploadWithFolderAndTagIsHeldAndListed() throws Exception {
        start("ana@x.cl");
        pick(R.id.button_record, mp4, ms(mp4));
        // Opens the upload dialog.
        click(R.id.button_subir);
        Spinner folders = d(R.id.spinner);
        // The spinner fills from the server with the account's two folders.
        until(() -> folders.getCount() == 2);
        // the shared manager, made from the application's context, lists them too
        List<Folder> shared = new ArrayList<>();
        // The shared manager is made from the application context, not the activity.
        ServiceManager.getInstance(a.getApplicationContext()).getFolders(new ServiceManager.ServiceManagerHandler<Folder>() {
            @Override
            public void loaded(List<Folder> items) {
                shared.addAll(items);
            }
        }, UserPreference.getTokenRudo(a));
        until(() -> shared.size() == 2);
        // Chooses the second folder.
        folders.setSelection(1);
        AutoCompleteTextView tag = d(R.id.autoCompleteTextView);
        tag.setText("pol");
        // Typing "pol" must offer two suggestions; the second one, which the assertion below
        // expects as the tag, is taken.
        until(() -> tag.getAdapter() != null && tag.getAdapter().getCount() == 2);
        tag.setText(tag.getAdapter().getItem(1).toString());
        ((EditText) d(R.id.title)).setText("Marcha");
        ((EditText) d(R.id.description)).setText("Centro");
        d(R.id.button_accept).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        // Taken before the service runs so its final progress can be read.
        ArcProgress arc = (ArcProgress) ShadowDialog.getLatestDialog().findViewById(R.id.arc_progress);
        runService();
        until(() -> ShadowToast.showedToast("Video subido satisfactoriamente"));
        // The progress arc ends at 100.
        assertEquals(100, arc.getProgress());
        MediaApiServer.Video held = api.videos().get(api.videos().size() - 1);
        // The server holds the title, description, chosen tag, chosen folder and the whole file,
        // compared by length.
        assertEquals("Marcha|Centro|politica|Deportes|" + mp4.length(), held.title + "|" + held.description + "|" + held.tags + "|" + held.folder + "|" + held.file.length());
        // the app goes on to Mis videos, which lists it
        until(() -> v(R.id.listview) != null && ((ListView) v(R.id.listview)).getChildCount() > 0);
        // Mis videos lists the upload first.
        assertEquals("Marcha", ((TextView) ((ListView) v(R.id.listview)).getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void uploadRefusedSkippedAndFailed() throws Exception {
        start("ana@x.cl");
        pick(R.id.button_load, mp4, ms(mp4));
        // Videos held before this test's uploads, to count the new ones.
        int held = api.videos().size();
        // An empty title is refused with a toast.
        upload(R.id.button_subir, "", "");
        assertTrue(ShadowToast.showedToast("Debe agregar un titulo al video"));
        // closed and opened again, the dialog lets go of its manager and asks again, with no upload showing
        InputDialog.instance.getDialog().onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        // Closing the dialog leaves the shared manager null.
        assertNull(Utils.SERVICE_MANAGER);
        click(R.id.button_subir);
        // The new dialog has no progress arc: it opens as a fresh form.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.arc_progress));
        ((EditText) d(R.id.title)).setText("Paro");
        d(R.id.button_accept).performClick();
        assertTrue(ShadowToast.showedToast("Debe agregar una descripci\u00f3n al video"));
        // A missing description is refused and no service is started.
        assertNull(shadowOf(a).getNextStartedService());
        ((EditText) d(R.id.description)).setText("Plaza");
        d(R.id.button_accept).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        // Skipping the progress dialog moves the progress onto the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.skip).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(!InputDialog.instance.isAdded());
        assertEquals(View.VISIBLE, v(R.id.wrapper_porcentaje).getVisibility());
        click(R.id.button_cortar);
        // A cut is refused while the upload runs.
        assertTrue(ShadowToast.showedToast("Ya hay un proceso ejecutandose espera a que termine "));
        runServiceReports("Video subido satisfactoriamente");
        // The percentage is hidden once the upload ends, with 100% as its last text.
        assertEquals(View.GONE, v(R.id.wrapper_porcentaje).getVisibility());
        assertEquals("100%", text(R.id.porcentaje));
        assertEquals(held + 1, api.videos().size());
        // a second upload from Inicio, skipped too, reports once too
        upload(R.id.button_subir, "Paro", "Plaza");
        ShadowDialog.getLatestDialog().findViewById(R.id.skip).performClick();
        runServiceReports("Video subido satisfactoriamente");
        assertEquals(held + 2, api.videos().size());
        // the API refuses the next one: the session ended on the server
        api.sessions().clear();
        upload(R.id.button_subir, "Paro", "Plaza");
        runServiceReports("Error, Intente nuevamente");
        // The refused upload adds nothing to the server.
        assertEquals(held + 2, api.videos().size());
        // after the failure the dialog opens to a new upload, not to a progress
        click(R.id.button_subir);
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.arc_progress));
    }

    void menu(int position) {
        ((ListView) v(R.id.left_drawer)).performItemClick(null, position, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    ListView list() {
        return v(R.id.listview);
    }

    String row(int i, int id) {
        // Reads a text view inside list row i.
        return ((TextView) list().getChildAt(i).findViewById(id)).getText().toString();
    }

    int icon(int i) {
        // The resource id the row's status icon was created from.
        return shadowOf(((ImageView) list().getChildAt(i).findViewById(R.id.icon_status)).getDrawable()).getCreatedFromResId();
    }

    Fragment shown() {
        // Idles first so a pending fragment change has been applied.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        return a.getSupportFragmentManager().findFragmentById(R.id.wrapper);
    }

    /** A video reaches the API as the upload service sends it. */
    void send(String title) throws Exception {
        int n = api.videos().size();
        // Uploads the test video straight through the manager, with a handler that overrides
        // nothing.
        new ServiceManager(a).loadVideo(new ServiceManager.ServiceManagerHandler<String>() {}, title, "Centro", "", "1", mp4, null);
        // Waits until the server holds one more video.
        until(() -> api.videos().size() == n + 1);
    }

    @Test
    public void misVideosFollowsConversionPlaysAndRefreshes() throws Exception {
        start("cata@x.cl");
        send("Marcha");
        menu(6);
        until(() -> list() != null && list().getChildCount() == 1);
        // A 4 s video is listed as 00:00:04 and starts out converting.
        assertEquals("Marcha|00:00:04|Convirtiendo...", row(0, R.id.title) + "|" + row(0, R.id.subtitle) + "|" + row(0, R.id.estado));
        assertEquals(R.drawable.ic_sync_black_18dp, icon(0));
        list().performItemClick(list().getChildAt(0), 0, 0);
        // Tapping a converting video only shows a toast.
        assertTrue(ShadowToast.showedToast("El video se esta convirtiendo"));
        Set<String> phases = new HashSet<>();
        // phases collects each status title seen; the wait ends only when a title repeats and the
        // row says published, so every phase shown has been recorded.
        until(() -> !phases.add(row(0, R.id.title_status)) && row(0, R.id.estado).equals("Video publicado"));
        assertTrue(phases.toString(), phases.containsAll(Arrays.asList("Transcoding", "Generando Miniaturas")));
        assertEquals(R.drawable.ic_check_circle_black_18dp, icon(0));
        // The row's model must reach state 2 before the tap that plays it.
        until(() -> ((VideoModels) list().getAdapter().getItem(0)).getEstado() == 2);
        list().performItemClick(list().getChildAt(0), 0, 0);
        Intent play = shadowOf(a).getNextStartedActivity();
        // The player gets the server's public URL of the stored file.
        assertEquals(api.url + "/public/files/" + api.videos().get(api.videos().size() - 1).file.getName(), play.getStringExtra("url"));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        // The player's content holds the VideoView as its first child.
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(play.getStringExtra("url"), shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        // pull to refresh brings the videos sent since, each converting
        send("Paro");
        send("Plaza");
        View pull = v(R.id.swipeRefreshLayout);
        long t = SystemClock.uptimeMillis();
        // A press at y = 10, then moves in 50 px steps down to 410, pulls the refresh layout.
        for (int y = 0; y <= 400; y += 50) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 410, 0));
        // Robolectric draws no frame, so the spinner view's end of animation is called by hand
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(((ViewGroup) pull).getChildAt(1));
        until(() -> list().getChildCount() == 3);
        // The list shows newest first.
        assertEquals("Plaza|Paro|Marcha", row(0, R.id.title) + "|" + row(1, R.id.title) + "|" + row(2, R.id.title));
        // the row past the first list's length follows its conversion too
        assertEquals("Convirtiendo...", row(1, R.id.estado));
        until(() -> row(1, R.id.estado).equals("Video publicado") && row(0, R.id.estado).equals("Video publicado"));
    }

    static void idle(long ms) throws Exception {
        // Waits out ms of wall time while the looper keeps running.
        long end = System.currentTimeMillis() + ms;
        until(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void misVideosRowViewsKeepToTheirVideoAndPollingEndsWithTheScreen() throws Exception {
        start("dani@x.cl");
        send("Feria");
        MediaApiServer.Video feria = api.videos().get(api.videos().size() - 1);
        // Changes the server's stored record, so the list shows this video as ready to convert.
        feria.estado = 0;
        send("Marcha");
        MediaApiServer.Video marcha = api.videos().get(api.videos().size() - 1);
        menu(6);
        // Waits for both rows and for the first row's status title to be filled.
        until(() -> list() != null && list().getChildCount() == 2 && !row(0, R.id.title_status).isEmpty());
        // the converting row's view goes to the ready one, as on a scroll
        View reused = list().getChildAt(0);
        // Passing reused as convertView makes the adapter rebind it to row 1, as a ListView does
        // when recycling on scroll.
        list().getAdapter().getView(1, reused, list());
        assertEquals("Listo para convertir", ((TextView) reused.findViewById(R.id.estado)).getText().toString());
        assertEquals(View.GONE, reused.findViewById(R.id.wrapper_progress).getVisibility());
        // Binds the same view back to row 0, the one being converted.
        list().getAdapter().getView(0, reused, list());
        int was = marcha.transcoding + marcha.thumb;
        // The counters grow while the conversion is still being polled.
        until(() -> marcha.transcoding + marcha.thumb > was);
        // leaving the screen ends its reloads and the conversion's polling
        a.onBackPressed();
        assertTrue(shown() instanceof HomeFragment);
        // Lets work already under way settle before the counts are taken.
        idle(1000);
        int polled = marcha.transcoding + marcha.thumb, reloads = ShadowLog.getLogsForTag("Listo para procesar ").size();
        idle(2000);
        // Two seconds later neither the conversion polling nor the list reloads logged under that
        // tag may have moved.
        assertEquals(polled, marcha.transcoding + marcha.thumb);
        assertEquals(reloads, ShadowLog.getLogsForTag("Listo para procesar ").size());
        // back on the list, the converting row's view goes to a row in another state: the conversion's updates stay off it
        feria.estado = 404;
        // Row 0's video now reports an error state, and row 1's counters start again from zero.
        marcha.transcoding = marcha.thumb = 0;
        menu(6);
        until(() -> list() != null && list().getChildCount() == 2 && !row(0, R.id.title_status).isEmpty());
        View other = list().getChildAt(0);
        list().getAdapter().getView(1, other, list());
        ProgressBar bar = other.findViewById(R.id.progress);
        // The progress bar's value before the conversion has had time to move.
        int at = bar.getProgress();
        idle(3000);
        // After 3 s the reused view still shows row 1's video, its error, a visible subtitle and
        // the same progress.
        assertEquals("Feria|Error general|" + View.VISIBLE + "|" + at, ((TextView) other.findViewById(R.id.title)).getText() + "|"
                + ((TextView) other.findViewById(R.id.estado)).getText() + "|" + other.findViewById(R.id.subtitle).getVisibility() + "|" + bar.getProgress());
    }

    @Test
    public void emptyListAboutAndBackToInicio() throws Exception {
        start("beto@x.cl");
        menu(6);
        // An account with no videos shows the empty-content view.
        until(() -> v(R.id.wrapper_no_content) != null && v(R.id.wrapper_no_content).getVisibility() == View.VISIBLE);
        a.onBackPressed();
        assertTrue(shown() instanceof HomeFragment);
        menu(8);
        // Position 8 shows a text view with the app name and version.
        assertEquals("Ahora\nVersi\u00f3n 1.0", ((TextView) shown().getView()).getText().toString());
        a.onBackPressed();
        assertTrue(shown() instanceof HomeFragment);
    }
}
