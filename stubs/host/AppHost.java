// Host runner of the app under Robolectric, with the API stand-in (mediaapi.MediaApiServer) on this machine:
// starts the launcher activity as a device would and walks splash, login, home (drawer), Mis videos,
// Acerca de and logout, printing on each screen the activity and the texts its visible views show.
// Run: mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false [-Dahora.port=8089]
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evderix.ahora.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import mediaapi.MediaApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AppHost {

    /**
     * Polls every 20 ms for up to 15 s, idling the main looper 20 ms on each pass so posted work
     * runs, and returns the first result that is neither null nor Boolean.FALSE; otherwise it
     * throws AssertionError.
     */
    static <T> T until(Callable<T> cond) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = cond.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the next screen a is started on and opens it. */
    static Activity next(Activity a) throws Exception {
        Intent i = until(() -> {
            Intent n = shadowOf(a).getNextStartedActivity();
            // getNextStartedActivity removes each intent it returns, so an intent with no
            // component is dropped and polling goes on until one names an activity class.
            return n == null || n.getComponent() != null ? n : null;
        });
        return show(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get());
    }

    static Activity show(Activity a) throws Exception {
        long t = System.currentTimeMillis() + 1000; // lets the screen's calls to the API come back
        until(() -> System.currentTimeMillis() > t);
        Object f = a instanceof FragmentActivity ? ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.wrapper) : null;
        System.out.println("== " + a.getClass().getSimpleName() + (f == null ? "" : " [" + f.getClass().getSimpleName() + "]"));
        print(a.getWindow().getDecorView(), "  ");
        return a;
    }

    /** Prints the texts, hints and labels of the views shown (a closed drawer lies off screen). */
    static void print(View v, String in) {
        // A closed drawer sits off screen with its right edge at or left of 0, so it and its
        // children are not printed.
        if (!v.isShown() || v.getRight() <= 0) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() != null ? "(" + t.getHint() + ")" : "";
            if (!s.isEmpty()) System.out.println(in + v.getClass().getSimpleName() + ": " + s.replace("\n", " / "));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), in);
    }

    static Activity menu(Activity h, int row, boolean open) throws Exception {
        DrawerLayout d = (DrawerLayout) h.findViewById(R.id.drawer_layout);
        ListView m = (ListView) h.findViewById(R.id.left_drawer);
        if (open) h.findViewById(R.id.actionBar_menu).performClick();
        else m.performItemClick(m.getChildAt(row), row, row);
        until(() -> {
            d.computeScroll(); // the frames a device draws slide the drawer
            return d.isDrawerOpen(m) == open;
        });
        return show(h);
    }

    @Test
    public void run() throws Exception {
        File users = new File("stubs/host/users.txt");
        String[] demo = Files.readAllLines(users.toPath()).get(0).split(":");
        MediaApiServer api = new MediaApiServer(Integer.getInteger("ahora.port", 0), Files.readAllLines(users.toPath()),
                Files.createTempDirectory("ahora-api").toFile());
        System.setProperty("ahora.api.base", api.url);
        System.out.println("API stand-in at " + api.url);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = show(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get());
        List<String> asked = java.util.Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions);
        System.out.println("  permisos pedidos: " + asked);
        shadowOf(app).grantPermissions(asked.toArray(new String[0]));
        // new int[n] is all zeros, which is PERMISSION_GRANTED, so every requested permission is
        // reported as granted.
        a.onRequestPermissionsResult(1, asked.toArray(new String[0]), new int[asked.size()]);
        a = next(a);
        ((TextView) a.findViewById(R.id.user)).setText(demo[0]);
        ((TextView) a.findViewById(R.id.pass)).setText(demo[1]);
        a.findViewById(R.id.button_login).performClick();
        Activity h = next(a);
        menu(h, 0, true);
        menu(h, 6, false);
        menu(h, 0, true);
        menu(h, 8, false);
        menu(h, 0, true);
        ListView m = (ListView) h.findViewById(R.id.left_drawer);
        m.performItemClick(m.getChildAt(10), 10, 10);
        next(h);
        api.stop();
    }
}
