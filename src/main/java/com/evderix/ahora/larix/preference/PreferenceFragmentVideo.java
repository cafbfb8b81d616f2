/*
 * Builds the video settings screen: it lists the device cameras, then fills the video size and
 * exposure lists from the selected camera. The camera list comes from CameraManager and is kept in
 * mCameraList. Camera2 support is read from the stored preference when developer options are on,
 * and from SettingsUtils otherwise. Choosing a camera goes through updateSummary, which looks the
 * id up in mCameraList and rebuilds the size and exposure lists for it. Bitrate and key frame
 * interval summaries are formatted here; other keys go to the base class.
 */
package com.evderix.ahora.larix.preference;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.evderix.ahora.R;
import com.evderix.ahora.larix.CameraInfo;
import com.evderix.ahora.larix.CameraManager;
import com.evderix.ahora.larix.SettingsUtils;
import com.dorsara.libstream.Streamer;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class PreferenceFragmentVideo extends PreferenceFragmentBase {
    /**
     * Filled by initCamList and searched by updateSummary when the camera key is refreshed.
     */
    private List<CameraInfo> mCameraList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preference XML file
        addPreferencesFromResource(R.xml.prefs_video);


        // initCamList must fill mCameraList and the camera entries before summaries are refreshed,
        // since the camera branch of updateSummary iterates mCameraList.
        initCamList();
        updateAll();

        // Below API 18 both orientation checkboxes are disabled after their summaries have been
        // set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Adjust orientation is not supported
            CheckBoxPreference vertical_video = (CheckBoxPreference) findPreference(getString(R.string.vertical_video_key));
            CheckBoxPreference adjust_stream_orientation = (CheckBoxPreference) findPreference(getString(R.string.adjust_stream_orientation_key));
            vertical_video.setEnabled(false);
            adjust_stream_orientation.setEnabled(false);
        }
    }

    /**
     * Fills the camera list with one entry per camera, labelled by id plus front or back, and
     * stores the id as the value. If the stored id matches no camera, the first camera is selected
     * and stored. Returns the matching camera, or null when no camera is found.
     */
    private CameraInfo initCamList() {
        CameraInfo camera = null;
        boolean  allowCamera2Support = false;
        // Below Lollipop, Camera2 support is never requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean devopts_enabled = sp.getBoolean(getString(R.string.pref_devopts_key),
                    Boolean.parseBoolean(getString(R.string.pref_devopts_default)));
            if (devopts_enabled) {
                allowCamera2Support = sp.getBoolean(getString(R.string.pref_camera2_key),
                        Boolean.parseBoolean(getString(R.string.pref_camera2_default)));
            } else {
                allowCamera2Support = SettingsUtils.allowCamera2Support(getActivity());
            }
        }
        mCameraList = CameraManager.getCameraList(getActivity(), allowCamera2Support);
        for (int i = 0; i < mCameraList.size(); i++) {
            // Sorts each camera's sizes by ascending height; initVideoSize later re-sorts the same
            // array by width.
            Arrays.sort(mCameraList.get(i).recordSizes, new Comparator<Streamer.Size>() {
                @Override
                public int compare(Streamer.Size o1, Streamer.Size o2) {
                    return o1.height - o2.height;
                }
            });
        }
        ListPreference cam_list = (ListPreference) findPreference(getString(R.string.cam_key));
        if (mCameraList == null || mCameraList.isEmpty()) {
            cam_list.setEnabled(false);
            cam_list.setSummary(getString(R.string.no_camera_found));
        } else {
            cam_list.setEnabled(true);

            String cam_list_entries[] = new String[mCameraList.size()];
            String cam_list_entry_values[] = new String[mCameraList.size()];

            String cur_value = cam_list.getValue();
            boolean cur_value_found = false;

            for (int i = 0; i < mCameraList.size(); i++) {
                CameraInfo cam = mCameraList.get(i);
                String s = (cam.lensFacingBack) ? getString(R.string.camera_back) : getString(R.string.camera_front);
                cam_list_entries[i] = cam.cameraId + " " + s;
                cam_list_entry_values[i] = cam.cameraId;

                if (cam_list_entry_values[i].equals(cur_value)) {
                    cur_value_found = true;
                    camera = cam;
                }
            }
            cam_list.setEntries(cam_list_entries);
            cam_list.setEntryValues(cam_list_entry_values);

            if (cur_value_found == false) {
                cam_list.setValue(cam_list_entry_values[0]);
                camera = mCameraList.get(0);
            }

            cam_list.setSummary(cam_list.getEntry());
        }
        return camera;
    }

    /**
     * Lists the camera's record sizes as WIDTHxHEIGHT labels, widest first. Each stored value is
     * an index into the width-sorted array, not the size itself. With sizes 1920x1080, 1280x720
     * and 640x480, the value 1 means 1280x720, so changing the sort order changes which size an
     * existing stored index selects. A stored value that matches no index is replaced by 0.
     */
    private void initVideoSize(CameraInfo cameraInfo) {
        ListPreference video_size_list = (ListPreference) findPreference(getString(R.string.video_size_key));

        // With no camera, the list is disabled and keeps its previous entries and summary.
        if (cameraInfo == null) {
            video_size_list.setEnabled(false);
            video_size_list.setSummary(video_size_list.getEntry());
            return;
        }
        video_size_list.setEnabled(true);

        String video_size_list_entries[] = new String[cameraInfo.recordSizes.length];
        String video_size_list_entry_values[] = new String[cameraInfo.recordSizes.length];

        String cur_value = video_size_list.getValue();
        boolean cur_value_found = false;

        Arrays.sort(cameraInfo.recordSizes, new Comparator<Streamer.Size>() {
            @Override
            public int compare(Streamer.Size o1, Streamer.Size o2) {
                return o2.width - o1.width;
            }
        });

        for (int i = 0; i < cameraInfo.recordSizes.length; i++) {
            video_size_list_entries[i] = cameraInfo.recordSizes[i].width + "x" + cameraInfo.recordSizes[i].height;
            video_size_list_entry_values[i] = Integer.toString(i);
            if (video_size_list_entry_values[i].equals(cur_value)) {
                cur_value_found = true;
            }
        }
        video_size_list.setEntries(video_size_list_entries);
        video_size_list.setEntryValues(video_size_list_entry_values);

        if (!cur_value_found) {
            video_size_list.setValue(video_size_list_entry_values[0]);
        }

        video_size_list.setSummary(video_size_list.getEntry());
    }

    /**
     * Offers one entry per integer exposure index from minExposure to maxExposure. The index is
     * stored and the EV value it maps to is shown as the label.
     */
    private void initExposure(CameraInfo cameraInfo) {
        ListPreference exposure = (ListPreference) findPreference(getString(R.string.pref_exposure_compensation_key));

        if (cameraInfo == null) {
            exposure.setEnabled(false);
            exposure.setSummary(exposure.getEntry());
            return;
        }
        exposure.setEnabled(true);

        // With minExposure -4 and maxExposure 4 this gives 1 + 4 + 4 = 9 entries, one for each
        // integer from -4 to 4.
        final int items = 1 + cameraInfo.maxExposure + Math.abs(cameraInfo.minExposure);
        String exposure_entries[] = new String[items];
        String exposure_entry_values[] = new String[items];

        int j = 0;
        // Labels start at min * step and grow by exposureStep per index. With min -4 and step 0.5 they
        // read -2, -1.5, -1, -0.5, 0, and so on.
        float ev = cameraInfo.minExposure * cameraInfo.exposureStep;
        final DecimalFormat format = new DecimalFormat("0.#");
        for (int i = cameraInfo.minExposure; i <= cameraInfo.maxExposure; i++, j++) {
            exposure_entry_values[j] = Integer.toString(i);
            // Index 0 gets a literal "0" label instead of the formatted float sum.
            exposure_entries[j] = (i == 0) ? "0" : format.format(ev);
            ev += cameraInfo.exposureStep;
        }
        exposure.setEntries(exposure_entries);
        exposure.setEntryValues(exposure_entry_values);
        exposure.setSummary(exposure.getEntry());
    }

    @Override
    protected void updateSummary(String key) {
        // Looks the chosen id up in mCameraList. When none matches, cameraInfo stays null and both
        // dependent lists are disabled.
        if (key.equals(getString(R.string.cam_key))) {
            ListPreference cam_list = (ListPreference) findPreference(key);
            cam_list.setSummary(cam_list.getEntry());

            CameraInfo cameraInfo = null;
            String cameraId = cam_list.getValue();
            for (CameraInfo cursor : mCameraList) {
                if (cursor.cameraId.equals(cameraId)) {
                    cameraInfo = cursor;
                    break;
                }
            }
            initVideoSize(cameraInfo);
            initExposure(cameraInfo);
        } else if (key.equals(getString(R.string.bitrate_key))) {
            EditTextPreference bitrate = (EditTextPreference) findPreference(key);
            // The stored text is put into the kbps format string without parsing, so whatever the
            // user typed appears in the summary.
            bitrate.setSummary(String.format(getString(R.string.kbps), bitrate.getText()));
        } else if (key.equals(getString(R.string.key_frame_interval_key))) {
            EditTextPreference keyFrameInterval = (EditTextPreference) findPreference(key);
            // Same approach as bitrate: the raw text fills the seconds format string.
            keyFrameInterval.setSummary(String.format(getString(R.string.second), keyFrameInterval.getText()));
        } else {
            super.updateSummary(key);
        }
    }
}
