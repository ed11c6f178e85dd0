/*
 * Base for the Robolectric activity tests: before each test a fresh in-memory chat server starts
 * on a free local port and the JVM's HTTP proxy is pointed at it, so both the app's requests and
 * those made here by get and join on behalf of another phone reach it. After each test every
 * activity opened through open is torn down and the server stopped; waitFor lets the app's
 * background replies run on the main looper.
 */
package rhpa.WorldTalk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import talkserver.TalkServer;

/** Starts the stub server behind the proxy setting, gives the device an ANDROID_ID, and destroys what a test starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String ID = "a1b2c3d4e5f60718";
    /**
     * A new server, with empty users, lines and scores, is started for every test, so no state
     * carries over between tests.
     */
    HttpServer server;
    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = TalkServer.start(0);
        // Every plain HttpURLConnection now goes to the local server, whatever host its URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ID);
    }

    @After
    public void stopAll() {
        for (ActivityController<?> controller : started) {
            // Tests that destroyed their own activity are skipped here.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Runs what the teardown posted while the server can still answer.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** Runs the main looper until the condition holds, as the app's threads hand their answers to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks about every 20 ms, idling the looper each time, and fails once 10 seconds have
        // passed.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                Thread.sleep(100); // the thread that made it true hands its message on just after
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("timed out");
    }

    /** Registers an id with a hex name, as the join screen of another phone does. */
    static String join(String id, String nameHex) throws Exception {
        return get("join.php?id=" + id + "&name=" + nameHex + "&sex=1&age=1990&city=4c41&lang=en");
    }

    /** A plain request to the server, as another phone makes it. */
    static String get(String page) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://talkserver.example/talk/" + page).openConnection();
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // Read as EUC-KR, the charset the server writes its answers in.
            return out.toString("EUC-KR");
        }
    }
}
