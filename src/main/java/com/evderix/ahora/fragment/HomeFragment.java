/*
 * Lets the user pick a video from the gallery or record one, plays it with a two-thumb seek bar
 * that marks a range, trims that range with FFmpeg into one reused file under the public Movies
 * folder, and opens an InputDialog to upload either the original or the trimmed file. A result
 * reaches onActivityResult, whose initVideoView resolves the Uri to a File, fills the info labels
 * and starts playback; the prepared player then sets the bar's range. ExecuteCommandVideo reads
 * the thumbs, runs the trim and shows the result. The noVideoCUT flag, set by the upload
 * callbacks, blocks new trims.
 */
package com.evderix.ahora.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.evderix.ahora.R;
import com.evderix.ahora.activities.HomeActivity;
import com.evderix.ahora.delegate.DelegateUpdate;
import com.evderix.ahora.delegate.InputDialogDelegate;
import com.evderix.ahora.dialogs.InputDialog;
import com.evderix.ahora.utils.Utils;
import com.evderix.ahora.view.ButtonCustom;
import com.evderix.ahora.view.TextViewCustom;
import com.evderix.ahora.view.VideoSliceSeekBar;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds all state of one edit session: the file now shown, the trimmed output file, the
 * MediaPlayer handed over by the VideoView, and the upload-in-progress flag shared by the
 * listeners.
 */
public class HomeFragment extends Fragment {

	private String TAG = "HomeFragment";
	/**
	 * Request code for both gallery pick buttons; onActivityResult treats it and VIDEO_RECORD
	 * alike, showing the player and calling initVideoView for each.
	 */
	public int VIDEO_LOAD_FROM_GALLERY = 11546;
	public int VIDEO_RECORD = 11542;
	/**
	 * Request code for the camera permission request made in onCreateView;
	 * onRequestPermissionsResult only passes the result to the superclass.
	 */
	private static final int VIDEO_CAPTURE = 456;
	private Uri uri_aux;
	/**
	 * Mirrors check_quality through its change listener and starts unchecked.
	 */
	private boolean changeQuality = false;

	//view utils
	private CheckBox check_quality;
	private CheckBox checkBoxSaveOriginal;
	private DelegateUpdate delegate;
	public AlertDialog progressDialog;
	private Activity activity;
	public RelativeLayout wrapperVideo;
	public RelativeLayout wrapperVideoCropButton;
	public LinearLayout wrapperButtons;
	public LinearLayout wrapperEdition;
	/**
	 * Handler that polls playback every 50 ms while a range plays; it is created with the
	 * fragment, so it binds to the Looper of the thread that constructs it.
	 */
	private StateObserver videoStateObserver = new StateObserver();
	private VideoSliceSeekBar videoSliceSeekBar;
	/**
	 * Player handed over by the VideoView in onPrepared; set back to null when the view reports an
	 * error.
	 */
	private MediaPlayer mediaPlayer;
	private VideoView videoView;
	public String data_string;
	private ImageView wrapperImage;
	private RelativeLayout wrapperInfoVideoCrop;

	//field utils
    private final String filePrefix = "rudo_report_";
    private final String fileExtn = ".mp4";
    private Date date = new Date();
	/**
	 * Public Movies folder; the trim output goes to its rudo subfolder.
	 */
	private File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
	/**
	 * Made lazily by the first trim task and kept afterwards.
	 */
	private File root;
	/**
	 * FFmpeg singleton, fetched once in loadFFMpegBinary.
	 */
	private FFmpeg ffmpeg;
	/**
	 * File behind the video now shown; it is the input of every trim and the file the upload
	 * button sends.
	 */
	private File videoOriginal;
	/**
	 * True while an upload reports progress or after the dialog's skip; the cut button refuses to
	 * start a trim while it is set.
	 */
	public boolean noVideoCUT = false;
	/**
	 * One output file reused by every trim; the -y in the command lets ffmpeg overwrite it.
	 */
	private File videoCrop;

