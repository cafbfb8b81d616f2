/*
 * Runs a live broadcast screen on top of a Streamer that subclasses create in mStreamer, and turns
 * capture, connection and record callbacks into button and text state. A tap, or a volume, camera
 * or headset key, goes to broadcastClick, which checks capture and network through canConnect and
 * then asks ServiceManager for a stream URL. The reply becomes a Connection, and the id that the
 * streamer returns for it is stored in three concurrent maps, which a once-a-second runnable reads
 * on the main thread to show bitrate and traffic. A dropped connection is released and, unless
 * authentication failed, retried every RETRY_TIMEOUT ms by RetryRunnable while mBroadcastOn stays
 * true. mRetryPending counts queued retries, so the broadcast is torn down only when no connection
 * and no retry remain.
 */
package com.evderix.ahora.larix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evderix.ahora.R;
import com.evderix.ahora.larix.preference.SettingsActivity;
import com.evderix.ahora.service.ServiceManager;
import com.evderix.ahora.utils.SystemUtils;
import com.evderix.ahora.utils.UserPreference;
import com.dorsara.libstream.ConnectionConfig;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base activity that manages streamer connections, the broadcast state
 * and the connection statistics shown to the user.
 */
public abstract class MainActivityBase extends Activity implements Streamer.Listener {
    private final String TAG = "MainActivityBase";

    /**
     * Added to SystemClock.uptimeMillis() for postAtTime, so time the device spends in deep sleep
     * does not count toward the wait.
     */
    protected static final int RETRY_TIMEOUT = 3000; // in milliseconds

    /**
     * Nothing in this class assigns it. releaseStreamer sets it back to null, and the callbacks
     * and click handlers return early while it is null.
     */
    protected Streamer mStreamer;

    /* UI */
    @BindView(R.id.preview_afl)
    AspectFrameLayout mPreviewFrame;
    @BindView(R.id.btn_mute)
    ImageButton mMuteButton;
    @BindView(R.id.btn_capture)
    Button mCaptureButton;
    /**
     * Index i of this list pairs with index i of mConnectionStatus. The list size caps how many
     * connections get a row on screen.
     */
    @BindViews({ R.id.connection_name, R.id.connection_name1, R.id.connection_name2, })
    List<TextView> mConnectionName;
    @BindViews({ R.id.connection_status, R.id.connection_status1, R.id.connection_status2, })
    List<TextView> mConnectionStatus;
    @BindView(R.id.btn_settings)
    ImageButton mSettingsButton;
    @BindView(R.id.fps)
    TextView mFpsView;
    @BindView(R.id.broadcast_time)
    TextView mBroadcastTime;
    /**
     * At most one dialog shown through showDialog stays open, because each new one first dismisses
     * this one.
     */
    protected AlertDialog mAlert;
    private Toast mToast;

    /**
     * Set when a tap passes canConnect and cleared by stop, by releaseConnections or by a failed
     * URL request. RetryRunnable only reconnects while it is true.
     */
    protected boolean mBroadcastOn;
    /**
     * Number of RetryRunnables posted and not yet run. Each post increments it and each run
     * decrements it first. releaseConnections resets it to 0 because the runnables it removes will
     * never decrement it.
     */
    protected AtomicInteger mRetryPending = new AtomicInteger();
    /**
     * Wall-clock millis taken once the first connection is created, and the base for the elapsed
     * time shown each second.
     */
    private long mBroadcastStartTime;
    private Formatter mFormatter;
    /**
     * Keys are the ids returned by Streamer.createConnection. Only ids present here are treated as
     * this screen's connections. ConcurrentHashMap lets the statistics loop keep iterating while
     * releaseConnection removes entries, without a ConcurrentModificationException.
     */
    private Map<Integer, Connection> mConnectionId = new ConcurrentHashMap<>();
    /**
     * Last state reported for each id. Only ids currently in RECORD get new bandwidth figures.
     */
    private Map<Integer, Streamer.CONNECTION_STATE> mConnectionState = new ConcurrentHashMap<>();
    /**
     * Created together with the connection and given a fresh baseline when it reaches CONNECTED.
     */
    private Map<Integer, ConnectionStatistics> mConnectionStatistics = new ConcurrentHashMap<>();

