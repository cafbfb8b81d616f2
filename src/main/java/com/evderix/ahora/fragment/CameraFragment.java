/*
 * Declares an empty support fragment with no view or behavior.
 */
package com.evderix.ahora.fragment;

import android.support.v4.app.Fragment;

public class CameraFragment extends Fragment {}
