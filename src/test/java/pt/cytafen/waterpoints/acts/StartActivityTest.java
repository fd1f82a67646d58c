/*
 * Drives the splash screen under Robolectric from four starting states: no session, login skipped,
 * an unknown language code stored, and a stored token. Each test checks which screen the splash
 * hands over to. The state is written through FWAppUtils or FWSession before splash() builds the
 * activity, so it is already in place when the activity is set up.
 */
package pt.cytafen.waterpoints.acts;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pt.cytafen.waterpoints.AppTestBase;
import pt.cytafen.waterpoints.utils.FWAppUtils;
import pt.cytafen.waterpoints.utils.FWSession;

public class StartActivityTest extends AppTestBase {

    /**
     * Sets the activity up, then advances the main looper clock by 600 ms so that delayed posts on
     * it run before the test looks for the next screen.
     */
    private StartActivity splash() {
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return a;
    }

    @Test
    public void noSessionOpensStartScreen() {
        StartActivity a = splash();
        next(a, StartLoginActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void skippedLoginSyncsThenOpensHome() {
        Context c = RuntimeEnvironment.getApplication();
        FWAppUtils.setIgnoreLogin(c);
        StartActivity a = splash();
        // Unlike the no-session case, finishing is awaited here rather than asserted at once, so
        // it is only expected after work that outlasts the 600 ms idle.
        waitFor(a::isFinishing);
        next(a, HomeActivity.class);
    }

    @Test
    public void unknownLanguageOpensLanguageChoice() {
        Context c = RuntimeEnvironment.getApplication();
        FWAppUtils.setIgnoreLogin(c);
        FWAppUtils.updateLanguage(c, "xx");
        StartActivity a = splash();
        waitFor(a::isFinishing);
        next(a, SelectLangActivity.class);
    }

    @Test
    public void otherSyncErrorClearsTokenAndOpensLogin() {
        Context c = RuntimeEnvironment.getApplication();
        // Seeds a token that the test expects to be discarded, with the start screen opened
        // instead of home.
        FWSession.setToken(c, "stale", 7);
        StartActivity a = splash();
        waitFor(a::isFinishing);
        next(a, StartLoginActivity.class);
        assertNull(FWSession.getToken(c));
    }
}
