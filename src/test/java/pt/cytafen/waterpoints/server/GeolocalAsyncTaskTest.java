/*
 * Tests GeolocalAsyncTask's actions against the stub server, run through AppTestBase.run: how a
 * success reply becomes data of the requested kind, which error code and extra data an error reply
 * carries, and what a stopped server gives. The sync tests then read the local database straight
 * through SQL. newUser gives each test its own confirmed account, and rows flattens query results
 * into one string that can be compared. Tests that restart the server or swap in a changed data
 * file always restart it on the seeded data afterwards, because every test class in the JVM shares
 * that one process.
 */
package pt.cytafen.waterpoints.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pt.cytafen.core.ggutils.server.GGAsyncTaskResult.RESPONSE_STATUS.ERROR;
import static pt.cytafen.core.ggutils.server.GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION;
import static pt.cytafen.core.ggutils.server.GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS;

import android.database.Cursor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.waterpoints.AppTestBase;
import pt.cytafen.waterpoints.sqlite.GeoLocalDB;
import pt.cytafen.waterpoints.utils.FWAppUtils;
import pt.cytafen.waterpoints.utils.FWSession;

public class GeolocalAsyncTaskTest extends AppTestBase {

    /** A fresh account, registered and confirmed through the app's actions; its session is stored. */
    private static String newUser() throws Exception {
        // nanoTime keeps each address unused, so registering it again in the same server run
        // cannot fail as a duplicate.
        String e = "t4-" + System.nanoTime() + "@example.com";
        assertEquals(SUCCESS, run("4", "Tess", "Four", e, "pw123456").getStatus());
        // Action 5 confirms the account with the code the server printed, and its data holds the
        // token "t" and user id "u".
        JSONObject s = (JSONObject) run("5", e, codeFor(e)).getData();
        FWSession.setToken(context(), s.getString("t"), s.getLong("u"));
        return e;
    }

    /** The rows of a local query: columns joined by ':', rows by ','. */
    private static String rows(String sql) {
        GeoLocalDB db = new GeoLocalDB(context(), 1);
        Cursor c = db.getDB().rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        // Each row's first column gets ',' unless nothing has been written yet, and every later
        // column gets ':'. Two rows of (1,1) and (2,0) become "1:1,2:0".
        while (c.moveToNext())
            for (int i = 0; i < c.getColumnCount(); i++)
                sb.append(i > 0 ? ":" : sb.length() > 0 ? "," : "").append(c.getString(i));
        c.close();
        db.close();
        return sb.toString();
    }

    @Test
    public void successResultFollowsReturnType() throws Exception {
        String e = newUser();
        // Action 2 with no return type gives a JSONObject. The "TEXT" type on the next call gives
        // the raw reply as a String.
        assertEquals(e, ((JSONObject) run("2", "/api/ausr/profile/", "").getData()).getString("e"));
        Object text = run("2", "/api/ausr/profile/", "", "TEXT").getData();
        assertTrue(text instanceof String && ((String) text).contains(e));
        assertTrue(((JSONArray) run("9", "1").getData()).length() >= 4);
        // Asking for a JSONArray from a reply that carries no data still succeeds, with null data.
        GGAsyncTaskResult r = run("2", "/api/apois/4/unbookmark/", "", GeolocalAsyncTask.RETURN_JSONARRAY);
        assertEquals(SUCCESS, r.getStatus());
        assertNull(r.getData());
    }

    @Test
    public void errorRepliesCarryCodeAndExtra() throws Exception {
        GGAsyncTaskResult r = run("2", "/api/usr/login/", "{\"e\":\"ana@example.com\",\"p\":\"wrong\"}");
        assertEquals(ERROR, r.getStatus());
        assertEquals(2, r.getErrorCode());
        // No session is stored in this test, so the authenticated profile path fails with code 1.
        assertEquals(1, run("2", "/api/ausr/profile/", "").getErrorCode());
        r = run("4", "Ana", "Again", "ana@example.com", "pw123456");
        assertEquals(5, r.getErrorCode());
        assertTrue(((JSONObject) r.getData()).getString("detail").contains("already"));
        // An unsupported language makes sync fail with code 3, and its data lists the languages
        // the server accepts.
        FWAppUtils.updateLanguage(context(), "xx");
        r = sync();
        assertEquals(3, r.getErrorCode());
        assertEquals("[\"en\",\"pt\"]", r.getData().toString());
    }

