package pt.cytafen.core.ggutils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GGDateTimeUtils {

    /**
     * The date written in the given SimpleDateFormat pattern, in the default locale.
     */
    public static String getFormatedDateTime(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