    private boolean mIsMuted;
    /**
     * Both states start as FAILED, so canConnect refuses until the streamer reports STARTED for
     * audio and for video.
     */
    Streamer.CAPTURE_STATE mVideoCaptureState = Streamer.CAPTURE_STATE.FAILED;
    Streamer.CAPTURE_STATE mAudioCaptureState = Streamer.CAPTURE_STATE.FAILED;

    private Timer mUpdateStatisticsTimer;
    /**
     * Bound to the main looper, so work posted from the timer thread can touch views. It also
     * carries the retry runnables.
     */
    private Handler mHandler;

    /**
     * Posted once a second from the timer. It measures each recording connection, updates the
     * elapsed broadcast time, then writes names and stats into the view slots.
     */
    protected Runnable mUpdateStatistics = new Runnable() {
        @Override
        public void run() {
            if (mStreamer == null) {
                return;
            }

            final int fps = (int) mStreamer.getFps();
            // A negative fps reading leaves the previous text in place.
            if (fps >= 0) {
                mFpsView.setText(String.format(getString(R.string.stats_fps), fps));
            }

            // The broadcast clock and the rows are refreshed only while at least one connection
            // exists.
            if (!mConnectionId.keySet().isEmpty()) {
                for (Integer id : mConnectionId.keySet()) {
                    Streamer.CONNECTION_STATE state = mConnectionState.get(id);
                    // Connections that are still connecting, or in any state other than RECORD,
                    // keep their previous figures.
                    if (state == null || state != Streamer.CONNECTION_STATE.RECORD) {
                        continue;
                    }
                    ConnectionStatistics cs = mConnectionStatistics.get(id);
                    if (cs == null) {
                        continue;
                    }
                    long curTime = System.currentTimeMillis();
                    long bytesCount = mStreamer.getBytesSent(id);
                    // Bits per second from the byte delta over the elapsed ms. For example,
                    // 250,000 bytes in 1000 ms gives 8000 * 250000 / 1000 = 2,000,000. A zero or
                    // negative interval gives 0 instead of dividing by zero.
                    long diffTime = curTime - cs.prevTime;
                    if (diffTime > 0) {
                        cs.bps = 8000L * (bytesCount - cs.prevBytes) / diffTime;
                    } else {
                        cs.bps = 0;
                    }

                    // Saving this reading makes the next tick measure only its own interval.
                    cs.prevTime = curTime;
                    cs.prevBytes = bytesCount;

                    // Whole seconds since CONNECTED. For example, 90,500 ms becomes 90.
                    cs.duration = (curTime - cs.startTime) / 1000;

                    // The row turns yellow for a tick in which either lost-packet counter changed
                    // since the previous tick, and returns to white on the next tick without new
                    // losses.
                    int color = Color.WHITE;
                    if (cs.audioPacketsLost != mStreamer.getAudioPacketsLost(id)
                            || cs.videoPacketsLost != mStreamer.getVideoPacketsLost(id)) {
                        cs.audioPacketsLost = mStreamer.getAudioPacketsLost(id);
                        cs.videoPacketsLost = mStreamer.getVideoPacketsLost(id);
                        color = Color.YELLOW;
                    }
                    cs.color = color;
                }

                {
                    long curTime = System.currentTimeMillis();
                    // Whole seconds since mBroadcastStartTime, formatted by
                    // Formatter.timeToString.
                    long duration = (curTime - mBroadcastStartTime) / 1000;
                    mBroadcastTime.setText(mFormatter.timeToString(duration));
                }
                // Shows exactly as many rows as there are connections before the loop fills them
                // in.
                updateConnectionInfo();

                // Slot i shows the i-th connection in the map's iteration order. Connections
                // beyond the number of view slots are not shown.
                int i = 0;
                for (Iterator<Integer> iterator = mConnectionId.keySet().iterator(); iterator.hasNext(); ) {
                    int id = iterator.next();
                    if (i >= mConnectionName.size() || i >= mConnectionStatus.size()) {
                        break;
                    }

                    // The status line shows bandwidth and total bytes sent; prevBytes holds the
                    // latest byte count.
                    mConnectionName.get(i).setText(mConnectionId.get(id).name);

                    ConnectionStatistics cs = mConnectionStatistics.get(id);
                    // Without statistics for this id, the status keeps the text it already had.
                    if (cs != null) {
                        mConnectionStatus.get(i).setTextColor(cs.color);
                        mConnectionStatus.get(i).setText(String.format(getString(R.string.connection_stats),
                                mFormatter.bandwidthToString(cs.bps),
                                mFormatter.trafficToString(cs.prevBytes)));
                    }
                    ++i;
                }
            }
        }
    };