    @Test
    public void serverDownGivesNoConnection() throws Exception {
        // A stopped server makes each action kind fail as no connection. The finally block
        // restarts it so later tests find it running.
        stopServer();
        try {
            assertEquals(ERROR_NO_CONECTION, run("2", "/api/usr/login/", "{}").getStatus());
            assertEquals(ERROR_NO_CONECTION, run("4", "A", "B", "down@example.com", "pw123456").getStatus());
            assertEquals(ERROR_NO_CONECTION, sync().getStatus());
        } finally {
            startServer();
        }
    }

    @Test
    public void syncReplacesTablesWithBookmarksSpotsAndOwnPoints() throws Exception {
        // The restart reseeds the server's data, which earlier tests may have changed.
        stopServer();
        startServer(); // the seeded bookmarks and ratings
        signIn("ana@example.com", "ana12345");
        sync();
        // The second sync runs over tables that are already filled, so it checks that they are
        // replaced rather than added to. -1 in the query marks a point with no spot position.
        assertEquals(SUCCESS, sync().getStatus());
        assertEquals("1:1:1,2:0:3,3:1:2,4:0:-1,5:0:-1,6:0:-1",
                rows("SELECT p_sid, p_bmarked, IFNULL(p_spotpos, -1) FROM t_poi ORDER BY p_sid"));
        assertEquals("6:0:1", rows("SELECT p_sid, p_public, p_byme FROM t_poi WHERE p_public = 0"));
        assertEquals("2:3", rows("SELECT (SELECT COUNT(*) FROM t_grps), COUNT(*) FROM t_cats"));
        assertEquals("1:1,2:3,3:2,4:2,5:1,5:3,6:3", rows("SELECT pc_poi, pc_categ FROM t_cats_poi ORDER BY 1, 2"));
        // Without a session, sync leaves only public points, none bookmarked: point 6, private and
        // the user's own, is gone.
        FWSession.setToken(context(), null, 0);
        sync();
        assertEquals("1:0,2:0,3:0,4:0,5:0", rows("SELECT p_sid, p_bmarked FROM t_poi ORDER BY p_sid"));
    }

    @Test
    public void syncReplyWithAMissingFieldKeepsTheLocalData() throws Exception {
        sync();
        String data = new String(Files.readAllBytes(Path.of("stubs/server/data.json")), StandardCharsets.UTF_8);
        Path bad = Files.createTempFile("data", ".json");
        // the second group comes without its description
        Files.write(bad, data.replace(", \"d\": {\"en\": \"Springs along the trails\", \"pt\": \"Nascentes ao longo dos trilhos\"}", "")
                .getBytes(StandardCharsets.UTF_8));
        stopServer();
        startServer(bad.toString());
        try {
            // The sync fails with -1, and the check below shows that the rows from the first sync
            // (2 groups, 5 points) were kept.
            assertEquals(-1, sync().getErrorCode());
        } finally {
            stopServer();
            startServer();
        }
        assertEquals("2:5", rows("SELECT (SELECT COUNT(*) FROM t_grps), COUNT(*) FROM t_poi"));
    }

    @Test
    public void bookmarkIdsMatchWhole() throws Exception {
        newUser();
        long id = 0;
        // Adds points until the server hands out an id of at least 11, so the bookmarked id is
        // longer than point 1's id, which is a prefix of it.
        while (id < 11) {
            String poi = new JSONObject().put("lat", 38.7).put("lon", -9.1).put("n", "T4 tap " + id).put("p", 1).toString();
            id = ((JSONObject) run("2", "/api/apois/addwaterpoint/", poi).getData()).getLong("i");
        }
        assertNull(run("2", "/api/apois/" + id + "/bookmark/", "").getData());
        sync();
        // Exactly one bookmarked row, the new id, means no shorter id such as 1 was marked by a
        // partial match.
        assertEquals(id + "", rows("SELECT p_sid FROM t_poi WHERE p_bmarked = 1"));
    }
}
