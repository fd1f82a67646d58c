/*
 * Drives the account screens end to end with Robolectric against the stub server that AppTestBase
 * starts. Each test builds a screen, types and clicks as a user would, and reads the outcome from
 * started intents, field backgrounds, snackbar texts, the session token and the local database.
 * Small helpers chain the route splash → StartLoginActivity → LoginRegistActivity, or the splash's
 * sync into HomeActivity and its menu. Tests that stop the server restart it in a finally block so
 * later tests find it up, and accounts whose password changes come from newUser, so the seeded
 * users keep theirs.
 */
package pt.cytafen.waterpoints.acts;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import pt.cytafen.core.ggutils.server.GGHTTPClient;
import pt.cytafen.waterpoints.AppTestBase;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.auth.LoginRegistActivity;
import pt.cytafen.waterpoints.acts.auth.NeedSessionActivity;
import pt.cytafen.waterpoints.acts.auth.PasswdEditActivity;
import pt.cytafen.waterpoints.acts.auth.PasswdRecoveryActivity;
import pt.cytafen.waterpoints.sqlite.GeoLocalDB;
import pt.cytafen.waterpoints.utils.FWAppUtils;
import pt.cytafen.waterpoints.utils.FWSession;

/** Start screen, log in, register, password recovery/change, language, about and log out. */
public class AccountFlowsTest extends AppTestBase {

    /**
     * The drawable a field gets when its check fails; tests compare a field's background resource
     * id against it.
     */
    private static final int ERR = R.drawable.shape_textview_backerror;

    /**
     * Returns the resource id Robolectric recorded when the background drawable was created, which
     * is how a flagged field is told apart from a normal one.
     */
    private static int bg(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /**
     * Generic so that callers can assign the found view to any view type without a cast.
     */
    private static <T extends View> T v(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Sets the text directly, with no focus or key events.
     */
    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Waits until the snackbar with msg shows (letting the clock run for its animations), then until it has gone. */
    private static void seen(Activity a, int msg) {
        // Each poll runs the clock 50 ms, because a plain idle would not advance time and the
        // snackbar's slide-in would never reach the view tree.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return texts(a.getWindow().getDecorView()).contains(a.getString(msg));
        });
        // Running the clock past the message keeps the next snackbar from queuing behind this one.
        messageGone();
    }

    /**
     * Builds the launcher screen with no extras, as the system would start it.
     */
    private static StartActivity splash() {
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        // 600 ms is past the splash's wait, so by return it has started its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return a;
    }

    /** The login or register screen as the start screen's button opens it. */
    private static LoginRegistActivity auth(int button) {
        // With no session and no ignore-login flag, the splash leads to StartLoginActivity, and
        // next asserts that class.
        StartLoginActivity s = next(splash(), StartLoginActivity.class);
        click(s.findViewById(button));
        return next(s, LoginRegistActivity.class);
    }

    /** Home after the splash's sync (without a session: "continue without an account"). */
    private static HomeActivity home() {
        // Without a token the ignore-login flag is what makes the splash go home instead of to the
        // start screen; with a token it is left alone.
        if (FWSession.getToken(context()) == null) FWAppUtils.setIgnoreLogin(context());
        StartActivity a = splash();
        // Waiting for the splash to finish, rather than for a fixed time, covers the sync reply
        // that arrives on a background thread.
        waitFor(a::isFinishing);
        return next(a, HomeActivity.class);
    }

    /**
     * The menu buttons sit inside the side menu, so it is opened first.
     */
    private static void menu(HomeActivity h, int id) {
        click(v(h, R.id.ib_menu));
        click(v(h, id));
    }

    /**
     * Fills e-mail and password and presses the sign-in button, leaving any server reply to the
     * caller's waits.
     */
    private static void logIn(LoginRegistActivity l, String e, String p) {
        type(l, R.id.et_email, e);
        type(l, R.id.et_pwd, p);
        click(v(l, R.id.bt_singin));
    }

