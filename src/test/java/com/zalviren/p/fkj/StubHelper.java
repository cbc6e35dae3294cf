/*
 * Gives Robolectric tests one shared StubServer and a way to wait on the UI. start creates the
 * server lazily, and smsCode reads back the codes it issued. The other helpers build on waitFor,
 * which alternately runs pending main-looper work and polls a condition until it holds or time
 * runs out. refresh fires a SwipeRefreshLayout's own listener, and assertStarted polls for the
 * next activity the screen started.
 */
package com.zalviren.p.fkj;

import com.zalviren.p.fkj.stub.StubServer;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server once, on the free loopback port that the build reserved and pointed
 * the app at (pom.xml, surefire's system properties).
 */
public final class StubHelper {
    /**
     * Guarded by the class lock in start. No code here ever stops the server, so its users, posts
     * and uploads carry over from one test to the next in the same JVM.
     */
    private static StubServer server;

    private StubHelper() {}

    public static synchronized StubServer start() {
        if (server == null) {
            try {
                // Integer.getInteger gives 0 when the property is missing or not a number, and
                // StubServer.start then binds any free port.
                server = StubServer.start(Integer.getInteger("stub.port", 0));
            } catch (IOException e) {
                // The field stays null, so a later call tries to start the server again.
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public static String smsCode(String phone) {
        return start().smsCode(phone);
    }

    /**
     * Idles the main looper until the condition holds; false if it still fails after 10 s.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 10000);
    }

    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling before each check lets callbacks already posted to the main thread run first.
            // The condition is checked at least once, even with a timeout of 0.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // Sleeping gives background threads, such as HTTP calls to the stub, time to post
                // their results before the next poll.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching cleared, and reports the wait as
                // failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * A pull: the spinner shows and the screen's listener runs; waits until the screen stops it.
     */
    public static void refresh(SwipeRefreshLayout layout) {
        try {
            // The listener is private in the support library, so reflection reads it.
            // setRefreshing(true) only shows the spinner and does not notify the listener, which
            // is why onRefresh is called by hand below.
            Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
            field.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) field.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        assertTrue(waitFor(() -> !layout.isRefreshing()));
    }

    /** Waits for the screen to start another and checks that it is the given one. */
    public static Intent assertStarted(Class<? extends Activity> screen, Activity from) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity hands each intent out once, so the lambda stores the one it sees
        // in the one-slot array, since a captured local must be effectively final.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // If nothing started within the wait, next[0] is null and the assertion fails, because the
        // expected name is compared with null.
        assertEquals(screen.getName(), next[0] == null ? null : next[0].getComponent().getClassName());
        return next[0];
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View view, int id) {
        // Throws if the id is not found or the view is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
