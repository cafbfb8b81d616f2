/*
 * Writes log messages to logcat and also sends them, together with images, to a remote HTTP
 * endpoint from one background daemon thread. Class initialization reads or creates an id file on
 * external storage and then starts the worker. Callers queue LogUnit entries. The worker polls the
 * queue every second, builds a JSON object with the id, the timestamp, the payload and device
 * build fields, and posts it with Utils.callUrl.
 */
package eu.ixvetix.streamer;

import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomLogger {

    /**
     * One queued entry: a text entry uses tag and message, and an image entry sets isImage and
     * uses data and imageName.
     */
    private static class LogUnit {
        public long timestamp;
        public String tag;
        public String message;
        public byte[] data;
        public boolean isImage = false;
        public String imageName;

        public LogUnit(long timestamp, String tag, String message) {
            this.timestamp = timestamp;
            this.tag = tag;
            this.message = message;
        }

        public LogUnit(long timestamp, byte[] data, String imageName) {
            this.timestamp = timestamp;
            this.data = data;
            this.imageName = imageName;
            this.isImage = true;
        }
    }

    /**
     * Can be overridden with the ahora.log.url system property; otherwise a built-in default is
     * used.
     */
    private static final String logUrl = System.getProperty("ahora.log.url", "http://log-server.example:21341/log");
    private static String TAG = "CUSTOM_LOGGER";
    private static boolean running = true;
    private static Thread loggingWorker;
    private static BlockingQueue<LogUnit> loggingQueue;
    private static String ID;
    private static File ID_FILE = new File(Environment.getExternalStorageDirectory() + "/streamer_android_rtmp.id");

    static {
        try {
            initId();
            startWorker();
        } catch (IOException e) {
            // If initId fails, startWorker is never reached and loggingQueue stays null. log then
            // writes only to logcat, and sendImage does nothing.
            Log.d(TAG, String.format("Couldn't init id"), e);
        }
    }

    private static void initId() throws IOException {
        // The random UUID is written only when the file is missing, so later runs read back the
        // same id.
        if (!ID_FILE.exists()) {
            ID_FILE.createNewFile();
            FileOutputStream fos = new FileOutputStream(ID_FILE);
            fos.write(UUID.randomUUID().toString().getBytes());
            fos.close();
        }

        FileInputStream fis = new FileInputStream(ID_FILE);
        // The whole file is read with one read call into a buffer the size of the file.
        byte[] buffer = new byte[(int) ID_FILE.length()];
        fis.read(buffer);
        fis.close();

        ID = new String(buffer);
    }

    private static void startWorker() {
        loggingQueue = new LinkedBlockingQueue<>();
        loggingWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        // The one-second timeout makes the loop check running at least once a
                        // second, even when idle.
                        LogUnit logUnit = loggingQueue.poll(1, TimeUnit.SECONDS);
                        if (logUnit != null) {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("id", ID);
                                json.put("ts", logUnit.timestamp);
                                if (logUnit.isImage) {
                                    // Image bytes are sent as Base64 with DEFAULT flags, which
                                    // insert line breaks.
                                    json.put("image", Base64.encodeToString(logUnit.data, Base64.DEFAULT));
                                    json.put("imageName", logUnit.imageName);
                                } else {
                                    json.put("tag", logUnit.tag);
                                    json.put("message", logUnit.message);
                                }
                                json.put("fingerprint", Build.FINGERPRINT);
                                json.put("manufacturer", Build.MANUFACTURER);
                                json.put("model", Build.MODEL);
                                json.put("product", Build.PRODUCT);
                                json.put("serial", Build.SERIAL);
                                Utils.callUrl(logUrl, json.toString());
                            } catch (JSONException e) {
                                Log.d(TAG, String.format("failed creating json, data was: id=%s, ts=%d, tag=%s, message=%s", ID, logUnit.timestamp, logUnit.tag, logUnit.message));
                            } catch (IOException e) {
                                Log.d(TAG, String.format("failed calling [%s] with data [%s]", logUrl, json.toString()), e);
                            }
                        }
                    } catch (InterruptedException e) {
                        Log.d(TAG, String.format("Interrupted while waiting for something to log"));
                    }
                }
            }
        });
        // Daemon status keeps the worker from holding the process alive.
        loggingWorker.setDaemon(true);
        loggingWorker.start();
    }

    public static synchronized void log(String tag, String message) {
        log(tag, message, null);
    }

    /**
     * Writes to logcat, with e's stack trace when e is set, and queues the entry for logUrl.
     */
    public static synchronized void log(String tag, String message, Exception e) {
        if (e != null) {
            Log.d(tag, message, e);
        } else {
            Log.d(tag, message);
        }
        if (loggingQueue != null) {
            loggingQueue.offer(new LogUnit(System.currentTimeMillis(), tag, message));
        }
    }

    /**
     * Image entries go only to the remote endpoint and never to logcat.
     */
    public static synchronized void sendImage(byte[] data, String imageName) {
        if (loggingQueue != null) {
            loggingQueue.offer(new LogUnit(System.currentTimeMillis(), data, imageName));
        }
    }
}