	//buttons
	private ButtonCustom load, record;
	private ButtonCustom reload;
	private ButtonCustom cutVideo;
	private ButtonCustom back;
	private ButtonCustom upload;
	private ButtonCustom uploadCutVideo;
	private ImageView play;
	private ImageView pause;

	//info details
	private TextViewCustom titleVideo, titleVideoCrop;
	private TextViewCustom currentDate;
	private TextViewCustom totalDate;
	private TextViewCustom sizeVideo;
	private TextViewCustom sizeVideoCrop;
	private TextViewCustom durationVideo;
	private TextViewCustom durationVideoCrop;

	//meta-data video
	private String title;

	public HomeFragment() {}

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the fragment's whole life; onCreateView and every listener use it as context
		// and cast it to HomeActivity, so onAttach must run before onCreateView.
		this.activity = activity;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view	= inflater.inflate(R.layout.home_fragment, container, false);
		load 		= (ButtonCustom)view.findViewById(R.id.button_load);
		reload 		= (ButtonCustom)view.findViewById(R.id.button_reload);
		record 		= (ButtonCustom)view.findViewById(R.id.button_record);
		cutVideo 	= (ButtonCustom)view.findViewById(R.id.button_cortar);
		upload 		= (ButtonCustom)view.findViewById(R.id.button_subir);
		uploadCutVideo = (ButtonCustom)view.findViewById(R.id.button_subir_videocrop);
		back 		= (ButtonCustom)view.findViewById(R.id.button_volver);

		videoView = (VideoView)view.findViewById(R.id.videoView);
		wrapperVideo = (RelativeLayout)view.findViewById(R.id.wrapper_video);
		wrapperButtons = (LinearLayout)view.findViewById(R.id.wrapper_buttons);
		wrapperEdition = (LinearLayout)view.findViewById(R.id.wrapper_edition);

		play = (ImageView)view.findViewById(R.id.play);
		pause = (ImageView)view.findViewById(R.id.pause);

		videoSliceSeekBar = (VideoSliceSeekBar)view.findViewById(R.id.seek_bar);

		//info details video original
		titleVideo = (TextViewCustom)view.findViewById(R.id.title_video);
		titleVideoCrop = (TextViewCustom)view.findViewById(R.id.title_videocrop);
		sizeVideo = (TextViewCustom)view.findViewById(R.id.size_video);
		sizeVideoCrop = (TextViewCustom) view.findViewById(R.id.size_video_crop);
		durationVideo = (TextViewCustom)view.findViewById(R.id.duration_video);
		durationVideoCrop = (TextViewCustom) view.findViewById(R.id.duration_video_crop);
		currentDate = (TextViewCustom)view.findViewById(R.id.current_date);
		totalDate = (TextViewCustom)view.findViewById(R.id.total_date);

		wrapperImage = (ImageView)view.findViewById(R.id.wrapper_image);

		//checkbox
		checkBoxSaveOriginal = (CheckBox)view.findViewById(R.id.checkbox_save_copy);
		// Saving a copy starts checked.
		checkBoxSaveOriginal.setChecked(true);
		check_quality = (CheckBox)view.findViewById(R.id.check_calidad);
		check_quality.setChecked(changeQuality);

		//spinner
		progressDialog = new SpotsDialog(activity);
		wrapperInfoVideoCrop = (RelativeLayout)view.findViewById(R.id.wrapper_info_videocrop);
		wrapperVideoCropButton = (RelativeLayout)view.findViewById(R.id.wrapper_videocrop_button);
		// The trimmed-file upload button stays hidden until a trim finishes.
		wrapperVideoCropButton.setVisibility(View.GONE);

