package pt.cytafen.waterpoints.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoLocalDBTest {

    private GeoLocalDB db;

    private void poi(long id, String name, Object g, boolean pub, boolean me, long dh, boolean bm, int spot) throws Exception {
        JSONObject o = new JSONObject().put("i", id).put("lat", 38.7).put("lon", -9.1).put("t", name).put("d", "")
                .put("a", "").put("ps", "[]").put("cts", "").put("ucc", 2).put("uc", 3.5).put("dh", dh).put("p", 1)
                .put("s", pub).put("me", me).put("g", g);
        db.insertPOI(o, bm, spot);
    }

    /** The server ids of the rows, in the cursor's order. */
    private static String ids(Cursor c) {
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(c.getLong(c.getColumnIndexOrThrow("p_sid")));
        c.close();
        return sb.toString();
    }

    @Before
    public void rows() throws Exception {
        db = new GeoLocalDB(RuntimeEnvironment.getApplication(), 2);
        for (Object[] g : new Object[][]{{1, "Lisbon fountains"}, {2, "Mountain trails"}}) {
            ContentValues cv = new ContentValues();
            cv.put("g_sid", (Integer) g[0]);
            cv.put("g_name", (String) g[1]);
            db.getDB().insert(GeoLocalDB.TABLE_GROUPS, null, cv);
        }
        poi(1, "Rossio tap", 1, true, false, 400, true, 2);
        poi(2, "Serra spring", 2, true, false, 100, true, 1);
        poi(11, "Alfama tap", 1, true, false, 500, false, 3);
        poi(4, "Sé fountain", 1, false, true, 300, true, 4);
        poi(5, "Porto fountain", JSONObject.NULL, true, true, 200, false, -1);
        poi(6, "Vale spring", 2, true, true, 50, false, -1);
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void visibleGroupFiltersPoisAndSpots() {
        assertEquals(-1, db.getVisbleGroup());
        assertEquals("1,2,5,6,11", ids(db.getPois("p_sid")));
        assertEquals("2,1,11", ids(db.getSpots()));
        db.changeGroupVisibility(1, true);
        assertEquals(1, db.getVisbleGroup());
        assertEquals("1,11", ids(db.getPois("p_sid")));
        assertEquals("1,11", ids(db.getSpots()));
        db.changeGroupVisibility(2, true);
        assertEquals("2,6", ids(db.getPois("p_sid")));
        assertEquals("2", ids(db.getSpots()));
        db.changeGroupVisibility(2, false);
        assertEquals(-1, db.getVisbleGroup());
        assertEquals("1,2,5,6,11", ids(db.getPois("p_sid")));
    }

    @Test
    public void bookmarksAndAddedByMeIgnoreGroupFilter() {
        db.changeGroupVisibility(2, true);
        assertEquals("1,2", ids(db.getBookmarks()));
        assertEquals("6,5,4", ids(db.getAddedByMe()));
        db.poiChangeBookmarked(11, true);
        db.poiChangeBookmarked(1, false);
        assertEquals("11,2", ids(db.getBookmarks()));
    }

    @Test
    public void groupSearchAndSinglePoint() {
        assertEquals("2,6", ids(db.getPoisForGroup(2)));
        assertEquals("11,1", ids(db.searchPois("TAP")));
        Cursor g = db.searchGroups("mountain");
        assertTrue(g.moveToFirst());
        assertEquals("Mountain trails", g.getString(g.getColumnIndexOrThrow("g_name")));
        assertEquals(1, g.getCount());
        g.close();
        Cursor p = db.getPoi(11);
        assertTrue(p.moveToFirst());
        assertEquals(1, p.getCount());
        assertEquals("Alfama tap", p.getString(p.getColumnIndexOrThrow("p_name")));
        assertEquals("Lisbon fountains", p.getString(p.getColumnIndexOrThrow("g_name")));
        p.close();
    }

    @Test
    public void insertPoiStoresDefaults() throws Exception {
        db.insertPOI(new JSONObject("{i:7,lat:1,lon:2,t:'x',d:'',a:'',ps:'',cts:'',ucc:0,dh:1700000000,p:3,s:true,me:false}"), false, -1);
        Cursor c = db.getDB().rawQuery("SELECT p_grp, p_clssavg IS NULL, p_cdh, p_spotpos IS NULL FROM t_poi WHERE p_sid IN (5,7) ORDER BY p_sid", null);
        assertTrue(c.moveToFirst());
        assertEquals(-1, c.getLong(0));
        assertTrue(c.moveToNext());
        assertEquals(-1, c.getLong(0));
        assertEquals(1, c.getInt(1));
        assertEquals(1700000000000L, c.getLong(2));
        assertEquals(1, c.getInt(3));
        c.close();
    }
}
