/*
 * Keeps app-wide settings in the private shared preferences file named by PREFS_APP: a login-skip
 * flag and a language code. Each setter opens an editor and commits with apply, which updates
 * memory at once and writes to disk in the background, so a getter called right after already sees
 * the new value. Two helpers show a long Snackbar on a given view, with a red background for
 * errors or a green one for success.
 */
package pt.cytafen.waterpoints.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

import pt.cytafen.waterpoints.R;

public class FWAppUtils {

    /**
     * Name of the preferences file read and written by every method in this class.
     */
    private final static String PREFS_APP          = "prefs_app";
    private final static String PREFS_APP_LANG     = "lang_code";
    private final static String PREFS_APP_IGNORELOGIN = "ign_login";



    public static void setIgnoreLogin(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Only true is written here, so the flag is either absent or true.
        editor.putBoolean(PREFS_APP_IGNORELOGIN, true);
        editor.apply();
    }

    public static boolean isIgnoreingLogin(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
        // Returns false when the flag has never been stored.
        return settings.getBoolean(PREFS_APP_IGNORELOGIN, false);
    }

    public static void updateLanguage(Context context, String lang_code) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_APP_LANG, lang_code);
        editor.apply();
    }

    public static String getLanguage(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
        // With no stored code, returns the device locale's language without saving it, so the
        // result follows later locale changes until updateLanguage is called.
        return settings.getString(PREFS_APP_LANG, Locale.getDefault().getLanguage());
    }


    public static void showError(Context context, View view, int msgID) {
        Snackbar snackbar = Snackbar.make(view, msgID, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();

        // The color resource is resolved through the context and set on the Snackbar's own view,
        // replacing its default background.
        int cid = ContextCompat.getColor(context, R.color.fwcolor_red);
        snackbarView.setBackgroundColor(cid);
        snackbar.show();
    }

    public static void showSuccess(Context context, View view, int msgID) {
        Snackbar snackbar = Snackbar.make(view, msgID, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();

        int cid = ContextCompat.getColor(context, R.color.fwcolor_green);
        snackbarView.setBackgroundColor(cid);
        snackbar.show();
    }
}
