/*
 * Runs the app's start-up path on its real activities under Robolectric against a local
 * MediaApiServer: the splash with its permission request, login, the home drawer and logout. setUp
 * starts the server with one account and points the app's API base at it through the
 * ahora.api.base system property, which tearDown clears after stopping the server. The static
 * helpers chain together: login fills and submits the form, next waits for the activity it starts,
 * home builds HomeActivity from that intent, and until idles the main looper in 20 ms steps until
 * a condition yields a value. Tests assert on toasts, UserPreference values, drawer texts and the
 * server's session list.
 */
package com.evderix.ahora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evderix.ahora.activities.HomeActivity;
import com.evderix.ahora.activities.LoginActivity;
import com.evderix.ahora.activities.SplashActivity;
import com.evderix.ahora.fragment.HomeFragment;
import com.evderix.ahora.service.ServiceManager;
import com.evderix.ahora.utils.UserPreference;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import mediaapi.MediaApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Start, log in, home menu and log out, run on the real screens against the API stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AppStartTest {
    /**
     * The splash must request exactly these five, in this order; splash compares its request with
     * this array.
     */
    static final String[] PERMS = {"android.permission.CAMERA", "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE"};
    MediaApiServer api;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; the account is given as colon-separated fields, the last
        // being the name the drawer shows.
        api = MediaApiServer.start(0, Files.createTempDirectory("api").toFile(), "ana@ahora.test:clave1:Ana Rojas");
        // Set before any activity starts, so the app's requests go to this server.
        System.setProperty("ahora.api.base", api.url);
    }

    @After
    public void tearDown() {
        api.stop();
        System.clearProperty("ahora.api.base");
    }

    /** Idles the main looper until cond gives a value other than null or false, at most 10 s. */
    static <T> T until(Callable<T> cond) throws Exception {
        // Each round moves the looper's clock 20 ms and also sleeps 20 ms of wall time, so work
        // done off the main thread can finish.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = cond.call();
            // Any non-null value other than Boolean.FALSE ends the wait, so a caller can return
            // the found object itself, such as an intent or a string.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
        }
        throw new AssertionError("timed out");
    }

    /** The next screen the activity starts (the permission request is not one of the app's). */
    static Intent next(Activity a) throws Exception {
        return until(() -> {
            // Each call takes the next started intent off the queue.
            Intent i = shadowOf(a).getNextStartedActivity();
            // An intent without a component, such as the permission request, is discarded and
            // polling goes on; only one naming a component ends the wait.
            return i == null || i.getComponent() != null ? i : null;
        });
    }

    /** Draws frames, as a device does, until the drawer has slid open or closed. */
    static void slide(DrawerLayout d, View menu, boolean open) throws Exception {
        until(() -> {
            // computeScroll moves the drawer's slide one step, as a drawn frame would.
            d.computeScroll();
            return d.isDrawerOpen(menu) == open;
        });
    }

    static String name(Intent i) {
        // The class name relative to the package, such as ".activities.HomeActivity".
        return i.getComponent().getShortClassName();
    }

    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        // Walks the tree depth first, parent before children, so texts come out in layout order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Opens the splash, grants its five permissions as the system would and gives the screen it routes to. */
    static String splash() throws Exception {
        // Denied first, so the splash has to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMS);
        SplashActivity s = Robolectric.setupActivity(SplashActivity.class);
        assertEquals("Versión 1.0", ((TextView) s.findViewById(R.id.app_version)).getText().toString());
        assertArrayEquals(PERMS, shadowOf(s).getLastRequestedPermission().requestedPermissions);
        // Permissions are granted before the result arrives; new int[5] gives five zeros, and zero
        // is PERMISSION_GRANTED.
        shadowOf(s.getApplication()).grantPermissions(PERMS);
        s.onRequestPermissionsResult(1, PERMS, new int[5]);
        return name(next(s));
    }

    static LoginActivity login(String email, String pass, boolean remember) {
        // setupActivity takes the screen through to resumed before the fields are filled.
        LoginActivity l = Robolectric.setupActivity(LoginActivity.class);
        ((TextView) l.findViewById(R.id.user)).setText(email);
        ((TextView) l.findViewById(R.id.pass)).setText(pass);
        ((CheckBox) l.findViewById(R.id.checkbox)).setChecked(remember);
        l.findViewById(R.id.button_login).performClick();
        return l;
    }

    /** Logs in as Ana and opens the screen the login starts. */
    static HomeActivity home(boolean remember) throws Exception {
        // HomeActivity is built from the very intent the login started, extras included.
        Intent i = next(login("ana@ahora.test", "clave1", remember));
        return Robolectric.buildActivity(HomeActivity.class, i).setup().get();
    }

    @Test
    public void startRegistersForPushAndOpensHomeForLiveSession() throws Exception {
        // Logging in first stores a live session, so the splash must route to home.
        LoginActivity l = login("ana@ahora.test", "clave1", false);
        next(l);
        assertEquals(".activities.HomeActivity", splash());
        // The stored registration id must begin with the package name and the sender id written in
        // the code.
        assertTrue(UserPreference.getRegId(l).startsWith("com.evderix.ahora:YOUR_GCM_SENDER_ID:"));
    }

    @Test
    public void startOpensLoginForUnknownSessionOrNobody() throws Exception {
        Activity a = Robolectric.setupActivity(LoginActivity.class);
        UserPreference.setRegId(a, "reg-1");
        // The login flag is set but the stored token is one the server does not know, so the
        // splash must still go to login.
        UserPreference.setLogin(a, true);
        UserPreference.setTokenRudo(a, "desconocido");
        assertEquals(".activities.LoginActivity", splash());
        // With preferences cleared nobody is logged in, which also routes to login.
        UserPreference.clearPreferences(a);
        assertEquals(".activities.LoginActivity", splash());
    }

    @Test
    public void loginOpensHomeWithNameAndRemembers() throws Exception {
        // Remember ticked, so the next login screen must come filled.
        HomeActivity h = home(true);
        assertTrue(texts(h.findViewById(R.id.left_drawer), new ArrayList<>()).contains("Ana Rojas"));
        LoginActivity l = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("ana@ahora.test", ((TextView) l.findViewById(R.id.user)).getText().toString());
        assertEquals("clave1", ((TextView) l.findViewById(R.id.pass)).getText().toString());
        // unticked at the next login: nothing is left to fill in
        next(login("ana@ahora.test", "clave1", false));
        l = Robolectric.setupActivity(LoginActivity.class);
        // Both fields are joined, so the test fails if either one is still filled.
        assertEquals("", ((TextView) l.findViewById(R.id.user)).getText().toString() + ((TextView) l.findViewById(R.id.pass)).getText().toString());
    }

    @Test
    public void loginErrors() throws Exception {
        // Empty email and empty password are refused with a toast, without waiting on the server.
        login("", "clave1", false);
        assertEquals("Ingrese su email", ShadowToast.getTextOfLatestToast());
        login("ana@ahora.test", "", false);
        assertEquals("Ingrese su contraseña", ShadowToast.getTextOfLatestToast());
        login("ana@ahora.test", "otra", false);
        // A wrong password is refused only after the server answers, hence the wait.
        until(() -> "El correo o contraseña ingresado son incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        // None of the failed attempts left a session on the server.
        assertTrue(api.sessions().isEmpty());
    }

    @Test
    public void menuButtonOpensDrawerAndInicioShowsHome() throws Exception {
        HomeActivity h = home(false);
        DrawerLayout d = (DrawerLayout) h.findViewById(R.id.drawer_layout);
        ListView menu = (ListView) h.findViewById(R.id.left_drawer);
        // Kept to tell a new HomeFragment from the one shown at start.
        Object first = h.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        h.findViewById(R.id.actionBar_menu).performClick();
        slide(d, menu, true);
        assertTrue(texts(menu, new ArrayList<>()).containsAll(Arrays.asList("Inicio", "En vivo", "Mis videos", "Acerca de", "Cerrar sesión")));
        // The item at position 2 is clicked with its view, position and id.
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        // Waits until the tag names a different fragment object, and returns it.
        Object now = until(() -> h.getSupportFragmentManager().findFragmentByTag("HomeFragment") != first
                ? h.getSupportFragmentManager().findFragmentByTag("HomeFragment") : null);
        assertTrue(now instanceof HomeFragment);
        // The drawer must slide shut after the choice.
        slide(d, menu, false);
    }

    @Test
    public void logoutEndsSessionAndOpensLogin() throws Exception {
        HomeActivity h = home(false);
        // The token is kept to ask the server about it after logout.
        String token = UserPreference.getTokenRudo(h);
        ListView menu = (ListView) h.findViewById(R.id.left_drawer);
        // Position 10 is the logout item; like position 2 it is clicked with its own view.
        menu.performItemClick(menu.getChildAt(10), 10, 10);
        assertEquals(".activities.LoginActivity", name(next(h)));
        // Logout leaves "-1" as the stored token and clears the login flag.
        assertEquals("-1", UserPreference.getTokenRudo(h));
        assertFalse(UserPreference.isLogin(h));
        assertTrue(api.sessions().isEmpty());
        // A one-element array lets the anonymous handler hand its error back.
        String[] error = new String[1];
        // The old token checked against the server must now fail with "no-sesion".
        new ServiceManager(Robolectric.setupActivity(LoginActivity.class)).verifySesion(new ServiceManager.ServiceManagerHandler<String>() {
            @Override
            public void error(String e) {
                error[0] = e;
            }
        }, token);
        // until returns the error string once the handler has set it.
        assertEquals("no-sesion", until(() -> error[0]));
    }
}