    /** A new account made on the server (its code line dropped), so passwords of seeded users stay. */
    private static String newUser(String pw) throws Exception {
        // nanoTime keeps each address unique, so tests and repeated runs never meet an existing
        // account.
        String e = "t1." + System.nanoTime() + "@example.com";
        GGHTTPClient.post(SERVER + "/api/usr/regist/", new JSONObject().put("fn", "T").put("e", e).put("p", pw).toString());
        String c = codeFor(e);
        // codeFor returns as soon as any matching line exists, so a leftover registration line
        // would let a later codeFor, as in password recovery, return this old code before the new
        // line arrives.
        SERVER_LINES.removeIf(l -> l.startsWith("CODE " + e + " "));
        GGHTTPClient.post(SERVER + "/api/usr/confirmregist/", new JSONObject().put("e", e).put("c", c).toString());
        return e;
    }

    /**
     * Turns a text offset into a touch point inside the view.
     */
    private static void tap(TextView t, int off) {
        Layout l = t.getLayout();
        int line = l.getLineForOffset(off);
        // The 1 px nudge lands inside the character at off rather than on its left edge, and the
        // padding moves layout coordinates into view coordinates.
        float x = l.getPrimaryHorizontal(off) + 1 + t.getTotalPaddingLeft();
        // The y point is the vertical middle of the line holding the offset.
        float y = (l.getLineTop(line) + l.getLineBottom(line)) / 2f + t.getTotalPaddingTop();
        // Only an ACTION_UP is sent, straight to the text's movement method rather than through
        // the view's touch dispatch.
        t.getMovementMethod().onTouchEvent(t, (Spannable) t.getText(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Idles so that anything the movement method posts, such as starting a browser intent, has
        // run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startScreenLogsInRegistersOrContinues() {
        // First half: the register button, then the login button, from the same start screen.
        StartLoginActivity s = next(splash(), StartLoginActivity.class);
        click(v(s, R.id.bt_regist));
        Intent reg = shadowOf(s).getNextStartedActivity();
        // The register screen is asked for with cid 2 and, below, the login screen with cid 1;
        // LoginRegistActivity uses this extra to choose its mode.
        assertEquals(2, reg.getIntExtra("cid", 0));
        // A cancelled registration starts nothing and leaves the start screen open.
        shadowOf(s).receiveResult(reg, RESULT_CANCELED, null);
        assertNull(shadowOf(s).getNextStartedActivity());
        assertFalse(s.isFinishing());
        click(v(s, R.id.bt_login));
        LoginRegistActivity l = next(s, LoginRegistActivity.class);
        assertEquals(1, l.getIntent().getIntExtra("cid", 0));
        // A RESULT_OK from login makes the start screen open home and finish itself.
        shadowOf(s).receiveResult(l.getIntent(), RESULT_OK, null);
        next(s, HomeActivity.class);
        assertTrue(s.isFinishing());

        // Second half: "continue without an account" stores the ignore-login flag and goes back
        // through StartActivity, which then routes home.
        StartLoginActivity s2 = next(splash(), StartLoginActivity.class);
        click(v(s2, R.id.bt_continue));
        assertTrue(FWAppUtils.isIgnoreingLogin(context()));
        next(s2, StartActivity.class);
        assertTrue(s2.isFinishing());
    }

    @Test
    public void logInChecksFieldsCredentialsConnectionThenSyncs() throws Exception {
        LoginRegistActivity l = auth(R.id.bt_login);
        EditText e = v(l, R.id.et_email), p = v(l, R.id.et_pwd);
        // Pressing with both fields empty flags only the e-mail, the first one checked.
        click(v(l, R.id.bt_singin));
        assertEquals(ERR, bg(e));
        e.setText("ana@example.com");
        // Typing alone clears the flag, with no button press.
        assertNotEquals(ERR, bg(e));
        click(v(l, R.id.bt_singin));
        assertEquals(ERR, bg(p));
        // A seeded address with a wrong password reaches the server and comes back as invalid
        // credentials.
        logIn(l, "ana@example.com", "ana99999");
        seen(l, R.string.login_invalid_credentils);
        // With the server down the same press shows the network error, and startServer in finally
        // keeps later tests working even if the wait times out.
        stopServer();
        try {
            click(v(l, R.id.bt_singin));
            seen(l, R.string.generic_network_error);
        } finally {
            startServer();
        }
        // Neither failure left a session behind.
        assertNull(FWSession.getToken(l));
        // The password with spaces around it still logs in, so surrounding spaces are not counted.
        logIn(l, "ana@example.com", " ana12345 ");
        waitFor(l::isFinishing);
        assertEquals(RESULT_OK, shadowOf(l).getResultCode());
        assertNotNull(FWSession.getToken(l));
        // A successful login syncs before finishing: the local database then holds the 5 seeded
        // points.
        assertEquals(5, new GeoLocalDB(l, 1).getPois(null).getCount());
    }

    @Test
    public void logInWithUnknownLanguageOpensLanguageChoice() {
        // "xx" is a language the app does not offer, so after login it asks for a choice.
        FWAppUtils.updateLanguage(context(), "xx");
        LoginRegistActivity l = auth(R.id.bt_login);
        logIn(l, "rui@example.com", "rui12345");
        // The loading overlay goes away once the login and its follow-up work are done; only then
        // is the started activity checked.
        waitFor(() -> v(l, R.id.ll_loading).getVisibility() == View.GONE);
        next(l, SelectLangActivity.class);
        // The login screen stays open behind the language choice instead of finishing.
        assertFalse(l.isFinishing());
    }

    @Test
    public void registerChecksInOrderThenConfirmsWithCode() {
        LoginRegistActivity r = auth(R.id.bt_regist);
        // Fields in the order the screen checks them: name, e-mail, password, confirmation.
        EditText[] f = {v(r, R.id.et_uname), v(r, R.id.et_email), v(r, R.id.et_pwd), v(r, R.id.et_pwdconfirm)};
        String email = "t1.reg" + System.nanoTime() + "@example.com";
        String[] ok = {"Zé Novo Teste", "ana@example.com", "novo1234", "novo1234"};
        // Each pass presses with only fields 0..i-1 filled, so field i is the first empty one and
        // the one flagged; e.g. at i = 0 nothing is filled and the name is flagged.
        for (int i = 0; i < 4; i++) {
            click(v(r, R.id.bt_singin));
            assertEquals("field " + i, ERR, bg(f[i]));
            // The password-mismatch text shows only at i = 3, where the password is filled and the
            // confirmation is still empty.
            assertEquals(i == 3, v(r, R.id.tv_pwderror).getVisibility() == View.VISIBLE);
            f[i].setText(ok[i]);
            assertNotEquals(ERR, bg(f[i]));
        }
        assertEquals(View.GONE, v(r, R.id.tv_pwderror).getVisibility());
        click(v(r, R.id.bt_singin));
        // All fields pass, but the terms box is unchecked, so the screen refuses before any
        // request.
        seen(r, R.string.regist_must_accept_terms);
        ((CheckBox) v(r, R.id.cb_termsandconditions)).setChecked(true);
        click(v(r, R.id.bt_singin));
        // ok[1] is a seeded user's address, so the server refuses the registration; a fresh
        // address is typed next.
        seen(r, R.string.regist_error);
        f[1].setText(email);
        click(v(r, R.id.bt_singin));
        // The code field is added to this same activity once the server accepts, so the test polls
        // until the view exists.
        waitFor(() -> v(r, R.id.et_code) != null);
        type(r, R.id.et_code, "x1");
        click(v(r, R.id.bt_confirm));
        seen(r, R.string.recovpasswed_invalidconfirmcode);
        // After a wrong code the loading overlay is hidden again, so the user can retry.
        assertEquals(View.GONE, v(r, R.id.ll_loading).getVisibility());
        type(r, R.id.et_code, codeFor(email));
        click(v(r, R.id.bt_confirm));
        waitFor(() -> v(r, R.id.bt_continue) != null);
        // The right code gives a session and runs the sync before the screen offers to continue.
        assertNotNull(FWSession.getToken(r));
        assertEquals(5, new GeoLocalDB(r, 1).getPois(null).getCount());
        // The screen waits for the continue button instead of closing by itself.
        assertFalse(r.isFinishing());
        click(v(r, R.id.bt_continue));
        assertTrue(r.isFinishing());
        assertEquals(RESULT_OK, shadowOf(r).getResultCode());
    }

    @Test
    public void termsAndPrivacyLinksOpenBrowserInAppLanguage() throws Exception {
        // With Portuguese stored, both links carry l=pt.
        FWAppUtils.updateLanguage(context(), "pt");
        LoginRegistActivity r = auth(R.id.bt_regist);
        TextView t = v(r, R.id.tv_aceptterms);
        Spannable s = (Spannable) t.getText();
        URLSpan[] links = s.getSpans(0, s.length(), URLSpan.class);
        // Offset 0 is outside both links, so the tap must start nothing.
        tap(t, 0);
        assertNull(shadowOf(r).getNextStartedActivity());
        // Robolectric's legacy text metrics map a tap only to a line's start or end, so the terms
        // link (mid-line) gets the URL the tap would resolve; the privacy link ends the line.
        Method onLink = t.getMovementMethod().getClass().getMethod("onLinkClick", String.class);
        // Needed in case the method or its class is not public; getMethod only found it by name.
        onLink.setAccessible(true);
        // links[0] is the terms link and links[1] the privacy link, in the order getSpans returns
        // them, as the URL assertions confirm.
        onLink.invoke(t.getMovementMethod(), links[0].getURL());
        Intent terms = shadowOf(r).getNextStartedActivity();
        tap(t, (s.getSpanStart(links[1]) + s.getSpanEnd(links[1])) / 2);
        Intent privacy = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://spring-map.example/terms?l=pt", terms.getDataString());
        assertEquals("http://spring-map.example/privacy?l=pt", privacy.getDataString());
    }

    @Test
    public void passwordRecoverySetsNewPasswordForLogin() throws Exception {
        // A fresh account, so changing its password leaves the seeded users as they are.
        String e = newUser("first123");
        LoginRegistActivity l = auth(R.id.bt_login);
        click(v(l, R.id.bt_recovpass));
        PasswdRecoveryActivity p = next(l, PasswdRecoveryActivity.class);
        click(v(p, R.id.bt_sendcode));
        // An empty e-mail is flagged before any request is made.
        assertEquals(ERR, bg(v(p, R.id.et_email)));
        type(p, R.id.et_email, e);
        click(v(p, R.id.bt_sendcode));
        seen(p, R.string.passwdrecov_codesent);
        // Once the code is sent, the same screen shows the code and new-password section.
        assertEquals(View.VISIBLE, v(p, R.id.ll_resetpasswd).getVisibility());
        String code = codeFor(e);
        type(p, R.id.et_code, "x1");
        type(p, R.id.et_pwd, "second12");
        click(v(p, R.id.bt_resetpasswd));
        // A wrong code is refused and the screen stays, so the real code can be typed next.
        seen(p, R.string.recovpasswed_invalidconfirmcode);
        type(p, R.id.et_code, code);
        click(v(p, R.id.bt_resetpasswd));
        seen(p, R.string.passwdrecov_success);
        // Success closes the recovery screen, leaving the login screen l open for the new
        // password.
        assertTrue(p.isFinishing());
        logIn(l, e, "second12");
        waitFor(l::isFinishing);
        assertEquals(RESULT_OK, shadowOf(l).getResultCode());
    }

    @Test
    public void languageFromMenuRetriesStoresChoiceAndRestarts() throws Exception {
        // Portuguese is stored first, so its button is the one shown disabled later.
        FWAppUtils.updateLanguage(context(), "pt");
        HomeActivity h = home();
        menu(h, R.id.menubtn_lang);
        SelectLangActivity s;
        // The server is down while the language screen loads, so it shows its error panel and no
        // language buttons.
        stopServer();
        try {
            s = next(h, SelectLangActivity.class);
            waitFor(() -> v(s, R.id.ll_error).getVisibility() == View.VISIBLE);
        } finally {
            startServer();
        }
        LinearLayout langs = v(s, R.id.ll_langs);
        assertEquals(0, langs.getChildCount());
        click(v(s, R.id.bt_retry));
        // Retry, after startServer, loads the offered languages: exactly two buttons, English then
        // Português.
        waitFor(() -> langs.getChildCount() == 2);
        assertEquals(View.GONE, v(s, R.id.ll_error).getVisibility());
        Button en = (Button) langs.getChildAt(0), pt = (Button) langs.getChildAt(1);
        assertEquals("English", en.getText().toString());
        assertEquals("Português", pt.getText().toString());
        assertTrue(en.isEnabled());
        // The stored language's button is disabled, since choosing it would change nothing.
        assertFalse(pt.isEnabled());
        click(en);
        // The choice is stored at once, and the screen finishes with RESULT_OK.
        assertEquals("en", FWAppUtils.getLanguage(context()));
        assertTrue(s.isFinishing());
        assertEquals(RESULT_OK, shadowOf(s).getResultCode());
        // Home, given that result, restarts the app through StartActivity so the new language
        // takes effect.
        shadowOf(h).receiveResult(s.getIntent(), RESULT_OK, null);
        next(h, StartActivity.class);
        assertTrue(h.isFinishing());
    }

    @Test
    public void changePasswordFromMenu() throws Exception {
        // A fresh account, signed in, so the password change does not touch seeded users.
        String e = newUser("first123");
        signIn(e, "first123");
        HomeActivity h = home();
        menu(h, R.id.menubtn_passwd);
        PasswdEditActivity p = next(h, PasswdEditActivity.class);
        // The old password is wrong and the confirmation differs from the new one; the mismatch is
        // caught first.
        type(p, R.id.et_oldpwd, "wrong123");
        type(p, R.id.et_pwd, "second12");
        type(p, R.id.et_pwdconfirm, "second13");
        click(v(p, R.id.bt_save));
        // The confirmation is flagged and the mismatch text shown, before any check of the old
        // password.
        assertEquals(ERR, bg(v(p, R.id.et_pwdconfirm)));
        assertEquals(View.VISIBLE, v(p, R.id.tv_pwderror).getVisibility());
        type(p, R.id.et_pwdconfirm, "second12");
        click(v(p, R.id.bt_save));
        // With matching passwords the server rejects the old one, and the old-password field is
        // flagged.
        seen(p, R.string.passwdedit_wrongpasswd);
        assertEquals(ERR, bg(v(p, R.id.et_oldpwd)));
        type(p, R.id.et_oldpwd, "first123");
        click(v(p, R.id.bt_save));
        seen(p, R.string.passwdedit_success);
        assertTrue(p.isFinishing());
        // Signing in with the new password is the final check, through signIn's parsing of the
        // reply.
        signIn(e, "second12");
    }

    @Test
    public void aboutFromMenuShowsNameAndVersion() {
        HomeActivity h = home();
        menu(h, R.id.menubtn_about);
        AboutActivity a = next(h, AboutActivity.class);
        // App name and version as this build's resources give them.
        assertEquals("Water Points", ((TextView) v(a, R.id.tv_appname)).getText().toString());
        assertEquals("Version 1.0", ((TextView) v(a, R.id.tv_version)).getText().toString());
        click(v(a, R.id.bt_close));
        assertTrue(a.isFinishing());
    }

    @Test
    public void logoutClearsTokenAndRestarts() throws Exception {
        signIn("rui@example.com", "rui12345");
        HomeActivity h = home();
        // The logout button clears the stored token before home restarts the app through
        // StartActivity.
        menu(h, R.id.bt_logout);
        assertNull(FWSession.getToken(h));
        next(h, StartActivity.class);
        assertTrue(h.isFinishing());
    }

    @Test
    public void needSessionReturnsOkAfterLogin() {
        // Built directly, as another screen would open it when an action needs a session.
        NeedSessionActivity n = Robolectric.buildActivity(NeedSessionActivity.class).setup().get();
        click(v(n, R.id.bt_regist));
        // A cancelled registration leaves this screen open for another try.
        shadowOf(n).receiveResult(shadowOf(n).getNextStartedActivity(), RESULT_CANCELED, null);
        assertFalse(n.isFinishing());
        click(v(n, R.id.bt_login));
        LoginRegistActivity l = next(n, LoginRegistActivity.class);
        logIn(l, "rui@example.com", "rui12345");
        waitFor(l::isFinishing);
        // The login screen's own result is handed back, so this screen sees the RESULT_OK the
        // login produced.
        shadowOf(n).receiveResult(l.getIntent(), shadowOf(l).getResultCode(), null);
        assertTrue(n.isFinishing());
        // It passes that RESULT_OK on to whoever opened it.
        assertEquals(RESULT_OK, shadowOf(n).getResultCode());
    }
}
