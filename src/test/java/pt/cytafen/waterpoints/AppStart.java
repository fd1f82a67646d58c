package pt.cytafen.waterpoints;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import pt.cytafen.waterpoints.acts.StartActivity;

/**
 * The app's start here (README): StartActivity, the launcher, in Robolectric against the stub
 * server; prints each screen it leads to and its text. With no session it leads to the start
 * screen; "continue without an account" then syncs and opens home.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        Activity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        show(a);
        a = follow(a);
        a.findViewById(R.id.bt_continue).performClick();
        a = follow(follow(a));
    }

    private static Activity follow(Activity from) {
        Intent[] next = new Intent[1];
        // the splash waits 500 ms before it routes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        Activity a = Robolectric.buildActivity(activityClass(next[0]), next[0]).setup().get();
        show(a);
        return a;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent i) {
        try {
            return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static void show(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + a.getClass().getSimpleName() + " ==\n"
                + texts(a.getWindow().getDecorView()).trim());
    }
}
