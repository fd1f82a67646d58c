/*
 * Sends one POST per call over HttpURLConnection and returns the whole reply as UTF-8 text. The
 * post overloads send a string body, and post_data_and_files first builds a multipart body in
 * memory; all of them go through send, which applies headers and timeouts. Any IOException,
 * whether while building or while sending, is logged and returned as null.
 */
package pt.cytafen.core.ggutils.server;

import android.graphics.Bitmap;

import androidx.core.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import pt.cytafen.core.ggutils.GGLogger;

/**
 * Blocking HTTP POSTs. Each call returns the response text, or null when the server can't be
 * reached.
 */
public class GGHTTPClient {

    /**
     * The empty list means no extra headers, and it keeps send's header loop from meeting null.
     */
    public static String post(String url, String body) {
        return post(url, body, new ArrayList<>());
    }

    /**
     * contentType is passed as null, so only the caller's headers describe the body.
     */
    public static String post(String url, String body, List<Pair<String, String>> headers) {
        return send(url, body.getBytes(StandardCharsets.UTF_8), headers, null);
    }

    /**
     * Multipart upload: the JSON as part "data", then each picture as a JPEG part "file<N>".
     * A null picture (one the user removed) is left out.
     */
    public static String post_data_and_files(String url, String json, List<Bitmap> bitmaps, List<Pair<String, String>> headers) {
        // The time in milliseconds makes the boundary differ between requests.
        String boundary = "----GGBoundary" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n\r\n" + json + "\r\n").getBytes(StandardCharsets.UTF_8));
            if (bitmaps != null) {
                // Part names use the list index, not a running count, so a list whose second of
                // three pictures is null sends file0 and file2.
                for (int i = 0; i < bitmaps.size(); i++) {
                    if (bitmaps.get(i) == null) continue;
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file" + i
                            + "\"; filename=\"file" + i + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    bitmaps.get(i).compress(Bitmap.CompressFormat.JPEG, 90, body);
                    body.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            GGLogger.log_exception(GGHTTPClient.class, e);
            return null;
        }
        // The header must carry the same boundary that separates the parts, or the body cannot be
        // split.
        return send(url, body.toByteArray(), headers, "multipart/form-data; boundary=" + boundary);
    }

    private static String send(String url, byte[] body, List<Pair<String, String>> headers, String contentType) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // 15 seconds to connect and 30 seconds to wait on reads, in milliseconds.
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            for (Pair<String, String> h : headers)
                con.setRequestProperty(h.first, h.second);
            // Set after the caller's headers, so for multipart it replaces any Content-Type they
            // passed.
            if (contentType != null)
                con.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
            // Status 400 and above is read from the error stream, so an error reply's text is
            // returned to the caller instead of being treated as a failure.
            InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            // getErrorStream can be null when there is no body, which also yields null.
            if (in == null) return null;
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) res.write(buf, 0, n);
            in.close();
            return res.toString("UTF-8");
        } catch (IOException e) {
            GGLogger.log_exception(GGHTTPClient.class, e);
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
