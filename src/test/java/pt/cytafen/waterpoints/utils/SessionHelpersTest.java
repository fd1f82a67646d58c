package pt.cytafen.waterpoints.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionHelpersTest {

    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void tokenAndUidAreStoredAndClearedTogether() {
        assertEquals(-1, FWSession.getUUID(c));
        FWSession.setToken(c, "tok1", 42);
        assertEquals("tok1", FWSession.getToken(c));
        assertEquals(42, FWSession.getUUID(c));
        FWSession.setToken(c, null, 7);
        assertNull(FWSession.getToken(c));
        assertEquals(-1, FWSession.getUUID(c));
    }

    @Test
    public void languageFollowsDeviceUntilChosenAndIgnoreLoginSticks() {
        Locale old = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            assertEquals("fr", FWAppUtils.getLanguage(c));
            FWAppUtils.updateLanguage(c, "pt");
            Locale.setDefault(Locale.GERMAN);
            assertEquals("pt", FWAppUtils.getLanguage(c));
        } finally {
            Locale.setDefault(old);
        }
        assertFalse(FWAppUtils.isIgnoreingLogin(c));
        FWAppUtils.setIgnoreLogin(c);
        assertTrue(FWAppUtils.isIgnoreingLogin(c));
    }
}
