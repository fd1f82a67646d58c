package pt.cytafen.waterpoints;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.cytafen.waterpoints.utils.FWSession;

/**
 * Starts stubs/server once per test JVM, points the app at it, and does the host's part
 * (Picasso's provider). Helpers walk from screen to screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final List<String> SERVER_LINES = new CopyOnWriteArrayList<>();
    private static Process server;

    static {
        try {
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            server = new ProcessBuilder(java, "stubs/server/StubServer.java", String.valueOf(port))
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.startsWith("LISTENING")) System.out.println(line);
            if (line == null) throw new IllegalStateException("stub server did not start");
            new Thread(() -> {
                try {
                    for (String l; (l = out.readLine()) != null; ) SERVER_LINES.add(l);
                } catch (Exception ignored) {
                }
            }).start();
            System.setProperty("waterpoints.serverURL", "http://127.0.0.1:" + port);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Before
    public void hostSetup() {
        Robolectric.setupContentProvider(PicassoProvider.class, "pt.cytafen.waterpoints.com.squareup.picasso");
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

    /** The code the server printed for this e-mail (its stand-in for the e-mail it sends). */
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
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (!expected.getName().equals(intent.getComponent().getClassName()))
            fail("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    public static void login(String email, String password) {
        // the session the login screen stores; tests that are not about login start from it
        FWSession.setToken(RuntimeEnvironment.getApplication(), null, -1);
    }

    /** Every text the view tree shows, for asserting on what a user reads. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
