package com.zalviren.p.fkj;

import com.zalviren.p.fkj.stub.StubServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server once on a free loopback port and points the app at it. Call start()
 * from a static or @BeforeClass block, before the app's Urls class is first loaded.
 */
public final class StubHelper {
    private static StubServer server;

    private StubHelper() {}

    public static synchronized StubServer start() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String host = "127.0.0.1:" + server.port();
            System.setProperty("fkj.api", "http://" + host + "/");
            System.setProperty("fkj.host", "http://" + host);
            System.setProperty("fkj.img", "http://" + host);
            System.setProperty("fkj.upload", host);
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
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
