/*
 * A progress dialog with an arc gauge and a skip control, shared through a static instance.
 * newInstance returns the current instance or makes a new one. setProgress moves the gauge once
 * the view exists, and the skip control calls the registered OnListener and then closes the
 * dialog. Back press and outside touches do not cancel it.
 */
package com.evderix.ahora.dialogs;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.evderix.ahora.R;

public class ProgressDialogCustom extends DialogFragment {

    /**
     * Kept until this dialog is destroyed, so separate callers of newInstance get the same object.
     */
    public static ProgressDialogCustom instance = null;

    private ArcProgress arcProgress;
    private RelativeLayout skip;


    public static ProgressDialogCustom newInstance() {
        if (instance == null)
            instance = new ProgressDialogCustom();

        return instance;

    }

    public ProgressDialogCustom() {
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_progress_custom, container,
                false);

        skip = (RelativeLayout) rootView.findViewById(R.id.skip);
        arcProgress = (ArcProgress)rootView.findViewById(R.id.arc_progress);
        // The gauge restarts at 0 each time the view is created.
        arcProgress.setProgress(0);

        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, tapping skip does nothing, not even dismiss.
                if(onListener != null){
                    onListener.skip();
                    dismiss();
                }

            }
        });

        return rootView;
    }

    public void setProgress(int progres){
        // Calls before onCreateView are dropped because the gauge does not exist yet; no value is
        // saved for later.
        if(arcProgress != null)
        arcProgress.setProgress(progres);
    }

    private OnListener onListener;
    public interface OnListener {
        public void skip();
    }
    public void setOnListener(OnListener onListener){
        this.onListener = onListener;
    }

    /**
     * The shared instance goes with its activity; the next newInstance makes a new one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this)
            instance = null;
    }

}
