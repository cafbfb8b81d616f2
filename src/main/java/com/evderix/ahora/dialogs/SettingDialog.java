/*
 * Lets the user pick a camera resolution from a spinner and hands the choice to a delegate.
 * Callers set the title, the delegate and an optional default size before the view is built.
 * onCreateView then finds that size's index in the back camera's list, fills the spinner from the
 * same list and selects that index. Each spinner selection rewrites defaultSize, defaultWidth and
 * defaultHeight, and the accept button passes those values to the delegate. Back presses and
 * outside touches don't cancel the dialog, so accept is the only path in this class that dismisses
 * it.
 */
package com.evderix.ahora.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.evderix.ahora.R;
import com.evderix.ahora.delegate.InputDialogDelegate;
import com.evderix.ahora.view.TextViewCustom;

import eu.ixvetix.streamer.manager.CameraManager;

import java.util.ArrayList;
import java.util.List;

public class SettingDialog extends DialogFragment {

    /**
     * title reaches the view only in onCreateView and only when it is non-empty, so a setTitle
     * call after the dialog is shown changes nothing on screen.
     */
    private String message = "", title = "";
    private Button mButtonAccept;
    private TextViewCustom mTextViewTitle, mTextViewMessage;
    private Activity activity;
    private ProgressDialogCustom progresCustom;
    /**
     * Until the spinner reports a selection, these hold the last size in the camera list. After
     * that they follow the selected size.
     */
    private int defaultHeight, defaultWidth;

    private EditText mEditText;
    private Spinner spinner_resolution;
    private InputDialogDelegate delegate;
    /**
     * Spinner index applied once the list is filled. It stays 0, the first entry, when no default
     * size matches.
     */
    private int position = 0;
    /**
     * Filled in the spinner's order, so a spinner position indexes straight into it.
     */
    private List<Camera.Size> resoluciones_lista = new ArrayList<>();
    /**
     * Given by setDefaultSize to preselect a row, then replaced by whatever the spinner selects.
     */
    private Camera.Size defaultSize = null;
    public SettingDialog() {
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the context for the spinner's ArrayAdapter.
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.settings_dialog, container, false);

        mButtonAccept = (Button) rootView.findViewById(R.id.button_accept);
        spinner_resolution = (Spinner) rootView.findViewById(R.id.spinner_resolution);
        mTextViewTitle = (TextViewCustom) rootView.findViewById(R.id.title);
       if(!title.isEmpty()){
           mTextViewTitle.setText(title);
       }

        // Matches by width and height, not by identity, against the camera's list that
        // obtainCameraResolutions shows below. The last matching index wins, and position keeps
        // its old value when nothing matches.
        if(defaultSize != null) {
            List<Camera.Size> resoluciones_camara = CameraManager.getInstance().getResolutions(false);
            for (int i = 0; i < resoluciones_camara.size(); i++) {
                if(defaultSize.width == resoluciones_camara.get(i).width && defaultSize.height == resoluciones_camara.get(i).height){
                    position = i;
                }
            }
        }

        // Uses the back camera (false), the same list the matching loop above read, so position
        // points at the right row.
        obtainCameraResolutions(false);


        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);


        mButtonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) {
                    // Sends an empty string as the first argument, together with the current
                    // selection's height, width and size.
                    delegate.done("", defaultHeight, defaultWidth, defaultSize);
                    dismiss();
                }
            }
        });


        return rootView;
    }


    /**
     * Builds one "width x height" label per size, so 1280 and 720 give "1280 x 720". It adds each
     * size to resoluciones_lista, then wires the spinner and preselects a row.
     */
    private void obtainCameraResolutions(boolean frontCamera) {

        List<Camera.Size> resoluciones_lista_ = CameraManager.getInstance().getResolutions(frontCamera);

        String[] resoluciones_string = new String[resoluciones_lista_.size()];

        for (int i = 0; i < resoluciones_lista_.size(); i++) {

            Camera.Size size = resoluciones_lista_.get(i);
            resoluciones_string[i] = String.format("%d x %d", size.width, size.height);
            Log.e("no", "camera rezolution: " + size.width +"  " + size.height);
            resoluciones_lista.add(size);
            defaultWidth = size.width;
            defaultHeight = size.height;
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity,  R.layout.simple_spinner_dropdown_item, resoluciones_string);
        spinner_resolution.setAdapter(spinnerArrayAdapter);

        spinner_resolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // This position is the listener's parameter, not the field: it is the row just
                // chosen.
                defaultSize = resoluciones_lista.get(position);

                defaultWidth = defaultSize.width;
                defaultHeight = defaultSize.height;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The listener is attached first, so the selection this causes updates defaultSize and
        // both dimensions.
        spinner_resolution.setSelection(position);

    }


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDelegate(InputDialogDelegate delegate) {
        this.delegate = delegate;
    }

    public void setDefaultSize(Camera.Size defaultSize) {
        this.defaultSize = defaultSize;
    }
}