    /**
     * Registered in onResume only when Bluetooth is in use. startAudioCapture then requests SCO
     * instead of capturing, and capture starts here once SCO audio reports connected.
     */
    protected BroadcastReceiver mBluetoothScoStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            switch (state) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    if (mStreamer != null) {
                        showToast(getString(R.string.bluetooth_connected));
                        mStreamer.startAudioCapture();
                    }
                    break;
            }
        }
    };

    /**
     * Read on each resume. onPause uses the same value to decide whether to stop SCO and
     * unregister, so registration and unregistration pair up.
     */
    private boolean mUseBluetooth;
    /**
     * Progress dialog shown while the URL request runs. Each callback path in getConnection
     * dismisses it.
     */
    private ProgressDialog dialog;


    /**
     * Reads the bytes as native-order 16-bit samples and averages their absolute values, then
     * zero-fills the delivered buffer. For example, 4 bytes holding samples 100 and -300 give a
     * sum of 400 and a level of 400 / 2 = 200.
     */
    protected Streamer.AudioCallback mAudioCallback = new Streamer.AudioCallback() {
        @Override
        public void onAudioDelivered(int type, byte[] buffer, int length, int channels, int sampleRate, int bitPerSample) {
            short[] audioShorts = new short[buffer.length / 2];
            ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder()).asShortBuffer().get(audioShorts);

            int sum = 0;
            for (short val: audioShorts) {
                sum += Math.abs(val);
            }
            int audioLevel = sum / (length / 2);

            Arrays.fill(buffer, (byte)0);

        }
    };

    /**
     * Copied into every Connection built in getConnection. createConnection hands pbkeylen only to
     * srt connections.
     */
    private int mPbkeylen = 16;
    private Streamer.AUTH mCdn = Streamer.AUTH.DEFAULT;
    private Streamer.MODE mMode = Streamer.MODE.AUDIO_VIDEO;

    /**
     * ButterKnife binds the annotated fields right after the layout is inflated, so none of the
     * views can be used before a subclass calls setContentView.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);

        ButterKnife.bind(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature only works before any content is set, so subclasses must set their
        // layout after calling super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog =new ProgressDialog(this);

        mHandler = new Handler(Looper.getMainLooper());
        // From API 24 the primary locale comes from getLocales(). Older releases only expose the
        // locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
           mFormatter = new Formatter(getResources().getConfiguration().getLocales().get(0));
        } else {
            mFormatter = new Formatter(getResources().getConfiguration().locale);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A cancelled Timer cannot schedule again, so each resume makes a new one. The first run
        // comes after 1 s, then every 1 s, and each run only posts to the main thread.
        mUpdateStatisticsTimer = new Timer();
        mUpdateStatisticsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(mUpdateStatistics);
            }
        }, 1000, 1000);

        // Read again on each resume, so a change made in SettingsActivity applies when the user
        // returns.
        mUseBluetooth = SettingsUtils.useBluetooth(this);
        if (mUseBluetooth) {
            registerReceiver(mBluetoothScoStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mUpdateStatisticsTimer != null) {
            mUpdateStatisticsTimer.cancel();
            mUpdateStatisticsTimer = null;
        }

        // Releasing here ends connections, recording and capture whenever the screen leaves the
        // foreground.
        releaseStreamer();

        if (mUseBluetooth) {
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.stopBluetoothSco();
            }
            unregisterReceiver(mBluetoothScoStateReceiver);
        }

        dismissDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Connections are released first because releaseConnections calls into mStreamer. Then
     * recording and capture stop before the streamer is released and dropped.
     */
    protected void releaseStreamer() {
        if (mStreamer != null) {
            releaseConnections();
            mStreamer.stopRecord();
            mStreamer.stopAudioCapture();
            mStreamer.stopVideoCapture();
            mStreamer.release();
            mStreamer = null;
        }
    }

    /**
     * Returns true only when a streamer exists, both captures report STARTED and a network is
     * connected. For the first check that fails, it shows a toast, except when there is no
     * streamer, which returns false without one.
     */
    protected boolean canConnect() {
        boolean result = false;
        if (mStreamer != null) {
            final boolean isStreamerReady =
                    isAudioCaptureStarted() && isVideoCaptureStarted();
            if (!isStreamerReady) {
                Log.d(TAG, "AudioCaptureState=" + mAudioCaptureState);
                Log.d(TAG, "VideoCaptureState=" + mVideoCaptureState);
                // When Bluetooth is in use and audio is the missing capture, the toast points at
                // Bluetooth. Any other missing capture just asks the user to wait.
                if (mUseBluetooth && !isAudioCaptureStarted()) {
                    showToast(getString(R.string.no_bluetooth));
                } else {
                    showToast(getString(R.string.please_wait));
                }
            } else if (!isConnected()) {
                showToast(getString(R.string.not_connected));
            } else {
                result = true;
            }
        }
        return result;
    }

    protected boolean isAudioCaptureStarted() {
        if (mAudioCaptureState == Streamer.CAPTURE_STATE.STARTED) {
            return true;
        }
        return false;
    }

    protected boolean isVideoCaptureStarted() {
        if (mVideoCaptureState == Streamer.CAPTURE_STATE.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * getConnection only starts a request and adds the connection in its callback, so the result
     * reflects mConnectionId at the moment of return.
     */
    protected boolean createConnections() {
        boolean result = false;
        if (canConnect()) {
            getConnection();
            result = !mConnectionId.isEmpty();
        }
        return result;
    }

    // Requests the stream URL from the service, then creates the connection and starts the broadcast
    private void getConnection(){

        dialog.setMessage("conectando...");
        dialog.show();
        final ServiceManager serviceManager = new ServiceManager(this);
        // The user token goes with the request, and the outcome arrives in loaded or error.
        serviceManager.getRTMP(new ServiceManager.ServiceManagerHandler<String>() {
            @Override
            public void loaded(String data) {
                super.loaded(data);

                String name= UserPreference.getName(MainActivityBase.this);

                // An empty reply falls back to a fixed URL built through SystemUtils.rtmpUrl.
                if (data.isEmpty()) {
                    data = SystemUtils.rtmpUrl("rtmp://203.0.113.10/test/live");
                }

                Log.e("RTMP", data);
                // The parsed result supplies the bare URI plus the username and password carried
                // in the URL.
                SettingsUtils.UriResult result = SettingsUtils.parseUrl(MainActivityBase.this, data);
                Connection connection = new Connection(name, result.uri);
                connection.active = true;
                connection.name = name;
                connection.auth = mCdn.ordinal();
                connection.mode = mMode.ordinal();
                connection.pbkeylen = mPbkeylen;
                connection.username = result.username;
                connection.password = result.password;
                // The same path as a retry: rtmp, rtsp and srt URLs, with the URL's credentials.
                // When it fails, its toast asks to try again later and the broadcast stays off.
                if (createConnection(connection) == -1) {
                    mBroadcastOn = false;
                    stop();
                    dialog.dismiss();
                    return;
                }

                // On success, settings are locked, the button shows stop, a local MP4 recording
                // starts and the broadcast clock starts.
                enableSettingsButton(false);
                mCaptureButton.setBackgroundResource(R.drawable.btn_stop);
                startRecord();

                mBroadcastStartTime = System.currentTimeMillis();
                // Called after the connection was added, so one row appears, reading "connecting".
                setConnectionInfo(true);
                dialog.dismiss();

                // Tells the service the broadcast started. Its failure only closes the dialog, and
                // the broadcast keeps running.
                serviceManager.ingresarTransmision(new ServiceManager.ServiceManagerHandler<String>() {
                    @Override
                    public void loaded(String data) {
                        super.loaded(data);


                    }

                    @Override
                    public void error(String error) {
                        super.error(error);
                        dialog.dismiss();
                    }
                }, UserPreference.getTokenRudo(MainActivityBase.this), "");

            }

            @Override
            public void error(String error) {
                super.error(error);
                dialog.dismiss();
                // No URL, no broadcast: the screen stays usable if the message is closed with back.
                mBroadcastOn = false;
                stop();
                // An error text of "nop", matched in any case, selects the permission message. Any
                // other error gets the generic retry message.
                if(error.equalsIgnoreCase("nop")){
                    showMessage("Ud no tiene permiso para transmtir");
                }else{
                    showMessage("Hubo un error intente nuevamente, si el error continua comuniquese con el administrador");
                }

            }
        }, UserPreference.getTokenRudo(MainActivityBase.this));
    }

    /**
     * Shows a Material alert from Lollipop on. Its positive button finishes the activity.
     */
    private void showMessage(String error){
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(MainActivityBase.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(MainActivityBase.this);
        }
        builder.setTitle("Error")
                .setMessage(error)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    /**
     * Maps the URL scheme to a streamer config and returns the new id or -1. A null scheme returns
     * -1 without a toast, and any scheme other than rtmp, rtsp or srt returns -1 after the toast.
     * mode and auth are stored as ordinals, so they must stay valid indexes into values().
     */
    protected int createConnection(Connection connection) {
        Uri uri = Uri.parse(connection.url);
        String scheme = uri.getScheme();
        if (scheme == null) {
            return -1;
        }

        int res = -1;
        if (scheme.equalsIgnoreCase("rtmp") || scheme.equalsIgnoreCase("rtsp")) {
            final ConnectionConfig conn = new ConnectionConfig();
            conn.uri = connection.url;
            conn.mode = Streamer.MODE.values()[connection.mode];
            conn.auth = Streamer.AUTH.values()[connection.auth];
            conn.username = connection.username;
            conn.password = connection.password;

            res = mStreamer.createConnection(conn);
        } else if (scheme.equalsIgnoreCase("srt")) {
            final SrtConfig conn = new SrtConfig();
            conn.host = uri.getHost();
            // Uri.getPort() is -1 when the URL has no port.
            conn.port = uri.getPort();
            conn.mode = Streamer.MODE.values()[connection.mode];
            conn.passphrase = connection.passphrase;
            conn.pbkeylen = connection.pbkeylen;
            conn.latency = connection.latency;
            // maxbw is multiplied by 1000 before it reaches the config. For example, 5000 becomes
            // 5,000,000.
            conn.maxbw = connection.maxbw * 1000;

            res = mStreamer.createConnection(conn);
        }
        // Registers the id in the connection and statistics maps. Its state entry appears only
        // when onConnectionStateChanged reports one.
        if (res != -1) {
            mConnectionId.put(res, connection);
            mConnectionStatistics.put(res, new ConnectionStatistics());
        } else {
            showToast(String.format(getString(R.string.try_again_later), connection.name));
        }
        return res;
    }

    protected boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    protected void releaseConnections() {
        // Cleared first so that a RetryRunnable running later does nothing. mStreamer must be
        // non-null here, since stopRecord below is called on it directly.
        mBroadcastOn = false;
        for (Integer id : mConnectionId.keySet()) {
            releaseConnection(id);
        }
        // The retries still queued (posted with RetryRunnable.class as their token) go too, so a
        // broadcast started again does not run them.
        mHandler.removeCallbacksAndMessages(RetryRunnable.class);
        mRetryPending.set(0);

        mCaptureButton.setBackgroundResource(R.drawable.btn_start);
        enableSettingsButton(true);
        mStreamer.stopRecord();
        // Unmuting only takes effect while audio capture is started.
        mute(false);
        setConnectionInfo(false);
    }

    protected void releaseConnection(int id) {
        // An id of -1 is ignored, but the rows are still refreshed.
        if (mStreamer != null && id != -1) {
            mConnectionId.remove(id);
            mConnectionState.remove(id);
            mConnectionStatistics.remove(id);
            mStreamer.releaseConnection(id);
        }
        updateConnectionInfo();
    }

    /**
     * The first activeNum slots are shown. The rest are hidden and reset to blank names and the
     * connecting text, so a reused slot starts from there.
     */
    protected void updateConnectionInfo() {
        final int activeNum = mConnectionId.size();
        for (int i = 0; i < mConnectionName.size() && i < mConnectionStatus.size(); ++i) {
            if (i < activeNum) {
                mConnectionName.get(i).setVisibility(View.VISIBLE);
                mConnectionStatus.get(i).setVisibility(View.VISIBLE);
            } else {
                mConnectionName.get(i).setVisibility(View.GONE);
                mConnectionName.get(i).setText("");
                mConnectionStatus.get(i).setVisibility(View.GONE);
                mConnectionStatus.get(i).setText(getString(R.string.connecting));
            }
        }
    }

    /**
     * When shown, it resets one row per connection. When hidden, it clears all three slots. If the
     * count exceeds the view lists, only the broadcast time changes.
     */
    protected void setConnectionInfo(boolean showIt) {
        int visibility = showIt ? View.VISIBLE : View.GONE;

        mBroadcastTime.setText(showIt ? "00:00:00" : "");
        mBroadcastTime.setVisibility(visibility);

        int count = showIt ? mConnectionId.size() : 3;
        if (count > mConnectionName.size() || count > mConnectionStatus.size()) {
            return;
        }

        for (int i = 0; i < count; ++i) {
            TextView tv = mConnectionName.get(i);
            tv.setTextColor(Color.WHITE);
            tv.setText("");
            tv.setVisibility(visibility);
        }

        for (int i = 0; i < count; ++i) {
            TextView tv = mConnectionStatus.get(i);
            tv.setTextColor(Color.WHITE);
            tv.setText(showIt ? getString(R.string.connecting) : "");
            tv.setVisibility(visibility);
        }
    }

    protected void enableSettingsButton(boolean value) {
        mSettingsButton.setEnabled(value);
        // Enabled shows at 0.3 alpha and disabled at 0.1.
        mSettingsButton.setAlpha(value ? 0.3f : 0.1f);
    }

    protected void showToast(String text) {
        if (!isFinishing()) {
            // Cancelling the previous toast makes a new message replace it instead of queueing
            // behind it. Nothing is shown while finishing.
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    @OnClick(R.id.btn_capture)
    void onBroadcastClick() {
        broadcastClick();
    }

    protected void broadcastClick() {
        // Off → on: record() runs only when canConnect passes.
        if (!mBroadcastOn) {
            // The flag is set before connecting, so RetryRunnables scheduled from here on keep
            // retrying. A tap that canConnect refuses leaves the broadcast off.
            if (canConnect()) {
                mBroadcastOn = true;
                createConnections();
                record();
            }
        } else {
            // On → off: the flag clears first, the service is told with the token and live key
            // while its reply is ignored, and stop() runs before the connections are released.
            mBroadcastOn = false;
            mCaptureButton.setBackgroundResource(R.drawable.btn_start);
            ServiceManager serviceManager =new ServiceManager(this);
            serviceManager.detenerTransmision(new ServiceManager.ServiceManagerHandler<String>() {
                @Override
                public void loaded(String data) {
                    super.loaded(data);
                }

                @Override
                public void error(String error) {
                    super.error(error);
                }
            }, UserPreference.getTokenRudo(this), UserPreference.getKeyLive(this), "");
            stop();
            releaseConnections();
        }
    }

    @OnClick(R.id.btn_flash)
    void onFlashClick() {
        if (mStreamer != null) {
            // The torch is toggled only while video capture reports STARTED.
            if (mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED) {
                return;
            }

            mStreamer.toggleTorch();
        }
    }


    @OnClick(R.id.btn_settings)
    void onSettingsClick(final View view) {
        final Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.btn_mute)
    void onMuteClick() {
        mute(!mIsMuted);
    }

    /**
     * Does nothing unless audio capture is started, so mIsMuted keeps its old value. Muted shows
     * the inverse button at full alpha, and unmuted shows the normal button at 0.3.
     */
    protected void mute(boolean mute) {
        if (mStreamer != null) {
            if (!isAudioCaptureStarted()) {
                return;
            }

            mIsMuted = mute;

            mStreamer.setSilence(mIsMuted);

            if (mIsMuted) {
                mMuteButton.setAlpha(1.0f);
                mMuteButton.setBackgroundResource(R.drawable.button_inverse);
                mMuteButton.setImageResource(R.drawable.button_mute_on);
            } else {
                mMuteButton.setAlpha(0.3f);
                mMuteButton.setBackgroundResource(R.drawable.button);
                mMuteButton.setImageResource(R.drawable.button_mute_off);
            }
        }
    }

    @Override
    public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        Log.d(TAG, "onVideoCaptureStateChanged, state=" + state);
        mVideoCaptureState = state;
        // STARTED and STOPPED are only stored. Any other state stops recording and video capture,
        // and ENCODER_FAIL gets its own toast text.
        switch (state) {
            case STARTED:
                break;
            case STOPPED:
                break;
            default:
                if (mStreamer != null) {
                    mStreamer.stopRecord();
                    mStreamer.stopVideoCapture();
                }
                showToast((state == Streamer.CAPTURE_STATE.ENCODER_FAIL) ?
                        getString(R.string.video_status_encoder_fail)
                        : getString(R.string.video_status_fail));
        }
    }

    @Override
    public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        Log.d(TAG, "onAudioCaptureStateChanged, state=" + state);
        mAudioCaptureState = state;
        // Same handling as video. A failure stops recording and audio capture, and ENCODER_FAIL
        // gets its own toast.
        switch (state) {
            case STARTED:
                break;
            case STOPPED:
                break;
            default:
                if (mStreamer != null) {
                    mStreamer.stopRecord();
                    mStreamer.stopAudioCapture();
                }
                showToast((state == Streamer.CAPTURE_STATE.ENCODER_FAIL) ?
                        getString(R.string.audio_status_encoder_fail)
                        : getString(R.string.audio_status_fail));
        }
    }

    @Override
    public void onConnectionStateChanged(int id, Streamer.CONNECTION_STATE state, Streamer.STATUS status) {
        Log.d(TAG, "onConnectionStateChanged, connectionId=" + id + ", state=" + state + ", status=" + status);
        // Ids not in mConnectionId, such as late reports for a released connection, are ignored.
        if (mStreamer == null || !mConnectionId.keySet().contains(id)) {
            return;
        }

        mConnectionState.put(id, state);
        switch (state) {
            case CONNECTED:
                // A fresh baseline makes the first bitrate cover only the time after the connect.
                final long curTime = System.currentTimeMillis();
                ConnectionStatistics cs = mConnectionStatistics.get(id);
                if (cs != null) {
                    cs.startTime = curTime;
                    cs.prevTime = curTime;
                    cs.prevBytes = mStreamer.getBytesSent(id);
                }
                break;
            case DISCONNECTED:
                // The Connection is read before releaseConnection removes it, because the toast
                // and the retry need it.
                Connection connection = mConnectionId.get(id);
                releaseConnection(id);

                if (status == Streamer.STATUS.CONN_FAIL) {
                    showToast(String.format(getString(R.string.connection_status_fail), connection.name));
                } else if (status == Streamer.STATUS.AUTH_FAIL) {
                    showToast(String.format(getString(R.string.connection_status_auth_fail), connection.name));
                } else {
                    showToast(String.format(getString(R.string.connection_status_unknown_fail), connection.name));
                }

                // AUTH_FAIL is not retried. Every other status queues a retry tagged with
                // RetryRunnable.class, so releaseConnections can remove it.
                if (status != Streamer.STATUS.AUTH_FAIL) {
                    mHandler.postAtTime(new RetryRunnable(connection), RetryRunnable.class, SystemClock.uptimeMillis() + RETRY_TIMEOUT);
                    mRetryPending.incrementAndGet();
                }

                // For example, the only connection drops with CONN_FAIL: one retry is pending, so
                // the broadcast stays on. With AUTH_FAIL nothing is pending, so it is torn down.
                if (mConnectionId.isEmpty() && mRetryPending.get() == 0) {
                    releaseConnections();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRecordStateChanged(Streamer.RECORD_STATE state) {
        Log.e(TAG, "onRecordStateChanged, state=" + state);
        // Only FAILED produces a toast. Other record states are ignored.
        switch (state) {
            case FAILED:
                showToast(getString(R.string.err_record_failed));
                break;
            default:
                break;
        }
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }
    /**
     * True for 2000 ms after a first back press, and during that window a second press exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // While broadcasting, back never exits. Otherwise two presses within two seconds exit, and
        // a press while finishing passes through.
        if(!mBroadcastOn && (doubleBackToExitPressedOnce || isFinishing())) {
            super.onBackPressed();
        }else if(mBroadcastOn){
            Toast.makeText(this, "Debes detener la transmisión", Toast.LENGTH_SHORT).show();
        }else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.press_again_to_quit, Toast.LENGTH_SHORT).show();

            // The Handler is made on the thread handling the key, so the reset runs there.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumeEvent = false;
        // Volume and camera keys toggle the broadcast. A repeat count of 0 makes a held key toggle
        // once, while repeats are still consumed so the volume does not change. The media keys act
        // only with a wired headset.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_CAMERA:
                if (event.getRepeatCount() == 0) {
                    broadcastClick();
                }
                consumeEvent = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audioManager != null && audioManager.isWiredHeadsetOn()) {
                    if (event.getRepeatCount() == 0) {
                        broadcastClick();
                    }
                    consumeEvent = true;
                }
                break;
        }
        if (consumeEvent) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void startRecord() {
        Log.e("startRecord", "startRecord");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            File videoFile = StorageUtils.newMp4File(this);
            if (videoFile != null && mStreamer!=null) {
                Log.e("startRecord", "pasa");
                mStreamer.startRecord(videoFile);
            }
        }
    }

    /**
     * Each field comes from the saved settings through SettingsUtils.
     */
    protected com.dorsara.libstream.AudioConfig fillAudioConfig() {
        com.dorsara.libstream.AudioConfig audioConfig = new com.dorsara.libstream.AudioConfig();
        audioConfig.sampleRate = SettingsUtils.sampleRate(this);
        audioConfig.channelCount = SettingsUtils.channelCount(this);
        audioConfig.audioSource = SettingsUtils.audioSource(this);
        audioConfig.bitRate = SettingsUtils.audioBitRate(this);

        return audioConfig;
    }

    protected void startAudioCapture() {
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (mStreamer == null || audioManager == null) {
            return;
        }

        // With Bluetooth, only SCO is requested, and capture starts in mBluetoothScoStateReceiver.
        // An exception here is swallowed, so audio stays unstarted and canConnect then shows the
        // Bluetooth toast.
        if (mUseBluetooth) {
            try {
                audioManager.startBluetoothSco();
            } catch (Exception e) {
            }
        } else {
            mStreamer.startAudioCapture();
        }
    }

    protected void startVideoCapture() {
        if (mStreamer == null) {
            return;
        }

        mStreamer.startVideoCapture();
    }


    /**
     * Closes any open dialog before showing the new one, and shows nothing while finishing.
     */
    protected void showDialog(AlertDialog.Builder builder) {
        if (!isFinishing()) {
            dismissDialog();
            mAlert = builder.show();
        }
    }

    private void dismissDialog() {
        if (mAlert != null && mAlert.isShowing()) {
            mAlert.dismiss();
        }
    }
    /**
     * Each run makes one attempt while mBroadcastOn holds. On failure it posts a successor with
     * the same token and counts it. When the broadcast is off, the chain ends without
     * rescheduling.
     */
    protected class RetryRunnable implements Runnable {
        private Connection  connection;

        public RetryRunnable(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            int connectionId = -1;
            // Decremented first, so the counter matches the retries still queued.
            mRetryPending.decrementAndGet();

            if (mBroadcastOn) {
                if (canConnect()) {
                    connectionId = createConnection(connection);
                }

                if (connectionId == -1) {

                    mHandler.postAtTime(new RetryRunnable(connection), RetryRunnable.class, SystemClock.uptimeMillis() + RETRY_TIMEOUT);
                    mRetryPending.incrementAndGet();
                }
            }
        }
    }

    /**
     * record() runs after createConnections on a successful start tap. stop() runs on a stop tap
     * and when getting a connection fails.
     */
    public abstract void record();
    public abstract void stop();
}
