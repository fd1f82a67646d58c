/*
 * Stores the session token and its user id as a pair in the private preferences file named by
 * PREFS_SESS, separate from the app settings file. Both keys are written together or removed
 * together. The getters return null and -1 when no session is stored.
 */
package pt.cytafen.waterpoints.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 *
 * Class to store the session token and user id
 *
 */
public class FWSession {

    private final static String PREFS_SESS         = "prefs_sess";
    private final static String PREFS_SESS_TOKEN   = "token";
    private final static String PREFS_SESS_UUID    = "uid";

    public static void setToken(Context context, String token, long uuid) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_SESS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A null token clears the session: both keys are removed, and uuid is ignored.
        if(token!=null) {
            editor.putString(PREFS_SESS_TOKEN, token);
            editor.putLong(PREFS_SESS_UUID, uuid);
        } else {
            editor.remove(PREFS_SESS_TOKEN);
            editor.remove(PREFS_SESS_UUID);
        }
        editor.apply();
    }

    public static String getToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_SESS, Context.MODE_PRIVATE);
        return settings.getString(PREFS_SESS_TOKEN, null);
    }

    public static long getUUID(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_SESS, Context.MODE_PRIVATE);
        // -1 is returned when no id is stored.
        return settings.getLong(PREFS_SESS_UUID, -1);
    }
}