		// Asks for the camera permission only when it is missing and no rationale should be shown;
		// in the rationale case nothing is requested here.
		if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if(!ActivityCompat.shouldShowRequestPermissionRationale(activity,Manifest.permission.CAMERA)) {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, VIDEO_CAPTURE);
			}
		}
		
		// Wired last, after every view above has been looked up, since the listeners use them.
		attachListener();
		return view;
	}

	public void attachListener() {
		// Starts loading the FFmpeg binary before any trim can be asked for.
		loadFFMpegBinary();
		check_quality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				changeQuality = isChecked;
			}
		});

		//cargar datos de la galeria del celular
		load.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// title and videoOriginal get a yyyyMMdd_HHmmss name here, but initVideoView
					// replaces videoOriginal with the file behind the picked Uri once a result
					// comes back.
					title = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4";
					videoOriginal = new File(Environment.getExternalStorageDirectory(),title);

					//forma de cargar video desde la galeria
					Uri data = Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath());
					Intent intent   = new Intent(Intent.ACTION_PICK, null).setDataAndType(data, "video/*");
					intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

					startActivityForResult(intent, VIDEO_LOAD_FROM_GALLERY);
					// Shown after the picker starts; onActivityResult dismisses it when the pick
					// is cancelled, and the playback path dismisses it otherwise.
					progressDialog.show();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		//recargar video
		reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Works like the load button but picks from the MediaStore video collection, and
				// it leaves videoOriginal unchanged until a result arrives.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				intent.setType("video/*");
				startActivityForResult(intent , VIDEO_LOAD_FROM_GALLERY);
				progressDialog.show();
			}
		});

		//grabar video con la camara
		record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Recording shows no spinner; its result goes through the same onActivityResult
				// path as a gallery pick.
				Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				startActivityForResult(videoIntent, VIDEO_RECORD);
			}
		});

		wrapperImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the image over the video toggles between play and pause.
				if(videoView != null) {
					performVideoViewClick();
				}
			}
		});

		//cortar el video seleccionado
		cutVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// A trim is refused while an upload is running.
					if (!noVideoCUT) {
						progressDialog.show();
						// The task starts half a second after the spinner shows, on the timer's
						// own thread; the cancel inside run ends that timer after its single run.
						Timer timer = new Timer();
						TimerTask timerTask = new TimerTask() {
							@Override
							public void run() {
								ExecuteCommandVideo executeCommandVideo = new ExecuteCommandVideo();
								// Thumb positions are in milliseconds and are read when the timer
								// fires, not when the button is tapped.
								executeCommandVideo.setStar(videoSliceSeekBar.getLeftProgress());
								executeCommandVideo.setEnd(videoSliceSeekBar.getRightProgress());
								// SERIAL_EXECUTOR runs trim tasks one after another.
								executeCommandVideo.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
								timer.cancel();
							}
						};
						timer.schedule(timerTask, 500);
					} else {
						Toast.makeText(activity, "Ya hay un proceso ejecutandose espera a que termine ", Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		//volver al home
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Restarts HomeActivity with a fade and finishes the current activity, which drops
				// this session's state.
				Intent intent = new Intent(activity, HomeActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				activity.finish();
			}
		});

		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Nothing happens until a video has been loaded.
				if (videoOriginal != null) {
					final InputDialog dialog = InputDialog.newInstance();
					dialog.setVideo(videoOriginal);
					dialog.setOnProgres(new InputDialog.OnProgres() {
						@Override
						public void getProgress(int progress) {
							// Each progress report shows the percentage on HomeActivity and marks
							// an upload as running; a failed cast or missing view is only printed.
							try {
								((HomeActivity) activity).porcentaje.setText(progress + "%");
								noVideoCUT = true;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						@Override
						public void done() {
							try {
								noVideoCUT = false;
								((HomeActivity) activity).wrapperPorcentaje.setVisibility(View.GONE);
								// On success the shared Utils.SERVICE_MANAGER is also cleared; on
								// failure only the flag is cleared and the percentage panel
								// hidden.
								Utils.SERVICE_MANAGER = null;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						@Override
						public void failed() {
							try {
								noVideoCUT = false;
								((HomeActivity) activity).wrapperPorcentaje.setVisibility(View.GONE);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
					dialog.setDelegate(new InputDialogDelegate() {
						@Override
						public void done(String description, int tipo, int processTime, android.hardware.Camera.Size size) {
							// Confirming calls delegate.upload only when setDelegate has supplied
							// a delegate; without one the dialog just closes and the flag stays as
							// it was.
							dialog.dismiss();
							if (delegate != null) {
								noVideoCUT = false;
								delegate.upload();
								Utils.SERVICE_MANAGER = null;
							}
						}

						@Override
						public void not() {
							dialog.dismiss();
						}

						@Override
						public void skip() {
							dialog.dismiss();
							try {
								// Skipping closes the dialog, marks an upload as running and shows
								// HomeActivity's percentage panel.
								noVideoCUT = true;
								((HomeActivity) activity).wrapperPorcentaje.setVisibility(View.VISIBLE);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
					dialog.show(activity.getFragmentManager(), "");
				}
			}
		});

		//subir videocortado
		uploadCutVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Follows the same flow as the original's upload but for the trimmed file;
				// videoCrop exists only after a trim task has run its onPreExecute.
				if(videoCrop != null) {
					final InputDialog dialog = InputDialog.newInstance();
					dialog.setVideo(videoCrop);
					dialog.setOnProgres(new InputDialog.OnProgres() {
						@Override
						public void getProgress(int progress) {
							try {
								noVideoCUT = true;
								((HomeActivity) activity).porcentaje.setText(progress + "%");
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						@Override
						public void done() {
							try {
								noVideoCUT = false;
								((HomeActivity) activity).wrapperPorcentaje.setVisibility(View.GONE);
								Utils.SERVICE_MANAGER = null;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						@Override
						public void failed() {
							try {
								noVideoCUT = false;
								((HomeActivity) activity).wrapperPorcentaje.setVisibility(View.GONE);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
					dialog.setDelegate(new InputDialogDelegate() {
						@Override
						public void done(String description, int tipo, int processTime, android.hardware.Camera.Size size) {
							dialog.dismiss();
							if (delegate != null) {
								noVideoCUT = false;
								delegate.upload();
								Utils.SERVICE_MANAGER = null;
							}

						}

						@Override
						public void not() {
							dialog.dismiss();
						}

						@Override
						public void skip() {
							dialog.dismiss();
							try {
								noVideoCUT = true;
								((HomeActivity) activity).wrapperPorcentaje.setVisibility(View.VISIBLE);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
					dialog.show(activity.getFragmentManager(), "");

				}

			}
		});

	}

	//carga el binario de ffmpeg
	private void loadFFMpegBinary() {
		try {
			// The singleton is fetched once, but the binary load is requested on each call.
			if(ffmpeg == null) {
				Log.e(TAG, "ffmpeg : era nulo");
				ffmpeg = FFmpeg.getInstance(activity);
			}
			// A failed load and an unsupported device are both swallowed here, and nothing records
			// the outcome.
			ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
				@Override
				public void onFailure() {}

				@Override
				public void onSuccess() {
					Log.e(TAG, "ffmpeg : correct Loaded");
				}
			});
		} catch (FFmpegNotSupportedException e) {
		} catch (Exception ex) {
			Log.e(TAG, "Exception no controlada : "+ex );
		}
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Any result other than RESULT_OK just closes the spinner the pick buttons opened.
			if (resultCode == Activity.RESULT_OK) {
				// A null data Intent throws here and ends in the catch, which also closes the
				// spinner.
				data_string = data.getDataString();
				// Info about an earlier trim is hidden once a new video arrives.
				if(wrapperInfoVideoCrop.getVisibility() == View.VISIBLE) {
					wrapperInfoVideoCrop.setVisibility(View.GONE);
				}
				if (requestCode == VIDEO_LOAD_FROM_GALLERY) {
					wrapperVideo.setVisibility(View.VISIBLE);
					wrapperButtons.setVisibility(View.GONE);
					wrapperEdition.setVisibility(View.VISIBLE);
					initVideoView(data.getData());
				} else if (requestCode == VIDEO_RECORD) {
					wrapperVideo.setVisibility(View.VISIBLE);
					wrapperButtons.setVisibility(View.GONE);
					wrapperEdition.setVisibility(View.VISIBLE);
					initVideoView(data.getData());
				}
			} else {
				progressDialog.dismiss();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			progressDialog.dismiss();
		}
	}


	/**
	 * Attaches the Uri to the VideoView, resolves it to a File for the info labels and trimming,
	 * and starts playback; the listeners set here fire later, once the player is prepared or
	 * fails.
	 */
	public void initVideoView(Uri data) {
		videoView.setVideoURI(data);
		uri_aux = data;
		videoOriginal = getTheRealFile(uri_aux);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mediaPlayer) {
				// Thumb moves are shown as mm:ss in the start and end labels.
				videoSliceSeekBar.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {
					@Override
					public void SeekBarValueChanged(int leftThumb, int rightThumb) {
						currentDate.setText(getTimeForTrackFormat(leftThumb, true));
						totalDate.setText(getTimeForTrackFormat(rightThumb, true));
					}

					@Override
					public void SeekBlock(boolean block) {
					}
				});

				HomeFragment.this.mediaPlayer = mediaPlayer;
				// The range covers the whole video: left thumb at 0, right at the duration, a
				// minimum gap of 0 so the thumbs may meet, and a maximum gap of the full length.
				videoSliceSeekBar.setMaxValue(mediaPlayer.getDuration());
				videoSliceSeekBar.setLeftProgress(0);
				videoSliceSeekBar.setRightProgress(mediaPlayer.getDuration());
				videoSliceSeekBar.setProgressMinDiff(0);
				videoSliceSeekBar.setProgressMaxDiff(mediaPlayer.getDuration());
				progressDialog.dismiss();
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				if (mediaPlayer != null) {
					Log.e("Error video view","-> "+extra);
					Log.e("Error video view","-> "+what);
					// The player is the view's own: the view releases it and lets go of it
					HomeFragment.this.mediaPlayer = null;
					videoView.stopPlayback();

					if(progressDialog != null) {
						progressDialog.dismiss();
					}

				}
				// Returning false lets VideoView go on with its own error handling.
				return false;
			}
		});
		// Runs before the player is prepared and reads the file with its own MediaPlayer.
		loadDataVideo(videoOriginal);
		// isPlaying is false right after setVideoURI, so this takes the start branch, and
		// VideoView begins playing once it is prepared.
		performVideoViewClick();
	}



	/*
	loadDataVideo -> obtiene los datos asociados al video
	 */
	public void loadDataVideo(File data) {
		try {
			float size = 0;
			title = data.getName();
			titleVideo.setText(title);
			// length()/1024 is long division, so partial kilobytes are dropped before the float;
			// 800,000 bytes gives 781 and shows 781.0 kb, while 5,242,880 bytes gives 5120, which
			// is 1000 or more and shows 5.0 mb.
			size = new File(data.getPath()).length()/1024;

			if(size < 1000) {
				sizeVideo.setText(size+" kb");
			} else {
				size = size / 1024;
				sizeVideo.setText(size+" mb");
			}

			// A separate player reads the duration synchronously; the descriptor may be closed
			// once setDataSource returns, and the player is released after use. Any failure is
			// only printed and leaves the old labels in place.
			MediaPlayer mp = new MediaPlayer();
			FileInputStream fs = new FileInputStream(data);
			FileDescriptor fd = fs.getFD();
			mp.setDataSource(fd);
			fs.close();
			mp.prepare();

			durationVideo.setText(getTimeForTrackFormat(mp.getDuration(), true));
			mp.release();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	loadDataVideoCrop -> obtiene info del video cortado
	 */
	public void loadDataVideoCrop(File data) {
		// Uses the same size and duration steps as loadDataVideo but writes the trimmed file's
		// labels, and it leaves title unchanged.
		try {
			float size;
			titleVideoCrop.setText(data.getName());
			size = new File(data.getPath()).length()/1024;

			if(size < 1000) {
				sizeVideoCrop.setText(size+" kb");
			} else {
				size = size / 1024;
				sizeVideoCrop.setText(size+" mb");
			}

			MediaPlayer mp = new MediaPlayer();
			FileInputStream fs = new FileInputStream(data);
			FileDescriptor fd = fs.getFD();
			mp.setDataSource(fd);
			fs.close();
			mp.prepare();

			durationVideoCrop.setText(getTimeForTrackFormat(mp.getDuration(), true));
			mp.release();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


    /*
    START SERVICE NATIVE
     */

	public class ExecuteCommandVideo extends AsyncTask<String, Integer, Void> {


		/**
		 * Command text used only in the log lines; the argument array actually run is
		 * complexCommand.
		 */
		private String command = "";
		/**
		 * Set true by a successful ffmpeg run and never reset by this task.
		 */
		public boolean is_video_generated_ = false;

		/**
		 * Bitrates in the kilobit form ffmpeg takes for -b:v; bitrate starts at the lowest.
		 */
		public static final String QUALITY_1 = "500k";
		public static final String QUALITY_2 = "1000k";
		public static final String QUALITY_3 = "1500k";
		public static final String QUALITY_4 = "2000k";
		public static final String QUALITY_5 = "2500k";
		public static final String QUALITY_6 = "3000k";
		public static final String QUALITY_7 = "3500k";
		private String bitrate = QUALITY_1;
		/**
		 * Argument array handed to ffmpeg.execute; only getCommand(int, int) fills it.
		 */
		private String[] complexCommand;

		private static final String AUTHORITY_FORMAT = "%s.fileprovider";
		/**
		 * -1 means not set; the cut button sets both from the seek bar before the task runs.
		 */
		private int star = -1;
		private  int end = -1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// The rudo folder under Movies is made on this fragment's first trim and kept
				// afterwards.
				if (root == null) {
					root = new File(moviesDir, "rudo");
					if (!root.exists()) {
						root.mkdirs();
					} else {
						if (root.delete()) {
							root.mkdirs();
						}
					}
				}

				// The output file is made once and reused, so later trims overwrite it.
				if(videoCrop == null) {
					videoCrop = new File(root, filePrefix + "video_cut" + fileExtn);
					if (!videoCrop.exists()) {
						videoCrop.createNewFile();

					} else {
						if (videoCrop.delete()) {
							videoCrop.createNewFile();
						}
					}
				}

				// With both thumbs known the stream-copy trim array is built; otherwise only the
				// re-encode text is made and complexCommand keeps its previous value.
				if(end != -1 && star != -1) {
					command = getCommand(star, end);
					Log.e("command", "-> "+command);
				} else {
					command = getCommand();
					Log.e("command", "-> "+command);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		private String getCommand(int star, int end) {
			// Seconds come from integer division of milliseconds, so fractions are dropped: a left
			// thumb at 12,500 and a right one at 47,300 give -ss 12 and -t 34. -ss before -i seeks
			// the input, -y overwrites videoCrop, and -c copy keeps the streams without
			// re-encoding. The empty return leaves the logged command blank.
			complexCommand = new String[]{"-ss", "" + (star / 1000), "-y", "-i", videoOriginal.getAbsolutePath(), "-t", "" + ((end - star) / 1000),
						"-c", "copy", videoCrop.getAbsolutePath()};
			return "";
		}

		private String getCommand() {
			return "-i -loglevel debug "+videoOriginal.getAbsolutePath()+" -vcodec libx264 -preset:v fast -b:v 1800k"+videoCrop.getAbsolutePath();
		}


		@Override
		protected Void doInBackground(String... strings) {

			try {


				// execute starts the command and returns; the handler reports its outcome, and
				// onFinish follows both success and failure, so the trimmed info and upload button
				// appear in both cases.
				ffmpeg.execute(complexCommand, new ExecuteBinaryResponseHandler() {
					@Override
					public void onFailure(String s) {
						// Failure closes the spinner and shows an error toast.
						progressDialog.dismiss();
						Toast.makeText(activity, "Error al cortar y comprimir el video", Toast.LENGTH_LONG).show();
						Log.e(TAG, "onFailure command : "+s);
					}

					@Override
					public void onSuccess(String s) {
						is_video_generated_ = true;
						Toast.makeText(activity, "Video cortado", Toast.LENGTH_LONG).show();
						Log.e(TAG, "onSuccess command : "+s);
					}

					@Override
					public void onProgress(String s) {
						Log.e(TAG, "onProgress command : "+s);
					}

					@Override
					public void onStart() {
						Log.e(TAG, "Started command : "+command);
					}

					@Override
					public void onFinish() {
						Log.e(TAG, "Finished command : "+command);
						loadDataVideoCrop(videoCrop);

						wrapperVideoCropButton.setVisibility(View.VISIBLE);
						wrapperInfoVideoCrop.setVisibility(View.VISIBLE);
						progressDialog.dismiss();
					}
				});

			} catch (FFmpegCommandAlreadyRunningException ex) {
				// A command that is already running is only logged, and nothing here closes the
				// spinner.
				Log.e("FFmpegRunningException"," -> ");
			}
			return null;
		}

		/**
		 * Left thumb position in milliseconds.
		 */
		public void setStar(int star) {
			this.star = star;
		}

		/**
		 * Right thumb position in milliseconds.
		 */
		public void setEnd(int end) {
			this.end = end;
		}

	}

	//    END SERVICE NATIVE


    /*
    VIDEO MANAGER
     */

	private void performVideoViewClick() {
		// Pausing frees the slice thumbs and removes the playback marker. Starting seeks to the
		// left thumb, so playback always begins at the start of the chosen range, and locks the
		// slice until the observer sees the end.
		if (videoView.isPlaying()) {
			videoView.pause();
			videoSliceSeekBar.setSliceBlocked(false);
			videoSliceSeekBar.removeVideoStatusThumb();
			animationPause();
		} else {
			videoView.seekTo(videoSliceSeekBar.getLeftProgress());
			videoView.start();
			videoSliceSeekBar.setSliceBlocked(true);
			videoSliceSeekBar.videoPlayingProgress(videoSliceSeekBar.getLeftProgress());
			videoStateObserver.startVideoProgressObserving();
			animationPlay();
		}
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * minutes is not capped at 59 and seconds always take two digits: 125,000 ms gives 2 and 5,
	 * shown as 02:05 with the flag and 2:05 without it; 725,000 ms gives 12:05 either way.
	 */
	public static String getTimeForTrackFormat(int timeInMillis, boolean display2DigitsInMinsSection) {
		int minutes = timeInMillis / (60 * 1000);
		int seconds = (timeInMillis - minutes * 60 * 1000) / 1000;

		String result = display2DigitsInMinsSection && minutes < 10 ? "0" : "";
		result += minutes + ":";

		if (seconds < 10) {
			result += "0" + seconds;
		} else {
			result += seconds;
		}

		return result;
	}

	/**
	 * Reads the file path the MediaStore DATA column gives for the Uri; if the cursor is null,
	 * empty or holds no value, the content is copied to the cache instead.
	 */
	private File getTheRealFile(Uri selectedVideo) {
		String[] filePathColumn = {MediaStore.Video.Media.DATA};
		Cursor cursor = activity.getContentResolver().query(selectedVideo, filePathColumn, null, null, null);
		String videoPath = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				videoPath = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		if (videoPath == null || videoPath.isEmpty()) {
			// No path behind the Uri (a file:// Uri or a provider without the column): its content
			// is copied to a file of the app's cache.
			File file = new File(activity.getCacheDir(), new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + fileExtn);
			try {
				// When opening the stream fails, the error is printed and the returned File may
				// not exist.
				storeFile(activity.getContentResolver().openInputStream(selectedVideo), file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return file;
		}
		return new File(videoPath);
	}

	// Write the input stream to the given file
	@SuppressWarnings({"CharsetObjectCanBeUsed", "TryFinallyCanBeTryWithResources"})
	private void storeFile(InputStream inputStream, File file) {
		// Copies in 1 KB chunks until read returns -1. The output is closed in the inner finally
		// and the input in the outer finally, whether or not the copy succeeds; errors are
		// printed, not thrown, so a partial file can remain.
		try {
			final OutputStream outputStream = new FileOutputStream(file);
			try {
				try {
					byte[] buffer = new byte[1024];
					int length;
					while ((length = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, length);
					}
					outputStream.flush();
				} finally {
					outputStream.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the play icon and fades it from opaque to clear over 800 ms, then hides both icons;
	 * pause is hidden at the start so only one icon shows.
	 */
	private void animationPlay() {
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(play, View.ALPHA, 1f, 0f);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		animatorSet.setDuration(800);
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				pause.setVisibility(View.GONE);
				play.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				play.setVisibility(View.GONE);
				pause.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animator) {}

			@Override
			public void onAnimationRepeat(Animator animator) {}
		});
		animatorSet.playTogether(objectAnimator);
		animatorSet.start();
	}

	/**
	 * Does for the pause icon what animationPlay does for the play icon.
	 */
	private void animationPause() {
		ObjectAnimator objectAnimatorPause = ObjectAnimator.ofFloat(pause, View.ALPHA, 1f, 0f);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		animatorSet.setDuration(800);
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				pause.setVisibility(View.VISIBLE);
				play.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				pause.setVisibility(View.GONE);
				play.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animator) {}

			@Override
			public void onAnimationRepeat(Animator animator) {}
		});
		animatorSet.playTogether(objectAnimatorPause);
		animatorSet.start();
	}

	//init observer for play video
	private class StateObserver extends Handler {
		/**
		 * Keeps a second polling chain from starting while a message is already queued.
		 */
		private boolean alreadyStarted = false;

		//Anonymous class implementation
		private Runnable observerWork = new Runnable() {
			@Override
			public void run() {
				startVideoProgressObserving();
			}
		};

		private void startVideoProgressObserving() {
			if (!alreadyStarted) {
				alreadyStarted = true;
				sendEmptyMessage(0);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// Cleared first so the delayed observerWork can queue the next message.
			alreadyStarted = false;
			videoSliceSeekBar.videoPlayingProgress(videoView.getCurrentPosition());
			// Polls every 50 ms while the video plays and is before the right thumb; with the
			// right thumb at 30,000 ms, a position of 30,020 takes the else branch, which pauses
			// and frees the slice. A pause by the user also ends the chain here.
			if (videoView.isPlaying() && videoView.getCurrentPosition() < videoSliceSeekBar.getRightProgress()) {
				postDelayed(observerWork, 50);
			} else {
				if(videoView.isPlaying()) {
					videoView.pause();
				}
				videoSliceSeekBar.setSliceBlocked(false);
				videoSliceSeekBar.removeVideoStatusThumb();
			}
		}
	}

	/**
	 * The delegate is read only by the confirm callbacks of the two upload dialogs.
	 */
	public void setDelegate(DelegateUpdate _delegate) {
		this.delegate = _delegate;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
