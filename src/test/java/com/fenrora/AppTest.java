/*
 * Base for the app's Robolectric tests. The looper is paused, so main-thread work runs only when a
 * test idles it, while OkHttp answers arrive on other threads. Before each test the app's static
 * state is reset and a new server is started, with the app's base URLs pointed at it; after each
 * test, pending answers are handled and the server is stopped. idleUntil and settle pump the main
 * looper until a condition holds or the HTTP dispatcher is quiet, and signIn stores a session the
 * way the app reads it.
 */
package com.fenrora;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.ZdsBitmapCallback;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.DataModel.RuntimeDataModel;
import com.fenrora.DataModel.UserModel;
import com.fenrora.b.TaobaoUtils;
import com.fenrora.standin.StandInServer;
import com.fenrora.standin.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;

/** Runs each test against a fresh stand-in server that the app's server settings point at. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    /**
     * Base URL of this test's server. It is used as a prefix, as in server +
     * "API/Content/image?flag=121".
     */
    protected String server;

    @Before
    public void startServer() throws Exception {
        // The app keeps the signed-in user, the session cache and unanswered requests in statics,
        // which outlive one test's application: each test starts signed out with an empty pool.
        BasicApplication.user = new UserModel();
        BasicApplication.runtimeData = new RuntimeDataModel();
        ZdsStringCallback.clearUserAuthData();
        ZdsBitmapCallback.clearUserAuthData();
        // requestPool is a private static map, so it is reached by reflection, and get(null) reads
        // it without an instance.
        Field pool = APIRequestPoolManager.class.getDeclaredField("requestPool");
        pool.setAccessible(true);
        ((Map<?, ?>) pool.get(null)).clear();
        // The server is started first, because its URL is only known once it is running.
        server = StandInServer.start();
        BasicApplication.serverUrl = server;
        // The second API base URL field also points at the test server.
        TaobaoUtils.taobaoApiUrl = server;
    }

    @After
    public void stopServer() {
        // Answers still on their way are handled within this test, not in the next one.
        settle();
        StandInServer.stop();
    }

    protected static Store store() {
        return StandInServer.store();
    }

    /** Runs the main looper until the condition holds (the stand-in answers on other threads). */
    protected static void idleUntil(BooleanSupplier done) {
        // Ten-second deadline. The condition is checked after each idle pass, so a condition that
        // is already true returns after one pass.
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

    /** Lets pending answers arrive and be handled: runs the main looper until no request is in flight. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        // Runs at least 30 passes (about 300 ms) and stops only after 3 quiet passes in a row, or
        // at the ten-second deadline. Reaching the deadline returns without an error, unlike
        // idleUntil.
        for (int i = 0; (quiet < 3 || i < 30) && System.currentTimeMillis() < end; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dispatcher calls = OkGo.getInstance().getOkHttpClient().dispatcher();
            // Any running or queued OkHttp call resets the quiet streak to zero.
            quiet = calls.runningCallsCount() + calls.queuedCallsCount() == 0 ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle handles any answer posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher as a user does (past the welcome pages) and lets its start-up requests be answered. */
    protected static void launch() {
        BasicApplication.firstUse = false;
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        settle();
    }

    /**
     * Signs the user in on the stand-in and stores the session where the app keeps it; the app's
     * cached copies are dropped so that its next request reads the new session.
     */
    protected static void signIn(int uid) {
        Store.Session session = store().signIn(uid);
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the session is stored under id, key and auth before
        // signIn returns.
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putInt("id", session.uid)
                .putInt("key", session.key).putString("auth", session.auth).commit();
        // Clears the callbacks' cached auth data, so the next request reads the session stored
        // above.
        ZdsStringCallback.clearUserAuthData();
        ZdsBitmapCallback.clearUserAuthData();
    }
}
