/*
 * Collects a title, description, tag text and folder for a video, then starts the upload service
 * and follows its broadcasts. onCreateView binds the views, uses Utils.isUploading to decide
 * whether to show the shared progress dialog at once, wires the listeners and fills the folder
 * spinner. Accepting the form registers ProgressReceiver, starts ServiceTask with the fields as
 * extras and hands the file over through Utils.VIDEO_CROP. The receiver then drives
 * ProgressDialogCustom and the optional OnProgres and InputDialogDelegate callbacks. Typing three
 * or more characters in the tag box starts a lookup whose labels become its suggestions.
 */
package com.evderix.ahora.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.evderix.ahora.R;
import com.evderix.ahora.delegate.InputDialogDelegate;
import com.evderix.ahora.models.Folder;
import com.evderix.ahora.models.Tags;
import com.evderix.ahora.service.ServiceManager;
import com.evderix.ahora.service.ServiceTask;
import com.evderix.ahora.utils.UserPreference;
import com.evderix.ahora.utils.Utils;
import com.evderix.ahora.view.EditTexCustom;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InputDialog extends DialogFragment {

    /**
     * Only newInstance assigns this, so later calls return the same dialog object, and its fields
     * keep their earlier values.
     */
    public static InputDialog instance = null;

    private Activity activity;
    private InputDialogDelegate delegate;

    private OnProgres onProgres;
    private Button mButtonAccept;
    private EditTexCustom title_box;
    private EditTexCustom description_box;
    private ServiceManager serviceManager;
    private Spinner dropdown;
    private AutoCompleteTextView autoTextView;
    private ProgressBar progressBar;
    /**
     * Sent as the "tags" extra; read from the auto-complete box when the form is accepted.
     */
    private String slug_tags = "";
    /**
     * Sent as the "cats" extra. It stays "-1" until loadData gets folders, then holds the first
     * folder's id, then the spinner's later choices.
     */
    private String id_folder = "-1";
    /**
     * The first onItemSelected call is ignored and only flips this flag. For example, a later pick
     * of position 2 sets id_folder to listFolder.get(2).getId().
     */
    private boolean is_first_time = true;
    private List<Folder> listFolder = new ArrayList<>();
    private ArrayAdapter adapter;


    public static InputDialog newInstance() {
        if (instance == null)
            instance = new InputDialog();

        return instance;

    }

    /**
     * The no-title style is set in the constructor so it is in place before the dialog is built.
     */
    public InputDialog() {
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This activity is used for toasts, receiver registration, starting the service and
        // ServiceManager. It is set before onCreateView runs.
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_input, container,
                false);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progress);
        title_box = (EditTexCustom) rootView.findViewById(R.id.title);
        description_box = (EditTexCustom) rootView.findViewById(R.id.description);
        mButtonAccept = (Button) rootView.findViewById(R.id.button_accept);
        dropdown = (Spinner)rootView.findViewById(R.id.spinner);
        autoTextView = (AutoCompleteTextView)rootView.findViewById(R.id.autoCompleteTextView);
        // A new progress dialog is used for a fresh upload; the else branch below swaps it for the
        // shared instance.
        progresCustom = new ProgressDialogCustom();
        serviceManager = new ServiceManager(activity);
        // Each view creation gets a new receiver, replacing the one made when the field was
        // initialized.
        rcv = new ProgressReceiver();
        // While no upload runs, this manager goes to Utils.SERVICE_MANAGER for the upload service,
        // and onDestroy clears it again unless an upload was started. While one runs, this else
        // branch clears the boxes and shows the shared progress dialog at once, with skip
        // forwarded to the delegate.
        if(!Utils.isUploading){
            Utils.SERVICE_MANAGER = serviceManager;
            uploadStarted = false;
        } else {


            if(title_box != null)
                title_box.setText("");
            if(description_box != null)
                description_box.setText("");

            progresCustom = ProgressDialogCustom.newInstance();
            progresCustom.setOnListener(new ProgressDialogCustom.OnListener() {
                @Override
                public void skip() {
                    if (delegate != null) {
                        delegate.skip();
                    }
                }
            });
            progresCustom.show(getFragmentManager(),"");

        }

        // Runs after the views are bound, because the listeners are attached to those views.
        attachListener();

        loadData();

        return rootView;
    }

    public void attachListener(){
        mButtonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty. The first empty one gets a toast and nothing else
                // happens.
                String title_video = title_box.getText().toString();
                String description_video = description_box.getText().toString();

                if(title_video.isEmpty()){

                    Toast.makeText(activity, "Debe agregar un titulo al video", Toast.LENGTH_LONG).show();

                } else if (description_video.isEmpty()){

                    Toast.makeText(activity, "Debe agregar una descripci\u00f3n al video", Toast.LENGTH_LONG).show();

                } else{

                    // Set once the upload starts, so onDestroy keeps Utils.SERVICE_MANAGER for it.
                    uploadStarted = true;
                    Intent taskIntent = new Intent(activity, ServiceTask.class);
                    taskIntent.putExtra("title",title_video);
                    taskIntent.putExtra("description",description_video);
                    // The tags are the box's raw text, so whatever the user leaves there is sent,
                    // whether or not it came from a suggestion.
                    slug_tags = autoTextView.getText().toString();
                    taskIntent.putExtra("tags",slug_tags);
                    taskIntent.putExtra("cats",id_folder);
                    // The file goes through the static Utils.VIDEO_CROP, not the intent; if
                    // setVideo was never called, null is handed over.
                    Utils.VIDEO_CROP = video;

                    // These three actions are the strings ProgressReceiver compares against.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("intent.action.PROGRESO");
                    filter.addAction("intent.action.FIN");
                    filter.addAction("intent.action.ERROR");

                    // The receiver is registered before the service starts, so no broadcast from
                    // the service arrives without a listener.
                    activity.registerReceiver(rcv,filter);
                    activity.startService(taskIntent);

                    // Skip forwards to the delegate. ProgressDialogCustom then dismisses itself,
                    // and this receiver stays registered.
                    progresCustom.setOnListener(new ProgressDialogCustom.OnListener() {
                        @Override
                        public void skip() {
                            if (delegate != null) {
                                delegate.skip();
                            }
                        }

                    });

                    progresCustom.show(getFragmentManager(),"");

                }


            }
        });

        autoTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {



            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String str = s.toString();
                // Lookups start at three characters: "ab" does nothing and "abc" starts a task.
                // Each further keystroke starts another task.
                if(str.length() > 2){
                    AsyntaskLoadTAGS loadTagsTask = new AsyntaskLoadTAGS();
                    loadTagsTask.execute(str);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if(is_first_time)
                    is_first_time = false;
                else {

                    id_folder = listFolder.get(position).getId();

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    public void loadData(){

        // Folders are requested with the stored token. The handler replaces listFolder and builds
        // one label per folder in the same order, so spinner position i is listFolder index i.
        serviceManager.getFolders(new ServiceManager.ServiceManagerHandler<Folder>() {
            @Override
            public void loaded(List<Folder> data) {
                super.loaded(data);
                listFolder = data;
                final int limit = data.size();
                String[] items = new String[limit];
                // With no folders, the spinner gets an empty adapter and id_folder keeps its
                // current value.
                if(data.size() > 0)
                    id_folder = data.get(0).getId();

                for (int i = 0 ; i < limit ; i++)
                    items[i] = data.get(i).getName();

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,R.layout.item_spinner,items);
                dropdown.setAdapter(adapter);

            }

            @Override
            public void error(String error) {
                // Errors are only passed to the base handler; the spinner stays as it was.
                super.error(error);
            }
        }, UserPreference.getTokenRudo(activity));

    }

    public void setDelegate(InputDialogDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Must be called before the form is accepted; the accept handler copies this file to
     * Utils.VIDEO_CROP.
     */
    public void setVideo(File video) {
        this.video = video;
    }

    private File video;

    /**
     * doInBackground only issues getTags with the typed text. The suggestions are applied in the
     * handler, which goes through runOnUiThread so setAdapter runs on the UI thread whichever
     * thread calls loaded.
     */
    private class AsyntaskLoadTAGS extends AsyncTask <String, Void, Void > {

        private ArrayList<String> adapterList = new ArrayList<>();
        @Override
        protected Void doInBackground(String... params) {

            try{

                String value = params[0];
                serviceManager.getTags(new ServiceManager.ServiceManagerHandler<Tags>() {
                    @Override
                    public void loaded(List<Tags> data) {
                        super.loaded(data);
                        int limit = data.size();
                        // Each response builds a new list of labels in response order, replacing
                        // the suggestions from the previous response.
                        adapterList = new ArrayList<String>();
                        for (int i = 0 ; i < limit ; i++)
                            adapterList.add(data.get(i).getLabel());

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter = new ArrayAdapter<String>(activity,R.layout.item_spinner,adapterList);
                                autoTextView.setAdapter(adapter);
                            }
                        });

                    }

                    @Override
                    public void error(String error) {
                        super.error(error);
                    }
                },value);

            }catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The window background becomes transparent and the window is set to fill its parent both
        // ways. This is done in onStart, when the dialog's window exists; on failure the trace is
        // printed and the defaults stay.
        try {

            getDialog().getWindow()
                    .setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = getDialog().getWindow()
                    .getAttributes();
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setOnProgres(OnProgres onProgres){
        this.onProgres = onProgres;
    }


    /**
     * Optional observer: getProgress receives each PROGRESO value, done follows FIN and failed
     * follows ERROR.
     */
    public interface OnProgres {
        public void getProgress(int progres);
        public void done();
        public void failed();
    }



    /**
     * onCreateView resets this to false only while no upload is running.
     */
    private boolean uploadStarted = false;

    /**
     * When uploadStarted is false, no upload was started from this opening. The global manager is
     * released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            if(!uploadStarted){
                Utils.SERVICE_MANAGER = null;
            }
            title_box.setText("");
            description_box.setText("");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // Every resume empties both boxes, so text typed before leaving the screen is gone on
            // return.
            if(title_box != null)
                title_box.setText("");
            if(description_box != null)
                description_box.setText("");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private ProgressReceiver rcv = new ProgressReceiver();
    /**
     * Handles PROGRESO (int "progreso", default 0), FIN and ERROR. Utils.isUploading turns true on
     * progress and false on FIN or ERROR, where the receiver also unregisters itself, so that each
     * upload reports once.
     */
    public class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {


            if(intent.getAction().equals("intent.action.PROGRESO")){

                int prog = intent.getIntExtra("progreso",0);
                // The shared dialog drops values that arrive before its view exists.
                progresCustom.setProgress(prog);

                Utils.isUploading = true;

                if(onProgres != null){

                    onProgres.getProgress(prog);

                }

            } else if(intent.getAction().equals("intent.action.FIN")){

                // progressBar is the inline bar from this dialog's own layout; it is hidden once
                // the upload finishes.
                progressBar.setVisibility(View.GONE);
                if (delegate != null) {
                    // done gets fixed values: "ok", zero height and width, and no camera size.
                    delegate.done("ok",0,0,null);
                }
                Utils.isUploading = false;

                if(onProgres != null){

                    onProgres.done();

                }

                // The same activity that registered the receiver in the accept handler unregisters
                // it.
                activity.unregisterReceiver(this);
                progresCustom.dismiss();
                Toast.makeText(activity,"Video subido satisfactoriamente",Toast.LENGTH_SHORT).show();

            } else if(intent.getAction().equals("intent.action.ERROR")){


                if (delegate != null) {
                    delegate.not();
                }

                if(onProgres != null){
                    onProgres.failed();
                }

                Utils.isUploading = false;

                activity.unregisterReceiver(this);
                progresCustom.dismiss();
                Toast.makeText(activity,"Error, Intente nuevamente",Toast.LENGTH_SHORT).show();

            }



        }
    }

    /**
     * Set in onCreateView to a new dialog or to the shared instance. The accept handler and the
     * receiver show, update and dismiss whichever one it holds.
     */
    private ProgressDialogCustom progresCustom;
}
