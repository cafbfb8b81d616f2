/*
 * Runs a full-screen camera screen that previews the camera and broadcasts it through the shared
 * RtmpStreamer singleton, while CameraManager holds the camera itself. onCreate keeps the device
 * awake, lists the camera sizes to pick a default size and bitrate, takes and rotates the camera,
 * then starts streamer setup on a background task. The surface callbacks attach the preview and
 * apply the screen orientation. The record button asks once for a title, pushes the chosen size
 * and bitrate into the streamer and starts it; stop, pause and the state callback end or reset it.
 * is_live, the default size fields and nameString are shared by the click handlers and decide
 * which buttons and animations show.
 */
package com.evderix.ahora.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.evderix.ahora.R;
import com.evderix.ahora.delegate.InputDialogDelegate;
import com.evderix.ahora.dialogs.InputDialog2;
import com.evderix.ahora.dialogs.SettingDialog;
import com.evderix.ahora.utils.SystemUtils;
import com.evderix.ahora.utils.UserPreference;
import com.evderix.ahora.view.TextViewCustom;

import eu.ixvetix.streamer.CameraPreview;
import eu.ixvetix.streamer.CustomLogger;
import eu.ixvetix.streamer.RtmpStreamer;
import eu.ixvetix.streamer.manager.CameraManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecorderActivity extends Activity implements RtmpStreamer.StreamerStateCallback, SurfaceHolder.Callback{

    private static final String 		TAG="CameraFragment";
    /**
     * Target of the broadcast; handed to the streamer's init each time initCameraParm runs.
     */
    private String				streamUrl = SystemUtils.rtmpUrl("rtmp://203.0.113.10/test/ok/livestream1");
    /**
     * Width, height and bitrate handed to init; obtainCameraResolutions overwrites all three, so
     * 2000 only stays when the camera lists no sizes.
     */
    private int 			defaultHeight,defaultBitRate = 2000,defaultWidth;
    private CameraPreview 		preview;
    private ImageView 			record,stop,ic_setting;
    private Button 				flipCameraButton,micCameraButton;
    private TextViewCustom      live;
    private String 				idUser,nameString="";
    private Spinner             spinner_resolution;
    private SurfaceView 		surfaceView;
    /**
     * is_live is set by the record and stop buttons and gates the settings dialog and the live
     * pulse; is_enable_mic tracks which mic icon shows.
     */
    private boolean             is_live,is_enable_mic = true;
    /**
     * Camera sizes keyed by their index in the list CameraManager returned.
     */
    private HashMap<Integer, Camera.Size> resolutions;
    private long 				startTime,endTime,takenTime;
	/**
	 * Bitrate tiers picked by getDefaultBitRate from the pixel count of a size, smallest tier
	 * first.
	 */
	private int 		bitrate_quality[] = new int[]{500,750,1000,2500,5000};
	private List<Camera.Size> 			resoluciones_lista = new ArrayList<>();
    /**
     * Last size applied; starts as the last listed size and is passed to the settings dialog as
     * its preselection.
     */
    private Camera.Size                defaultSize = null;
    private PowerManager.WakeLock       wakeLock;

    public final int 			ORIENTATION_PORTRAIT	= 1,ORIENTATION_LANDSCAPE = ORIENTATION_PORTRAIT;
    @SuppressWarnings("deprecation")

    /**
     * CHANGE STATE
     * @param id
     */
    @Override
    public void event(int id) {
        // The streamer reports its state as a number; 1 to 4 and 6 are only logged here, while 5
        // (stopped) resets the shared instance.
        if (id == 1) {
            CustomLogger.log(TAG, String.format("streamer is ready"));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        } else if (id == 2) {
            CustomLogger.log(TAG, String.format("streamer is starting"));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        } else if (id == 3) {
            CustomLogger.log(TAG, String.format("streamer is streaming"));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        } else if (id == 4) {
            CustomLogger.log(TAG, String.format("streamer is stopping"));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        } else if (id == 5) {
            CustomLogger.log(TAG, String.format("streamer is stopped"));
            // Unlike the other states, this runs on whichever thread made the callback, not
            // through runOnUiThread.
            RtmpStreamer.getInstance().reset();
        } else if (id == 6) {
            CustomLogger.log(TAG, String.format("streamer is in invalid state"));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The title bar must be dropped before setContentView; the window flags let the screen
        // wake, stay on and show above the lock screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.camera_fragment);
        spinner_resolution = findViewById(R.id.spinner_resolution);
        ic_setting = findViewById(R.id.ic_settings);
        idUser = UserPreference.getTokenRudo(RecorderActivity.this);


        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // Keeps the screen fully awake, and turns it on when acquired, until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wakeLock.acquire();

        // A missing token, empty or "-1", is replaced by a fixed fallback id.
        if(idUser.isEmpty() || idUser.equals("-1")){
            idUser = "rudo-user";
        }
        Log.e("URL Stramer","-> "+ streamUrl);
        // Order matters: the views must exist before listeners attach, and obtainCameraResolutions
        // fills the default width, height and bitrate that initCameraParm below hands to the
        // streamer.
        inflateUIWidgets();
        obtainCameraResolutions(false);
        attachListeners();

        // The camera is taken here and held until onDestroy releases it; the surface callbacks and
        // the flip button all reach it through CameraManager.
        CameraManager.getInstance().aquireCamera(false);
        Camera.Parameters 				parameters 	= CameraManager.getInstance().getCamera().getParameters();
        try{
            //rotacionar camara
            parameters.set("orientation", "portrait");
            // Portrait is assumed at start, with 90 degrees for both the picture rotation and the
            // on-screen preview; the surface callbacks redo this from the real orientation.
            parameters.setRotation(90);
            CameraManager.getInstance().getCamera().setDisplayOrientation(90);
            CameraManager.getInstance().getCamera().setParameters(parameters);
        }catch (Exception e) {
            e.printStackTrace();
            Log.e("surfaceCreated", "error" + e.getMessage());
        }

        initCameraParm();
        // Finished recordings go to the Download folder of external storage; the path ends with a
        // separator.
        String movieDirectorypath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download" + File.separator;
        RtmpStreamer.getInstance().setMovieDirectory(movieDirectorypath);

        // The streamer reports the start and end of movie creation; both are only logged.
        RtmpStreamer.getInstance().setMovieCreatorCallBack(new RtmpStreamer.MovieCreatorCallBack() {
            @Override
            public void movieCreationStarted() {
                Log.e(TAG, "started movie creation");
            }

            @Override
            public void movieCreationEnded(String movieFile) {
                Log.e(TAG, "finish movie: " + movieFile);
            }
        });

    }

    /**
     * Each call starts a fresh init with whatever bitrate, width and height the fields hold at
     * that moment, so callers set those fields first.
     */
    public void initCameraParm(){
        AsyncTask<String, Void, Void> mAsyncTask = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                try {
                    // An UnsatisfiedLinkError, thrown when native code can't be linked, is printed
                    // and the task still finishes normally.
                    RtmpStreamer.getInstance().init(streamUrl, defaultBitRate, 50, 10000,defaultWidth,defaultHeight, RecorderActivity.this, RecorderActivity.this);

                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the UI thread, so preview stays null until this point. The
                // flip button passes preview to flipCamera and can do so before init has finished.
                // A screen destroyed before init finished has released the camera: no preview then.
                if (CameraManager.getInstance().getCamera() == null) {
                    return;
                }
                // A new preview object is made each time an init completes and replaces the
                // earlier one.
                preview 			= new CameraPreview(RecorderActivity.this);
                Log.e(TAG,"1"+" camera size, width:" + CameraManager.getInstance().getCamera().getParameters().getPreviewSize().width + ", height: " + CameraManager.getInstance().getCamera().getParameters().getPreviewSize().height);
            }
        };
        // Runs all async task in parallel
        mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Registering this activity as the holder's callback is what makes surfaceCreated and
     * surfaceChanged start the camera preview.
     */
    private void inflateUIWidgets() {
        surfaceView 			= (SurfaceView) findViewById(R.id.surfaceView);

        surfaceView.getHolder().addCallback(this);
        record					= (ImageView)findViewById(R.id.recordButton);
        stop                    = findViewById(R.id.recordStop);
        flipCameraButton 		= (Button) findViewById(R.id.flip_camera_button);
        micCameraButton 		= (Button) findViewById(R.id.mic_camera_button);
        live                    = findViewById(R.id.text_live);
        live.setType(TextViewCustom.BOLD);
    }

    private void attachListeners() {

        // The settings dialog opens with the current size preselected when one is known.
        ic_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingDialog fd = new SettingDialog();
                fd.setTitle( "Configuración" );
                if(defaultSize != null){
                    fd.setDefaultSize(defaultSize );
                }
                fd.setDelegate(new InputDialogDelegate() {
                    @Override
                    public void done(String title, int height, int width, Camera.Size size) {
                        // New settings are applied only while live. They replace the bitrate
                        // (derived from the chosen size), the size, the height and the width,
                        // then init is re-run with them.
                        if(is_live) {
                            defaultBitRate = getDefaultBitRate(size);
                            defaultSize = size;
                            defaultHeight = height;
                            defaultWidth = width;
                            initCameraParm();
                        }
                    }

                    @Override
                    public void not() {

                    }

                    @Override
                    public void skip() {

                    }
                });
                fd.show(getFragmentManager(), "settings");

            }
        });

        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is asked for only once; after the first done it is kept in nameString
                // and later starts skip the dialog.
                if(nameString.isEmpty()) {
                    final InputDialog2 fd = new InputDialog2();
                    fd.setTitle("Título de Transmisión");
                    fd.setMessage("Ingresa el título de transmisión");
                    fd.show(getFragmentManager(), "dialogo");
                    fd.setDelegate(new InputDialogDelegate() {
                        @Override
                        public void done(String title, int height, int width, Camera.Size size) {
                            is_live = true;
                            nameString = title;
                            // The chosen size, its height and width, and its bitrate
                            // go to the streamer before it starts.
                            defaultBitRate = getDefaultBitRate(size);
                            defaultSize = size;
                            defaultHeight = height;
                            defaultWidth = width;
                            // init runs on a background thread, so startStreamer on the next line
                            // does not wait for it.
                            initCameraParm();
                            RtmpStreamer.getInstance().startStreamer();
                            live.setVisibility(View.VISIBLE);
                            animationRecordStop();
                        }

                        @Override
                        public void not() {

                        }

                        @Override
                        public void skip() {

                        }
                    });
                }else{
                    // A repeat start with a known title reuses the stored size, bitrate and stream
                    // setup without a new init.
                    is_live = true;
                    RtmpStreamer.getInstance().startStreamer();
                    live.setVisibility(View.VISIBLE);
                    // animationLive is started here, and animationRecordStop starts it as well
                    // while is_live is true.
                    animationLive();
                    animationRecordStop();
                }
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // is_live is cleared first so animationRecordStop takes its stopped branch and the
                // live pulse cancels itself at its next repeat.
                is_live = false;
                RtmpStreamer.getInstance().stopStreamer();
                live.setVisibility(View.GONE);
                animationRecordStop();
                Toast.makeText(RecorderActivity.this, "Deteniendo la transmisión ...", Toast.LENGTH_SHORT).show();
            }
        });
        flipCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // rotate
                final ObjectAnimator rotate_y= ObjectAnimator.ofFloat (flipCameraButton, View.ROTATION_Y ,0, 360);
                // A 600 ms full turn about the Y axis; the camera switch waits for onAnimationEnd
                // so it happens after the spin.
                rotate_y.setDuration(600);
                rotate_y.setInterpolator ( new AccelerateDecelerateInterpolator());
                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play ( rotate_y );
                animatorSet.start ();
                animatorSet.addListener( new Animator.AnimatorListener () {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                                            try {
                        // An IOException from the switch is shown to the user as a long toast
                        // instead of ending the screen.
                        CameraManager.getInstance().flipCamera(preview);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(RecorderActivity.this, "Cámara frontal no disponible", Toast.LENGTH_LONG).show();
                    }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });


            }
        });

        micCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Each tap flips the flag and, through muteMic, inverts the system mute state.
            if(is_enable_mic) {
                is_enable_mic = false;
                muteMic();
                final ObjectAnimator fade_out= ObjectAnimator.ofFloat (micCameraButton, View.ALPHA ,1, 0);
                fade_out.setDuration(200);
                final ObjectAnimator fade_in= ObjectAnimator.ofFloat (micCameraButton, View.ALPHA ,0, 1);
                fade_in.setDuration(200);

                final AnimatorSet show_logo = new AnimatorSet();
                // setDuration on the set overrides its children, so this fade-out lasts 400 ms
                // rather than the 200 ms set on fade_out.
                show_logo.setDuration(400);

                show_logo.play ( fade_out );
                show_logo.start ();
                show_logo.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The icon swaps while the button is fully transparent, then a fresh set
                        // fades it back in over 200 ms.
                        micCameraButton.setBackgroundResource(R.drawable.ic_mic_off_white_36dp);
                        AnimatorSet show_logo = new AnimatorSet();
                        show_logo.setDuration(200);
                        show_logo.play ( fade_in );
                        show_logo.start ();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }else{
                muteMic();
                is_enable_mic = true;
                final ObjectAnimator fade_out= ObjectAnimator.ofFloat (micCameraButton, View.ALPHA ,1, 0);
                fade_out.setDuration(200);
                final ObjectAnimator fade_in= ObjectAnimator.ofFloat (micCameraButton, View.ALPHA ,0, 1);
                fade_in.setDuration(200);

                final AnimatorSet show_logo = new AnimatorSet();
                // Here the set keeps 200 ms, so the unmute fade-out runs twice as fast as the mute
                // one.
                show_logo.setDuration(200);

                show_logo.play ( fade_out );
                show_logo.start ();
                show_logo.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        micCameraButton.setBackgroundResource(R.drawable.ic_mic_white_36dp);
                        AnimatorSet show_logo = new AnimatorSet();
                        show_logo.setDuration(200);
                        show_logo.play ( fade_in );
                        show_logo.start ();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
            }
        });
    }

    public void animationLive(){
        // Alpha goes from 0 to 1 and back again every 600 ms.
        final ObjectAnimator pulse= ObjectAnimator.ofFloat (live, View.ALPHA ,0, 1);
        pulse.setDuration(600);
        pulse.setRepeatMode ( ValueAnimator.REVERSE );
        // Pulses until the broadcast stops.
        pulse.setRepeatCount ( ValueAnimator.INFINITE );
        pulse.setInterpolator ( new AccelerateDecelerateInterpolator());

        final AnimatorSet show_logo = new AnimatorSet();
        show_logo.play ( pulse );
        // The listener sits on the repeating animator rather than the set, as repeats are reported
        // by the animator itself; each repeat checks whether the broadcast ended or the activity
        // is gone.
        pulse.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                if (!is_live || isDestroyed()) {
                    show_logo.cancel();
                }
            }
        });
        show_logo.start();
    }
    public void animationRecordStop(){
        // Both buttons are made visible first so they can cross-fade over 600 ms, and on end the
        // faded one becomes GONE. While live, record fades out, stop fades in and the live pulse
        // starts.
        if(is_live){
            record.setVisibility(View.VISIBLE);
            stop.setVisibility(View.VISIBLE);

            final ObjectAnimator fade_out= ObjectAnimator.ofFloat (record, View.ALPHA ,1, 0);
            fade_out.setDuration(600);
            fade_out.setInterpolator ( new AccelerateDecelerateInterpolator());
            final ObjectAnimator fade_in= ObjectAnimator.ofFloat (stop, View.ALPHA ,0, 1);
            fade_in.setDuration(600);
            fade_in.setInterpolator ( new AccelerateDecelerateInterpolator());

            animationLive();

            final AnimatorSet show_logo = new AnimatorSet();
            show_logo.playTogether ( fade_out,fade_in );
            show_logo.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    record.setVisibility(View.GONE);
                    stop.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            show_logo.start();

        }else{
            // When stopped, the cross-fade runs the other way, stop out and record in, and no
            // pulse is started.
            record.setVisibility(View.VISIBLE);
            stop.setVisibility(View.VISIBLE);

            final ObjectAnimator fade_out= ObjectAnimator.ofFloat (stop, View.ALPHA ,1, 0);
            fade_out.setDuration(600);
            fade_out.setInterpolator ( new AccelerateDecelerateInterpolator());
            final ObjectAnimator fade_in= ObjectAnimator.ofFloat (record, View.ALPHA ,0, 1);
            fade_in.setDuration(600);
            fade_in.setInterpolator ( new AccelerateDecelerateInterpolator());

            final AnimatorSet show_logo = new AnimatorSet();
            show_logo.playTogether ( fade_out,fade_in );
            show_logo.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    record.setVisibility(View.VISIBLE);
                    stop.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            show_logo.start();
        }
    }

    /**
     * Fills the index map and list from CameraManager's sizes; the list is appended to, not
     * cleared. The defaults are overwritten on every pass, so the last listed size wins: a list
     * ending with 1280x720 leaves 1280, 720 and 5000. An empty list leaves width and height at 0
     * and bitrate at 2000.
     */
    private void obtainCameraResolutions(boolean frontCamera) {
        List<Camera.Size> 	possibleResolutions 	= 	CameraManager.getInstance().getResolutions(frontCamera);
        resolutions 						= 	new HashMap<Integer, Camera.Size>();
        String[] 	resolutions_array 	= 	new String[possibleResolutions.size()];
        for (int i = 0; i < possibleResolutions.size() ; i++) {
            Camera.Size size = possibleResolutions.get(i);
            // Labels read like "1280 x 720".
            resolutions_array[i] = String.format("%d x %d", size.width, size.height);
            Log.e(TAG, "camera rezolution: " + size.width + "  " + size.height);
            resolutions.put(i, size);
            resoluciones_lista.add(size);
            defaultSize = size;
            defaultWidth = size.width;
            defaultHeight = size.height;
            defaultBitRate = getDefaultBitRate(size);
        }
    }

    /**
     * Compares the display's width and height: 1 (ORIENTATION_PORTRAIT) when taller, 2 when wider,
     * 3 when square; a 1080x1920 display gives 1.
     */
    public int getScreenOrientation() {
        Display 					display 	= 	getWindowManager().getDefaultDisplay();
        int orientation = 0;
        if(display.getWidth() == display.getHeight())
            orientation = 3;
        else
        if(display.getWidth() < display.getHeight())
            orientation = ORIENTATION_PORTRAIT;
        else
            orientation = 2;
        return orientation;
    }
	/**
	 * Inverts the current system microphone mute rather than setting a given state; the audio mode
	 * is switched to in-call only around the change and then restored.
	 */
	public void muteMic(){
        AudioManager audio = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        int prev=audio.getMode();

        audio.setMode(AudioManager.MODE_IN_CALL);
        audio.setMicrophoneMute(!audio.isMicrophoneMute());
        audio.setMode(prev);
    }

    @Override
    public void onBackPressed() {
        // NO_HISTORY keeps HomeActivity out of the back stack once it is left, and finish()
        // removes this screen so back can't return to it.
        Intent i = new Intent(RecorderActivity.this, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    protected void onPause() {
        // Any broadcast ends whenever the screen leaves the foreground.
        RtmpStreamer.getInstance().stopStreamer();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera's rotation is refreshed with the current orientation code each time the
        // screen comes back.
        CameraManager.getInstance().changeRotation(getScreenOrientation());
    }

    @Override
    protected void onDestroy() {
        // The wake lock and the camera taken in onCreate are let go with the screen.
        wakeLock.release();
        CameraManager.getInstance().releaseCamera();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
	// The camera can already be released when the surface appears; then nothing is done.
	if (CameraManager.getInstance().getCamera() != null) {
        Log.e("surfaceCreated","surfaceCreated");
        Camera.Parameters 				parameters 	= CameraManager.getInstance().getCamera().getParameters();
        try{
            // Only code 1 counts as portrait; 2 and 3 (square) take the landscape settings with no
            // rotation.
            if(getScreenOrientation() == ORIENTATION_PORTRAIT) {
                parameters.set("orientation", "portrait");
                parameters.setRotation(90);
                CameraManager.getInstance().getCamera().setDisplayOrientation(90);
            } else {
                parameters.set("orientation", "landscape");
                parameters.setRotation(0);
                CameraManager.getInstance().getCamera().setDisplayOrientation(0);
            }
            CameraManager.getInstance().getCamera().setParameters(parameters);
            // The preview must be bound to this holder before startPreview, or its frames have no
            // surface to draw on.
            CameraManager.getInstance().getCamera().setPreviewDisplay(holder);
            CameraManager.getInstance().getCamera().startPreview();
        }catch (Exception e) {
            e.printStackTrace();
            Log.e("surfaceCreated", "error" + e.getMessage());
        }
    }
}

@Override
public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Repeats the surfaceCreated setup on every size or format change so the rotation follows
        // the current orientation; with no camera, the null dereference is caught and logged.
        try{
        Log.e("surfaceChanged","surfaceChanged");
        Camera.Parameters 				parameters 	= CameraManager.getInstance().getCamera().getParameters();
            if(getScreenOrientation() == ORIENTATION_PORTRAIT) {
                parameters.set("orientation", "portrait");
                parameters.setRotation(90);
                CameraManager.getInstance().getCamera().setDisplayOrientation(90);
        } else {
            parameters.set("orientation", "landscape");
            parameters.setRotation(0);
            CameraManager.getInstance().getCamera().setDisplayOrientation(0);
        }
        CameraManager.getInstance().getCamera().setParameters(parameters);
        CameraManager.getInstance().getCamera().setPreviewDisplay(holder);
        CameraManager.getInstance().getCamera().startPreview();
        }catch (Exception e) {
            e.printStackTrace();
            Log.e("surfaceChanged", "error" + e.getMessage());
        }
}
    /**
     * Nothing is stopped here; the camera stays held until onDestroy releases it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
	/**
	 * Picks a tier from width times height: 320x240 = 76800 gives 500, 640x480 = 307200 gives
	 * 1000, 800x600 = 480000 gives 2500, 1280x720 = 921600 gives 5000. The ranges leave no gap, so
	 * the starting 0 is never returned.
	 */
	public int getDefaultBitRate(Camera.Size item_select){
		int bitrate = 0;
		int total = item_select.height*item_select.width;
        Log.e("total","-> "+total);
		if(total < 150000){
            bitrate = bitrate_quality[0];
        }else if(total >= 150000 && total <300000){
            bitrate = bitrate_quality[1];
        }else if(total >=300000 && total <450000) {
            bitrate = bitrate_quality[2];
        }else if(total >=450000 && total <750000){
            bitrate = bitrate_quality[3];
        }else if(total >=750000){
            bitrate = bitrate_quality[4];
        }
        Log.e("bitrate", "-> "+bitrate);
        return bitrate;
    }
}
