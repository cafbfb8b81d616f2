/*
 * Tests RtmpStreamer and its two services without the activity. init takes the camera and sets the
 * streamer up for a URL; start and stop queue service intents that Device.runService runs, and
 * frames are fed straight into onPreviewFrame. The test class itself is the streamer's state and
 * movie callback, collecting event ids and movie notices in one list that the assertions compare
 * in order. The streamer is a singleton shared across tests, and setUp sets its movie folder to
 * the app's Download files folder.
 */
package eu.ixvetix.streamer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.dorsara.libstream.NginxRtmp;

import eu.ixvetix.streamer.manager.CameraManager;
import eu.ixvetix.streamer.manager.Constants;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamerServiceTest implements RtmpStreamer.StreamerStateCallback, RtmpStreamer.MovieCreatorCallBack {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so adds from other threads and the test's reads do not conflict.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final RtmpStreamer streamer = RtmpStreamer.getInstance();
    private File dir;

    @Override
    public void event(int id) {
        events.add(id);
        // Event 5, which the first test's event list ends with, resets the shared streamer from
        // inside the callback.
        if (id == 5) {
            streamer.reset();
        }
    }

    @Override
    public void movieCreationStarted() {
        events.add("movie");
    }

    @Override
    public void movieCreationEnded(String movieFile) {
        events.add(movieFile);
    }

    @Before
    public void setUp() {
        Device.setUp(false);
        dir = app.getExternalFilesDir("Download");
        streamer.setMovieDirectory(dir + "/");
        streamer.setMovieCreatorCallBack(this);
    }

    @After
    public void tearDown() {
        CameraManager.getInstance().releaseCamera();
    }

    private void init(String url) {
        // Takes the camera, sets the streamer up at 320x240 for the given URL with the test as
        // callback, then builds a preview on the app context.
        CameraManager.getInstance().aquireCamera(false);
        streamer.init(url, 1000, 50, 10000, 320, 240, app, this);
        new CameraPreview(app);
    }

    @Test
    public void actionsStartChangeTheBitrateAndStopTheStream() throws Exception {
        try (NginxRtmp nginx = new NginxRtmp("")) {
            init(nginx.url("cam"));
            streamer.startStreamer();
            assertEquals(Constants.ACTION_START_STREAMER, Device.runService().getIntExtra(Constants.SCOPE, -1));
            for (int i = 0; i < 20; i++) {
                // Twenty blank 320x240 frames 33 ms apart, roughly 30 fps for about 0.66 s.
                streamer.onPreviewFrame(new byte[320 * 240 * 3 / 2], null);
                Thread.sleep(33);
            }
            // Calling init again while streaming queues a change-bitrate action instead of a
            // start.
            init(nginx.url("cam"));
            assertEquals(Constants.ACTION_CHANGE_BITRATE, Device.runService().getIntExtra(Constants.SCOPE, -1));
            streamer.stopStreamer();
            Device.runService();
            // The whole list is compared, so any extra, missing or reordered event fails.
            assertEquals(asList(1, 2, 3, 1, 4, 5), events);
            String flv = Device.probe(new File(nginx.dir, "cam.flv"));
            assertTrue(flv, flv.startsWith("h264,320,240") && flv.contains("aac"));
            // The next queued service muxes the broadcast into a movie, and the callbacks then add
            // "movie" and the movie's path as the last two entries.
            Device.runService();
            String movie = (String) events.get(events.size() - 1);
            assertEquals("movie", events.get(events.size() - 2));
            assertTrue(Device.probe(new File(movie)).contains("h264,320,240"));
        }
    }

    @Test
    public void startWithoutServerIsInvalid() {
        // A free port that nothing listens on, so the start cannot connect.
        init("rtmp://127.0.0.1:" + NginxRtmp.freePort() + "/live/cam");
        streamer.startStreamer();
        Device.runService();
        assertEquals(asList(1, 2, 6), events);
    }

    @Test
    public void nv16CameraFramesReachTheEncoderAsNv12() throws Exception {
        // The camera also lists NV16 (4:2:2): each picture row has its chroma row, grey above and 200 below.
        CameraManager.getInstance().aquireCamera(false).getParameters().set("preview-format-values", "yuv420sp,yuv422sp");
        // An NV16 frame is 320 × 240 × 2 = 153600 bytes. Its luma, bytes 0 to 76799, stays zero;
        // chroma bytes 76800 to 115199 are 128 and bytes 115200 to the end are 200.
        byte[] frame = new byte[320 * 240 * 2];
        Arrays.fill(frame, 320 * 240, 320 * 240 * 3 / 2, (byte) 128);
        Arrays.fill(frame, 320 * 240 * 3 / 2, frame.length, (byte) 200);
        try (NginxRtmp nginx = new NginxRtmp("")) {
            init(nginx.url("cam"));
            streamer.startStreamer();
            Device.runService();
            for (int i = 0; i < 10; i++) {
                streamer.onPreviewFrame(frame, null);
                Thread.sleep(33);
            }
            streamer.stopStreamer();
            Device.runService();
            // The first recorded frame is decoded back to NV12 at 115200 bytes. Its first chroma
            // byte, at 76800, comes from the grey upper rows and its last byte from the 200 lower
            // rows.
            byte[] nv12 = Device.run(new byte[0], "ffmpeg", "-v", "error", "-i", new File(nginx.dir, "cam.flv").getPath(),
                    "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "nv12", "-");
            assertEquals(320 * 240 * 3 / 2, nv12.length);
            assertEquals(128, nv12[320 * 240] & 0xff);
            assertEquals(200, nv12[nv12.length - 1] & 0xff);
        }
    }

    @Test
    public void muxerCutsTheLongerAudioToTheVideo() throws Exception {
        File audio = new File(dir, "a.aac"), video = new File(dir, "v.mp4"), movie = new File(dir, "m.mp4");
        // A 2.5 s AAC sine and a 2 s 320x240 H.264 clip, so the audio runs half a second longer
        // than the video.
        Device.run(new byte[0], "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine", "-t", "2.5", "-c:a", "aac", audio.getPath());
        Device.run(new byte[0], "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=30", "-t", "2", "-c:v", "libx264", video.getPath());
        // The service is started through the app so runService finds its intent, and its movie
        // extra makes Device register both durations first.
        app.startService(new Intent(app, FileMuxerService.class).putExtra(Constants.AUDIO_FILE, audio.getPath())
                .putExtra(Constants.VIDEO_FILE, video.getPath()).putExtra(Constants.MOVIE_FILE, movie.getPath()));
        Device.runService();
        assertEquals("movie", events.get(0));
        // The muxer deletes both inputs. The movie's second stream line is the audio, whose second
        // field must be within 0.05 of the video's 2 s.
        assertFalse(audio.exists() || video.exists());
        String[] audioStream = Device.probe(movie).split("\n")[1].split(",");
        assertEquals("aac", audioStream[0]);
        assertEquals(2.0, Double.parseDouble(audioStream[1]), 0.05);
    }
}
