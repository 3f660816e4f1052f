package com.fenrora;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenrora.b.TaobaoUtils;
import com.fenrora.standin.StandInServer;
import com.fenrora.standin.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.function.BooleanSupplier;

/** Runs each test against a fresh stand-in server that the app's server settings point at. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    protected String server;

    @Before
    public void startServer() {
        server = StandInServer.start();
        BasicApplication.serverUrl = server;
        TaobaoUtils.taobaoApiUrl = server;
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    protected static Store store() {
        return StandInServer.store();
    }

    /** Runs the main looper until the condition holds (the stand-in answers on other threads). */
    protected static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending answers arrive and be handled. */
    protected static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the user in on the stand-in and stores the session where the app keeps it. */
    protected static void signIn(int uid) {
        Store.Session session = store().signIn(uid);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("user", 0).edit().putInt("id", session.uid)
                .putInt("key", session.key).putString("auth", session.auth).commit();
    }
}
