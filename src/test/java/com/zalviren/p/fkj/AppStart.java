/*
 * Keeps a list of live activity controllers as its back stack. launch either hands an intent to a
 * singleTask activity already running or builds a new activity, and screen always points at the
 * last one launched. run starts whatever the app asked for and destroys screens that are
 * finishing, so the list tracks what would still be open. print walks the visible view tree of
 * screen.
 */
package com.zalviren.p.fkj;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalviren.p.fkj.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: with the stand-in server up, it opens the launcher
 * activity of the manifest as a user does, runs the app for a few seconds, opening each screen
 * that the app starts, and prints the screen reached and the texts it shows. With
 * -Dlogin=phone:password the user logs in on the login screen, closes the app and opens it again,
 * so the second start runs with the stored login. Not part of the test suite; run it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static {
        StubHelper.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities in launch order; the list is cleared only when the app is closed.
     */
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private Activity screen;

    @Test
    public void start() throws Exception {
        open();
        String login = System.getProperty("login");
        // Login runs only when a login property was given and the first start ended on the login
        // screen.
        if (login != null && screen instanceof LoginActivity) {
            // The limit of 2 keeps any colon after the first one inside the password.
            String[] account = login.split(":", 2);
            ((EditText) screen.findViewById(R.id.login_phone)).setText(account[0]);
            ((EditText) screen.findViewById(R.id.login_pwd)).setText(account[1]);
            screen.findViewById(R.id.login_submit).performClick();
            run();
            print();
            // Destroying every running screen and clearing the list is what closing the app means
            // here. The second open then starts from the launcher as a new start.
            for (ActivityController<? extends Activity> controller : running) {
                controller.pause().stop().destroy();
            }
            running.clear();
            open();
        }
        print();
    }

    private void open() throws Exception {
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        run();
    }

    private void launch(Intent intent) throws Exception {
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        for (ActivityController<? extends Activity> controller : running) {
            // Only a singleTask activity of the same class is reused; any other launch builds a
            // new instance.
            if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    && controller.get().getClass().getName().equals(info.name)) {
                controller.newIntent(intent);
                screen = controller.get();
                return;
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), intent).setup();
        running.add(controller);
        screen = controller.get();
    }

    /** Five seconds of the app's time, in real time too, so that the server's answers arrive. */
    private void run() throws Exception {
        // 50 steps of 100 ms give five seconds.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Real sleep lets the server's threads answer while the looper clock moves.
            Thread.sleep(100);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                launch(next);
            }
            // Walking backwards keeps the indexes of unvisited entries valid when one is removed.
            for (int j = running.size() - 1; j >= 0; j--) {
                if (running.get(j).get().isFinishing()) {
                    running.remove(j).pause().stop().destroy();
                }
            }
        }
    }

    private void print() {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view's whole subtree is skipped, so only what a user would see gets printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
