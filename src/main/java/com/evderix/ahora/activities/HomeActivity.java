/*
 * Main screen after login: a toolbar and a sliding drawer menu whose row positions decide which
 * fragment fills the wrapper container or which activity starts. The home fragment is created in
 * onCreate and reused, and both its upload delegate and the back button move between it and the
 * video list. currentFragment tracks what is showing, so onBackPressed can choose between
 * finishing and returning home. The live row migrates legacy stream preferences and then picks a
 * capture activity from the API level and preference flags, while the exit row logs out on the
 * server before clearing local preferences. The activity also receives gallery and recording
 * results for homeFragment and keeps its progress dialog showing across pause and resume.
 */
package com.evderix.ahora.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evderix.ahora.R;
import com.evderix.ahora.adapter.MenuSlideAdapter;
import com.evderix.ahora.delegate.DelegateUpdate;
import com.evderix.ahora.fragment.AcercaDeFragment;
import com.evderix.ahora.fragment.HomeFragment;
import com.evderix.ahora.fragment.ListFragment;
import com.evderix.ahora.larix.Connection;
import com.evderix.ahora.larix.MainActivity;
import com.evderix.ahora.larix.MainActivityCamera2;
import com.evderix.ahora.larix.MainActivityGLES;
import com.evderix.ahora.larix.MainActivityHorizon;
import com.evderix.ahora.larix.SettingsUtils;
import com.evderix.ahora.models.MenuSlideItem;
import com.evderix.ahora.service.ServiceManager;
import com.evderix.ahora.utils.SystemUtils;
import com.evderix.ahora.utils.UserPreference;
import com.evderix.ahora.view.TextViewCustom;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity {

    //VARIABLE
    public Toolbar toolbar;
    private DrawerLayout mDrawerLayout;
    private ListView left_drawer;
    private ActionBarDrawerToggle mDrawerToggle;
    public ImageView actionBar_back, actionBar_menu;
    /**
     * Blank title or subtitle used for separator rows and the profile header.
     */
    private String empty = "";
    /**
     * Drawer rows in display order; adapter positions index straight into this list, so the switch
     * in changeContentByMenu depends on this order.
     */
    private List<MenuSlideItem> itemList = new ArrayList<MenuSlideItem>();
    /**
     * Fragment last placed in R.id.wrapper; onBackPressed reads it to choose between finishing and
     * going home.
     */
    private Fragment currentFragment;
    /**
     * Reused home screen; onActivityResult, onPause and onResume reach into its views and dialog,
     * so they rely on onCreate having set it.
     */
    private HomeFragment homeFragment;
    /**
     * Progress overlay; while it is VISIBLE, the upload delegate set in onCreate does not switch
     * to the list.
     */
    public LinearLayout wrapperPorcentaje;
    public TextViewCustom porcentaje;
    /**
     * Set in onPause when homeFragment's dialog was showing, so that onResume can show it again.
     */
    private boolean isShowProgress = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        left_drawer = (ListView) findViewById(R.id.left_drawer);
        // Labels for rows 2, 8 and 10 come from this array, so indices 0, 2 and 3 must exist or
        // building the menu throws.
        String[] optionMenu = getResources().getStringArray(R.array.option_menu);

        // Build Menu List for slide //
        //Section header
        itemList.add(new MenuSlideItem(empty, !UserPreference.getName(this).equalsIgnoreCase("-1")? UserPreference.getName(this) : "Usuario nuevo", MenuSlideItem.ITEM_USER_PROFILE));

        // Row indices: 0 is the profile header (the stored name, or "Usuario nuevo" when it equals
        // the "-1" marker), separators sit at 1, 3, 5, 7, 9 and 11, and entries at 2, 4, 6, 8 and
        // 10, giving 12 rows.
        itemList.add(new MenuSlideItem("Name", "", MenuSlideItem.ITEM_SEPARATED));
        itemList.add(new MenuSlideItem("Name", optionMenu[0], MenuSlideItem.ITEM_ROW_SIMPLE, R.drawable.ic_home_black_24dp));
        itemList.add(new MenuSlideItem(empty, empty, MenuSlideItem.ITEM_SEPARATED));
        itemList.add(new MenuSlideItem("Name", "En vivo", MenuSlideItem.ITEM_ROW_SIMPLE, R.drawable.ic_videocam_black_24dp));
        itemList.add(new MenuSlideItem(empty, empty, MenuSlideItem.ITEM_SEPARATED));
        itemList.add(new MenuSlideItem("Name", "Mis videos", MenuSlideItem.ITEM_ROW_SIMPLE, R.drawable.ic_video_library_black_24dp));
        itemList.add(new MenuSlideItem(empty, empty, MenuSlideItem.ITEM_SEPARATED));
        itemList.add(new MenuSlideItem("Name", optionMenu[2], MenuSlideItem.ITEM_ROW_SIMPLE, R.drawable.ic_star_black_24dp));
        itemList.add(new MenuSlideItem(empty, empty, MenuSlideItem.ITEM_SEPARATED));
        itemList.add(new MenuSlideItem(empty, optionMenu[3], MenuSlideItem.ITEM_ROW_SIMPLE, R.drawable.ic_exit_to_app_black_24dp));
        itemList.add(new MenuSlideItem(empty, empty, MenuSlideItem.ITEM_SEPARATED));

        wrapperPorcentaje = (LinearLayout) findViewById(R.id.wrapper_porcentaje);
        porcentaje = (TextViewCustom) findViewById(R.id.porcentaje);

        MenuSlideAdapter adapter = new MenuSlideAdapter(this, itemList);
        left_drawer.setAdapter(adapter);

        // Forwards the clicked position unchanged, so taps on the header and on separators also
        // reach changeContentByMenu, where no case matches them.
        left_drawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                changeContentByMenu(position);
            }
        });

        //Creamos el ToolBar para el fragment
        createToolbar();
        //creamos el menu para el slide
        createSlidemenu();

        //Creamos el home Fragment
        if (homeFragment == null) {
            // On a fresh activity the field is still null here, so the fragment is built in this
            // branch.
            homeFragment = HomeFragment.newInstance();
            // While wrapperPorcentaje is visible, an upload call leaves the home screen in place;
            // otherwise a new ListFragment replaces it.
            homeFragment.setDelegate(new DelegateUpdate() {
                @Override
                public void upload() {
                    if (wrapperPorcentaje.getVisibility() != View.VISIBLE) {
                        currentFragment = new ListFragment();
                        SystemUtils.replaceFragment(HomeActivity.this, R.id.wrapper, "ListFragment", true, null, currentFragment);
                    }
                }
            });

        }
        currentFragment = homeFragment;
        SystemUtils.replaceFragment(this, R.id.wrapper, "HomeFragment", true, null, currentFragment);

    }

    /**
     * Acts on the drawer row at position; header and separator positions match no case and do
     * nothing.
     */
    public void changeContentByMenu(int position) {
        // Positions match the rows built in onCreate; separators are skipped
        switch (position) {
            case 2:
                // The try builds a new HomeFragment each time, replacing the stored one, and
                // leaves through break; the code after the catch runs only when something in the
                // try throws, and then it reuses or rebuilds homeFragment.
                try {
                    mDrawerLayout.closeDrawer(left_drawer);
                    currentFragment = homeFragment = HomeFragment.newInstance();
                    ((HomeFragment) currentFragment).setDelegate(new DelegateUpdate() {
                        // This delegate switches to the list without checking wrapperPorcentaje,
                        // unlike the one set in onCreate.
                        @Override
                        public void upload() {
                            currentFragment = new ListFragment();
                            SystemUtils.replaceFragment(HomeActivity.this, R.id.wrapper, "ListFragment", true, null, currentFragment);
                        }
                    });

                    SystemUtils.replaceFragment(HomeActivity.this, R.id.wrapper, "HomeFragment", true, null, currentFragment);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (homeFragment == null) {
                    homeFragment = HomeFragment.newInstance();
                    homeFragment.setDelegate(new DelegateUpdate() {
                        @Override
                        public void upload() {
                            if (wrapperPorcentaje.getVisibility() != View.VISIBLE) {
                                currentFragment = new ListFragment();
                                SystemUtils.replaceFragment(HomeActivity.this, R.id.wrapper, "ListFragment", true, null, currentFragment);
                            }
                        }
                    });

                }
                currentFragment = homeFragment;
                SystemUtils.replaceFragment(HomeActivity.this, R.id.wrapper, "HomeFragment", true, null, currentFragment);
                break;
            // Each selection creates a new ListFragment rather than reusing an earlier one.
            case 6:
                mDrawerLayout.closeDrawer(left_drawer);
                currentFragment = new ListFragment();
                SystemUtils.replaceFragment(HomeActivity.this, R.id.wrapper, "ListFragment", true, null, currentFragment);
                break;
            // The about screen; the last branch of onBackPressed returns from it to homeFragment.
            case 8:
                mDrawerLayout.closeDrawer(left_drawer);
                currentFragment = new AcercaDeFragment();
                SystemUtils.replaceFragment(HomeActivity.this, R.id.wrapper, "AcercaDeFragment", true, null, currentFragment);
                break;
            // Migrates legacy stream settings, then starts the capture activity chosen by
            // getLaunchIntent; this activity is not finished, so back returns here.
            case 4:
                mDrawerLayout.closeDrawer(left_drawer);
                importSettings();
                Intent i = getLaunchIntent();
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            // Local preferences are cleared only after the server confirms logout; on error the
            // failure is only logged and the user stays on this screen.
            case 10:
                mDrawerLayout.closeDrawer(left_drawer);
                ServiceManager serviceManager = new ServiceManager(HomeActivity.this);
                serviceManager.logout(new ServiceManager.ServiceManagerHandler<String>() {
                    @Override
                    public void loaded(String data) {
                        super.loaded(data);

                        UserPreference.clearPreferences(HomeActivity.this);
                        Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                        // FLAG_ACTIVITY_NO_HISTORY keeps the login screen out of the back stack
                        // once it is left, and finish() removes this activity so back cannot
                        // return to it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        finish();
                    }

                    @Override
                    public void error(String error) {
                        super.error(error);
                        Log.e("LOGOUT ", "FAILED -> " + error);
                    }
                }, UserPreference.getTokenRudo(this));

                break;
        }
    }

    //Creamos el menu deslizante
    public void createSlidemenu() {
        // The global layout listener removes itself on the first layout pass and does nothing
        // else; API 16 and later use removeOnGlobalLayoutListener, older levels use
        // removeGlobalOnLayoutListener.
        ViewTreeObserver vto = left_drawer.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        left_drawer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else
                        left_drawer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }

        // actionBar_menu is assigned in createToolbar, so that method must run before this one or
        // this call fails on null.
        actionBar_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(left_drawer)) {
                    mDrawerLayout.closeDrawer(left_drawer);
                } else {
                    mDrawerLayout.openDrawer(left_drawer);
                }
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first. Otherwise HomeFragment finishes the activity,
        // and any other fragment (list or about) is replaced by the stored homeFragment rather
        // than popped from a back stack.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(left_drawer)) {
            mDrawerLayout.closeDrawer(left_drawer);
        } else {
            if (currentFragment instanceof HomeFragment)
                finish();
            else if (currentFragment instanceof ListFragment) {
                currentFragment = homeFragment;
                SystemUtils.replaceFragment(this, R.id.wrapper, "HomeFragment", true, null, currentFragment);
            } else {
                currentFragment = homeFragment;
                SystemUtils.replaceFragment(this, R.id.wrapper, "HomeFragment", true, null, currentFragment);

            }

        }
    }


    /**
     * Gallery and recording results for homeFragment arrive here, so its dialog is dismissed first
     * on every result, cancellations included.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            homeFragment.progressDialog.dismiss();
            if (resultCode == RESULT_OK) {
                // Both request codes lead to the same steps: keep the data string, show the video
                // and edit wrappers, hide the buttons and load the returned URI; a null data
                // intent makes getDataString throw, and the catch only prints it.
                homeFragment.data_string = data.getDataString();
                if (requestCode == homeFragment.VIDEO_LOAD_FROM_GALLERY) {
                    homeFragment.wrapperVideo.setVisibility(View.VISIBLE);
                    homeFragment.wrapperButtons.setVisibility(View.GONE);
                    homeFragment.wrapperEdition.setVisibility(View.VISIBLE);
                    // CUSTOM Video
                    homeFragment.initVideoView(data.getData());

                } else if (requestCode == homeFragment.VIDEO_RECORD) {
                    homeFragment.wrapperVideo.setVisibility(View.VISIBLE);
                    homeFragment.wrapperButtons.setVisibility(View.GONE);
                    homeFragment.wrapperEdition.setVisibility(View.VISIBLE);
                    // CUSTOM Video
                    homeFragment.initVideoView(data.getData());

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e("HomeActivity", "onRestart");

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.e("HomeActivity", "onRestoreInstanceState");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the dialog again if onPause flagged it; both methods rely on homeFragment and its
        // progressDialog existing.
        if (isShowProgress)
            homeFragment.progressDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (homeFragment.progressDialog.isShowing())
            isShowProgress = true;
        else
            isShowProgress = false;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("HomeActivity", "onDestroy");
    }


    /**
     * Binds the toolbar as the action bar with its title hidden, fetches both navigation icons and
     * starts in menu mode; if a view is missing, the exception is only printed and the icons may
     * stay null.
     */
    public void createToolbar() {
        try {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            actionBar_menu = (ImageView) toolbar.findViewById(R.id.actionBar_menu);
            actionBar_back = (ImageView) toolbar.findViewById(R.id.actionBar_back);
            toggleNavIcon(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When isMenu is true the menu icon shows and the back icon hides, and false does the reverse;
     * any null icon is skipped.
     */
    public void toggleNavIcon(boolean isMenu) {
        try {
            if (actionBar_back != null)
                actionBar_back.setVisibility(isMenu ? View.GONE : View.VISIBLE);
            if (actionBar_menu != null)
                actionBar_menu.setVisibility(isMenu ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * return true if the CPU is 64 bits false otherwise
     */
    private boolean is_64_cpu() {
        // Any os.arch containing "64" counts, e.g. "aarch64" or "x86_64" give true and "armv7l"
        // gives false.
        return System.getProperty("os.arch").contains("64");
    }

    /**
     * Imports previous stream settings
     */
    private void importSettings() {
        // Runs each time the live row is picked; the connection keys are deleted after reading, so
        // that part acts at most once per stored value.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        //import video settings
        try {
            String value = sp.getString(getString(R.string.bitrate_key), getString(R.string.bitrate_default));
            int bitRate = Integer.parseInt(value);
            // Values of 100000 or more are stored divided by 1000 with integer division, e.g.
            // "2000000" becomes "2000" and "150500" becomes "150"; smaller values stay as they
            // are.
            if (bitRate >= 100000) {
                sp.edit().putString(getString(R.string.bitrate_key),
                        Integer.toString(bitRate / 1000))
                        .commit();
            }

        } catch (NumberFormatException e) {
            // A non-numeric stored value is deleted, so the next read falls back to
            // R.string.bitrate_default.
            sp.edit()
                    .remove(getString(R.string.bitrate_key))
                    .commit();
        }

        String conn0_uri = sp.getString("conn0_uri", null);
        // An empty URI skips the import but still reaches the key removal below, as does a parse
        // that yields no URI.
        if (conn0_uri != null) {
            if (!conn0_uri.isEmpty()) {
                SettingsUtils.UriResult conn0 = SettingsUtils.parseUrl(this, conn0_uri);
                if (conn0.uri != null) {
                    Connection connection = new Connection();

                    connection.name = conn0.host;
                    connection.url = conn0.uri;
                    // A non-numeric conn0_mode throws NumberFormatException here, and nothing in
                    // this method catches it.
                    connection.mode = Integer.parseInt(sp.getString("conn0_mode", "0"));

                    if (Connection.count(Connection.class) == 0) { // Check if DB is empty.. It if is, set the current one as active (because it's probably the first one after migration).
                        connection.active = true;
                    }

                    // Credentials are copied only when both username and password are non-empty
                    // and the scheme is rtsp, ignoring case; otherwise the connection is saved
                    // without them.
                    if (conn0.username != null && !conn0.username.isEmpty() && conn0.password != null && !conn0.password.isEmpty()) {
                        //only rtsp supports now
                        if (conn0.scheme != null && conn0.scheme.equalsIgnoreCase("rtsp")) {
                            connection.username = conn0.username;
                            connection.password = conn0.password;
                        }
                    }

                    connection.save();
                }
            }
            // The removal runs whenever conn0_uri was present, whether or not a connection was
            // saved.
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("conn0_uri");
            editor.remove("conn0_mode");
            editor.apply();
        }


    }

    /**
     * Below API 18 the result is MainActivity. With developer mode on, the OpenGL flag leads to
     * MainActivityHorizon or MainActivityGLES depending on the horizon flag; without it,
     * MainActivityCamera2 is used if the camera2 flag is set, otherwise MainActivity. With
     * developer mode off, MainActivityGLES is used unless Build.HARDWARE equals "hi6210sft",
     * ignoring case.
     */
    private Intent getLaunchIntent() {
        Intent intent;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) // glES is not supported
            intent = new Intent(this, MainActivity.class);
        else {

            // Load settings
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // Each preference default is a string resource passed through Boolean.parseBoolean, so
            // any text other than "true" (ignoring case) means false.
            boolean developerMode = sp.getBoolean(
                    getString(R.string.pref_devopts_key),
                    Boolean.parseBoolean(getString(R.string.pref_devopts_default)));
            if (developerMode) {   // Developer mode is enabled, lets figure out which activity we should use
                boolean opengl = sp.getBoolean(getString(R.string.pref_opengl_key), Boolean.parseBoolean(getString(R.string.pref_opengl_default)));

                if (opengl) { // OpenGL ES is enabled
                    boolean horizon = sp.getBoolean(getString(R.string.pref_horizon_key), Boolean.parseBoolean(getString(R.string.pref_horizon_default)));
                    Class<?> c;

                    if (horizon) {
                        c = MainActivityHorizon.class;
                    } else {
                        c = MainActivityGLES.class;
                    }
                    intent = new Intent(this, c);

                } else  // OpenGL ES is disabled
                {
                    // camera2 stays false below API 21, whatever the stored preference says.
                    boolean camera2 = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        camera2 = sp.getBoolean(getString(R.string.pref_camera2_key), Boolean.parseBoolean(getString(R.string.pref_camera2_default)));

                    Class<?> c = camera2 ? MainActivityCamera2.class : MainActivity.class;
                    intent = new Intent(this, c);
                }

            } else { // developer mode is disabled. If we think that the device supports OpenGL ES, use it. Otherwise - default camera.
                boolean use_opengl = !Build.HARDWARE.equalsIgnoreCase("hi6210sft");

                intent = use_opengl ? new Intent(this, MainActivityGLES.class) : new Intent(this, MainActivity.class);
            }
        }
        return intent;
    }
}
