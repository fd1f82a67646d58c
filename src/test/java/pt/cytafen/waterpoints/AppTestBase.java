package pt.cytafen.waterpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.squareup.picasso.PicassoProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.core.ggutils.server.GGHTTPClient;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;
import pt.cytafen.waterpoints.utils.FWSession;

/**
 * Starts stubs/server once per test JVM on a free port of 127.0.0.1, points the app at it through
 * the waterpoints.serverURL setting, and does the host's part (Picasso's provider). The helpers
 * walk from screen to screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** What the server printed, e.g. the "CODE <email> <code>" lines of the mails it would send. */
    protected static final List<String> SERVER_LINES = new CopyOnWriteArrayList<>();
    protected static final String SERVER;
    private static final int PORT;
    private static Process server;

    static {
        try (ServerSocket s = new ServerSocket(0)) {
            PORT = s.getLocalPort();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        SERVER = "http://127.0.0.1:" + PORT;
        System.setProperty("waterpoints.serverURL", SERVER);
        startServer();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
    }

    /** Starts the stub server afresh (its state is seeded again from its data file, or the one given). */
    protected static void startServer(String... dataFile) {
        try {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            List<String> cmd = new ArrayList<>(List.of(java, "stubs/server/StubServer.java", String.valueOf(PORT)));
            cmd.addAll(List.of(dataFile));
            server = new ProcessBuilder(cmd)
                    .redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.startsWith("LISTENING")) System.out.println(line);
            if (line == null) throw new IllegalStateException("stub server did not start");
            Thread reader = new Thread(() -> {
                try {
                    for (String l; (l = out.readLine()) != null; ) SERVER_LINES.add(l);
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Stops the server, so that the app finds no connection; call startServer() after. */
    protected static void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    @Before
    public void hostSetup() {
        Robolectric.setupContentProvider(PicassoProvider.class, "pt.cytafen.waterpoints.com.squareup.picasso");
        // FileProvider keeps its roots in a static cache, while each test has its own files folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Lets no message carry into the next test, where a new one would wait behind it. */
    @After
    public void messageGoneAfterTest() {
        messageGone();
    }

    /**
     * Runs the main looper's clock past a Snackbar.LENGTH_LONG message (2.75 s) and its animations:
     * a message that waits behind a shown one is held only weakly, so a garbage collection drops it.
     */
    public static void messageGone() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until cond holds (server replies arrive on background threads). */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The code the server printed for this e-mail (its stand-in for the mail it sends). */
    public static String codeFor(String email) {
        String[] code = new String[1];
        waitFor(() -> {
            for (String l : SERVER_LINES)
                if (l.startsWith("CODE " + email + " ")) code[0] = l.substring(l.lastIndexOf(' ') + 1);
            return code[0] != null;
        });
        return code[0];
    }

    /** Opens the activity that the given one started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Clicks a view as a user would, then lets the main looper run. */
    public static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A session of a seeded user, got from the server's login. */
    public static void signIn(String email, String password) throws Exception {
        String reply = GGHTTPClient.post(SERVER + "/api/usr/login/",
                new JSONObject().put("e", email).put("p", password).toString());
        JSONObject r = new JSONObject(reply).getJSONObject("result");
        FWSession.setToken(context(), r.getString("t"), r.getLong("u"));
    }

    /** Fills the local database as the app's sync does; returns its result. */
    public static GGAsyncTaskResult sync() {
        return run("1");
    }

    /** Runs one of the app's server actions and waits for its result. */
    public static GGAsyncTaskResult run(String... params) {
        GGAsyncTaskResult[] res = new GGAsyncTaskResult[1];
        new GeolocalAsyncTask(new GGAsyncTaskListener_v2() {
            @Override
            public void onFinishedTask(GGAsyncTaskResult result) {
                res[0] = result;
            }

            @Override
            public void updateMessage(String msg) {
            }
        }, context()).execute(params);
        waitFor(() -> res[0] != null);
        return res[0];
    }

    /** Every text the visible view tree shows, for asserting on what a user reads. */
    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
