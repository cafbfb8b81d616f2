/*
 * Asks for a name and a camera resolution and passes both to the delegate. onCreateView binds the
 * views, applies any title and message set beforehand, and fills a spinner from CameraManager's
 * resolution list. It also stops back press and outside touches from cancelling the dialog, so it
 * closes only through the accept path. Accepting a non-empty name with a delegate set calls done
 * with the name, the current height, width and Camera.Size, then dismisses.
 */
package com.evderix.ahora.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Typeface;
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
import android.widget.Toast;

import com.evderix.ahora.R;
import com.evderix.ahora.delegate.InputDialogDelegate;
import com.evderix.ahora.view.TextViewCustom;

import eu.ixvetix.streamer.manager.CameraManager;

import java.util.ArrayList;
import java.util.List;

public class InputDialog2 extends DialogFragment {
    private Activity activity;

    private InputDialogDelegate delegate;
    private TextViewCustom mTextViewMessage;
    private TextViewCustom mTextViewTitle;
    private EditText mEditText;
    private Button mButtonAccept;
    /**
     * Empty by default. onCreateView reads them once, so they must be set before the dialog is
     * shown.
     */
    private String message = "";
    private String title = "";

    /**
     * After the loop these hold the last listed resolution; the spinner's selections then
     * overwrite them. For example, with [1920x1080, 1280x720] they start as 1280 and 720.
     */
    private int defaultWidth;
    private int defaultHeight;

    private Spinner spinner_resolution;
    private List<Camera.Size> resoluciones_lista = new ArrayList<Camera.Size>();

    public InputDialog2() {
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_input_2, container,
                false);

        // The typeface is loaded from assets on each view creation and applied only to the input
        // box.
        Typeface regular = Typeface.createFromAsset(getActivity().getAssets(),
                "proxima_regular.otf");

        mTextViewMessage = (TextViewCustom) rootView
                .findViewById(R.id.message);

        mTextViewTitle = (TextViewCustom) rootView
                .findViewById(R.id.title);

        mEditText = (EditText) rootView.findViewById(R.id.box_input);
        mButtonAccept = (Button) rootView.findViewById(R.id.button_accept);
        spinner_resolution = (Spinner)rootView.findViewById(R.id.spinner_resolution);

        if(!title.isEmpty()) {
            mTextViewTitle.setText(title);
        }
        if (!message.isEmpty()) {
            mTextViewMessage.setText(message);
        }

        mEditText.setTypeface(regular);

        mButtonAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String value = mEditText.getText().toString();

                // An empty name shows a toast and leaves the dialog open.
                if (value.isEmpty()) {
                    Toast.makeText(activity, "Ingrese un nombre",
                            Toast.LENGTH_LONG).show();
                } else {
                    // With no delegate set, accepting does nothing and the dialog stays open.
                    if (delegate != null) {
                        delegate.done(value,defaultHeight,defaultWidth,defaultSize);
                        InputDialog2.this.dismiss();
                    }
                }

            }
        });
        // false is passed as frontCamera to CameraManager.getResolutions.
        obtainCameraResolutions(false);

        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        return rootView;
    }

    /**
     * Null until the spinner reports a selection; a done call before that passes null with the
     * loop's width and height.
     */
    private  Camera.Size defaultSize = null;

    private void obtainCameraResolutions (boolean frontCamera){
        // The label array and resoluciones_lista are filled in the same order, so spinner position
        // i is list index i.
        List<Camera.Size> possibleResolutions = CameraManager.getInstance().getResolutions(frontCamera);
        String[] resolutions_array = new String[possibleResolutions.size()];
        for (int i = 0; i < possibleResolutions.size(); i++) {
            Camera.Size r = possibleResolutions.get(i);
            // Produces labels such as "1280 x 720".
            resolutions_array[i] = String.format("%d x %d",  r.width, r.height );

            Log.e("no", "camera rezolution: " + r.width + "  " + r.height);
            resoluciones_lista.add(r);

            defaultWidth = r.width;
            defaultHeight = r.height;



        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity,R.layout.simple_spinner_dropdown_item,resolutions_array);

        spinner_resolution.setAdapter(spinnerArrayAdapter);

        spinner_resolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // A selection updates the size and both dimensions together, so done always
                // receives a matching set.
                defaultSize = resoluciones_lista.get(position);
                defaultWidth = defaultSize.width;
                defaultHeight = defaultSize.height;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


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
}
