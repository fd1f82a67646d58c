/*
 * Keeps water points received as JSON in a local SQLite file through the GGSQLiteDB base, along
 * with groups, categories, a POI-category link table and a settings table. insertPOI flattens one
 * JSON object into a t_poi row. Each POI read goes through queryForPois, which left-joins t_poi to
 * t_grps; the public methods only supply the WHERE and ORDER BY text. State is shared through
 * t_confs: changeGroupVisibility clears it and then writes at most one group id, and getSpots and
 * getPois read that id through select_poi_visivlegroups to narrow their results. Flags are stored
 * as 0/1 integers, and the queries test them with =1.
 */
package pt.cytafen.waterpoints.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.sqlite.GGSQLiteDB;
import pt.cytafen.core.ggutils.sqlite.SQLiteColumn;
import pt.cytafen.core.ggutils.sqlite.SQLiteTable;

public class GeoLocalDB extends GGSQLiteDB {


    /**
     * Table names; getCreateTableScripts turns each into one CREATE script, and the queries below
     * use them as table identifiers.
     */
    public static final String TABLE_POIS = "t_poi";
    public static final String TABLE_POISCATEGS = "t_cats_poi";
    public static final String TABLE_GROUPS = "t_grps";
    public static final String TABLE_CATEGS = "t_cats";
    public static final String TABLE_CONFS = "t_confs";

    /**
     * Each column pairs a name with its SQL type and constraint text. insertPOI supplies every NOT
     * NULL column of t_poi, so an insert never fails on a missing required value.
     */
    public static final SQLiteColumn COLUMN_POI_SERVERID = new SQLiteColumn("p_sid", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_POI_NAME = new SQLiteColumn("p_name", "TEXT NOT NULL");
    public static final SQLiteColumn COLUMN_POI_DESC = new SQLiteColumn("p_desc", "TEXT");
    public static final SQLiteColumn COLUMN_POI_LAT = new SQLiteColumn("p_lat", "REAL NOT NULL");
    public static final SQLiteColumn COLUMN_POI_LON = new SQLiteColumn("p_lon", "REAL NOT NULL");
    public static final SQLiteColumn COLUMN_POI_GROUP = new SQLiteColumn("p_grp", "INTEGER");
    public static final SQLiteColumn COLUMN_POI_PICS = new SQLiteColumn("p_pics", "TEXT");
    public static final SQLiteColumn COLUMN_POI_ADDRESS = new SQLiteColumn("p_addr", "TEXT");
    public static final SQLiteColumn COLUMN_POI_CONTACTS = new SQLiteColumn("p_contcs", "TEXT");
    public static final SQLiteColumn COLUMN_POI_CLASSCOUNT = new SQLiteColumn("p_clsscount", "INTEGER");
    public static final SQLiteColumn COLUMN_POI_CLASSAVG = new SQLiteColumn("p_clssavg", "REAL");
    public static final SQLiteColumn COLUMN_POI_CREATED_DH = new SQLiteColumn("p_cdh", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_POI_POTABLE = new SQLiteColumn("p_potabel", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_POI_SPOTPOS = new SQLiteColumn("p_spotpos", "INTEGER");
    public static final SQLiteColumn COLUMN_POI_BOOKMARKED = new SQLiteColumn("p_bmarked", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_POI_PUBLIC = new SQLiteColumn("p_public", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_POI_CREATEDBYME = new SQLiteColumn("p_byme", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_POICATEG_CATEGID = new SQLiteColumn("pc_categ", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_POICATEG_POIID = new SQLiteColumn("pc_poi", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CATEG_SERVERID = new SQLiteColumn("c_sid", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CATEG_NAME = new SQLiteColumn("c_name", "TEXT NOT NULL");
    public static final SQLiteColumn COLUMN_CATEG_DESC = new SQLiteColumn("c_desc", "TEXT");
    public static final SQLiteColumn COLUMN_CATEG_COLOR = new SQLiteColumn("c_color", "TEXT");
    public static final SQLiteColumn COLUMN_GROUPS_SERVERID = new SQLiteColumn("g_sid", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_GROUPS_NAME = new SQLiteColumn("g_name", "TEXT NOT NULL");
    public static final SQLiteColumn COLUMN_GROUPS_DESC = new SQLiteColumn("g_desc", "TEXT");
    /**
     * Holds the server id of the group chosen as visible, which is compared against p_grp.
     */
    public static final SQLiteColumn COLUMN_CONFS_VISIVELGROUP = new SQLiteColumn("conf_grid", "INTEGER NOT NULL");

    /**
     * The file name and schema version 1 are fixed here; option is passed to the base unchanged.
     */
    public GeoLocalDB(Context context, int option) {
        super(context, "fwtldb.db", 1, option);
    }

    @Override
    protected String[] getCreateTableScripts() {
        // One script per table, in array order. The t_poi column order here need not match the
        // read order, because queryForPois names each column in its SELECT list.
        return new String[]{
                new SQLiteTable(TABLE_POIS, new SQLiteColumn[]{
                        COLUMN_POI_SERVERID, COLUMN_POI_NAME,
                        COLUMN_POI_DESC, COLUMN_POI_PICS,
                        COLUMN_POI_GROUP, COLUMN_POI_LAT,
                        COLUMN_POI_LON, COLUMN_POI_ADDRESS,
                        COLUMN_POI_CONTACTS, COLUMN_POI_CLASSCOUNT,
                        COLUMN_POI_CLASSAVG, COLUMN_POI_CREATED_DH,
                        COLUMN_POI_POTABLE, COLUMN_POI_SPOTPOS,
                        COLUMN_POI_BOOKMARKED, COLUMN_POI_PUBLIC,
                        COLUMN_POI_CREATEDBYME
                }).getSQLiteScript(),
                new SQLiteTable(TABLE_POISCATEGS, new SQLiteColumn[]{
                        COLUMN_POICATEG_CATEGID, COLUMN_POICATEG_POIID
                }).getSQLiteScript(),
                new SQLiteTable(TABLE_GROUPS, new SQLiteColumn[]{
                        COLUMN_GROUPS_SERVERID, COLUMN_GROUPS_NAME,
                        COLUMN_GROUPS_DESC
                }).getSQLiteScript(),
                new SQLiteTable(TABLE_CATEGS, new SQLiteColumn[]{
                        COLUMN_CATEG_SERVERID, COLUMN_CATEG_NAME,
                        COLUMN_CATEG_DESC, COLUMN_CATEG_COLOR
                }).getSQLiteScript(),
                new SQLiteTable(TABLE_CONFS, new SQLiteColumn[]{
                        COLUMN_CONFS_VISIVELGROUP
                }).getSQLiteScript()
        };
    }

    /**
     * Required keys are read with getLong, getString, getInt or getBoolean, so a missing key
     * throws JSONException before anything is written. Each call inserts a new row without
     * checking p_sid, so inserting the same "i" twice leaves two rows with that server id.
     */
    public void insertPOI(JSONObject poiObj, boolean bookmark, int spotPos) throws JSONException {
        ContentValues values = new ContentValues();
        long serverId = poiObj.getLong("i");
        values.put(COLUMN_POI_SERVERID.getName(), Long.valueOf(serverId));
        values.put(COLUMN_POI_LAT.getName(), Double.valueOf(poiObj.getDouble("lat")));
        values.put(COLUMN_POI_LON.getName(), Double.valueOf(poiObj.getDouble("lon")));
        values.put(COLUMN_POI_NAME.getName(), poiObj.getString("t"));
        values.put(COLUMN_POI_DESC.getName(), poiObj.getString("d"));
        values.put(COLUMN_POI_ADDRESS.getName(), poiObj.getString("a"));
        values.put(COLUMN_POI_PICS.getName(), poiObj.getString("ps"));
        values.put(COLUMN_POI_CONTACTS.getName(), poiObj.getString("cts"));
        values.put(COLUMN_POI_CLASSCOUNT.getName(), Integer.valueOf(poiObj.getInt("ucc")));
        // "dh" is scaled by 1000 before storing; for example, 1500 is stored as 1500000.
        values.put(COLUMN_POI_CREATED_DH.getName(), Long.valueOf(1000L * poiObj.getLong("dh")));
        values.put(COLUMN_POI_POTABLE.getName(), Integer.valueOf( poiObj.getInt("p")));
        values.put(COLUMN_POI_BOOKMARKED.getName(), Integer.valueOf(bookmark ? 1 : 0));
        // Booleans become 1/0 because getBookmarks, getPois and getAddedByMe compare these columns
        // with =1.
        values.put(COLUMN_POI_PUBLIC.getName(), Integer.valueOf(poiObj.getBoolean("s")? 1 : 0));
        values.put(COLUMN_POI_CREATEDBYME.getName(), Integer.valueOf(poiObj.getBoolean("me")? 1 : 0));
        // A null "g" is stored as -1 rather than SQL NULL, so ungrouped POIs carry -1 in p_grp and
        // getPoisForGroup(-1) returns them.
        values.put(COLUMN_POI_GROUP.getName(), Long.valueOf(poiObj.isNull("g")?-1l:poiObj.getLong("g")));

        // When "uc" is null the average is not put, which leaves the column NULL.
        if(!poiObj.isNull("uc")){
            values.put(COLUMN_POI_CLASSAVG.getName(), poiObj.getDouble("uc"));
        }
        // A spotPos of -1 leaves p_spotpos NULL, and getSpots drops those rows with IS NOT NULL.
        if(spotPos != -1){
            values.put(COLUMN_POI_SPOTPOS.getName(), spotPos);
        }

        //insert new one
        getDB().insert(TABLE_POIS, null, values);
    }


    /**
     * Returns "" when t_confs has no row or a NULL value; otherwise it returns a condition built
     * from the first row. For example, a stored 7 gives " AND p_grp=7". The value is written into
     * the SQL text, not bound, so callers append the result straight after their own conditions.
     */
    private String select_poi_visivlegroups(){
        Cursor query = getDB().query(TABLE_CONFS, new String[]{COLUMN_CONFS_VISIVELGROUP.getName()}, null, new String[0], null, null, null);
        StringBuilder groups = new StringBuilder();
        if (query.moveToFirst() && !query.isNull(0)) {
            groups.append(" AND " + COLUMN_POI_GROUP.getName() + "=").append(query.getString(0));
        }
        query.close();
        return groups.toString();
    }

    /**
     * Returns the stored visible group id, or -1 when none is set. The cursor is closed on both
     * return paths.
     */
    public long getVisbleGroup(){
        Cursor query = getDB().query(TABLE_CONFS, new String[]{COLUMN_CONFS_VISIVELGROUP.getName()}, null, new String[0], null, null, null);
        if (query.moveToFirst() && !query.isNull(0)) {
            long group = query.getLong(0);
            query.close();
            return group;
        }
        query.close();
        return -1;
    }

    /**
     * rowid is aliased to _id because Android CursorAdapter requires an _id column. The LEFT JOIN
     * keeps POIs whose group has no t_grps row, and g_name is then NULL. whereClause is always
     * appended after WHERE, and params bind its ? placeholders in order.
     */
    private Cursor queryForPois(String whereClause, String[] params, String orderBy){
        SQLiteDatabase db = getDB();
        StringBuilder sqlPois = new StringBuilder();
        sqlPois.append("SELECT p.rowid AS _id, p.").append(COLUMN_POI_SERVERID.getName());
        sqlPois.append(", p.").append(COLUMN_POI_NAME.getName());
        sqlPois.append(", p.").append(COLUMN_POI_DESC.getName());
        sqlPois.append(", p.").append(COLUMN_POI_PICS.getName());
        sqlPois.append(", p.").append(COLUMN_POI_LAT.getName());
        sqlPois.append(", p.").append(COLUMN_POI_LON.getName());
        sqlPois.append(", p.").append(COLUMN_POI_ADDRESS.getName());
        sqlPois.append(", p.").append(COLUMN_POI_CONTACTS.getName());
        sqlPois.append(", p.").append(COLUMN_POI_CLASSCOUNT.getName());
        sqlPois.append(", p.").append(COLUMN_POI_CLASSAVG.getName());
        sqlPois.append(", p.").append(COLUMN_POI_CREATED_DH.getName());
        sqlPois.append(", p.").append(COLUMN_POI_GROUP.getName());
        sqlPois.append(", p.").append(COLUMN_POI_POTABLE.getName());
        sqlPois.append(", p.").append(COLUMN_POI_BOOKMARKED.getName());
        sqlPois.append(", p.").append(COLUMN_POI_PUBLIC.getName());
        sqlPois.append(", p.").append(COLUMN_POI_CREATEDBYME.getName());
        sqlPois.append(", g.").append(COLUMN_GROUPS_NAME.getName());
        sqlPois.append(" FROM ").append(TABLE_POIS).append(" as p");
        sqlPois.append(" LEFT JOIN ").append(TABLE_GROUPS).append(" as g");
        sqlPois.append(" ON p.").append(COLUMN_POI_GROUP).append("=").append(COLUMN_GROUPS_SERVERID);
        sqlPois.append(" WHERE ").append(whereClause);
        // With a null orderBy, SQLite returns the rows in no guaranteed order.
        if (orderBy != null) sqlPois.append(" ORDER BY "+ orderBy);
        return db.rawQuery(sqlPois.toString(), params);
    }

    /**
     * Returns public POIs that have a spot position, limited to the visible group when one is set,
     * in ascending spot order.
     */
    public Cursor getSpots(){
        return queryForPois(COLUMN_POI_SPOTPOS.getName() +
                " IS NOT NULL AND " + COLUMN_POI_PUBLIC.getName() + "=1 " + select_poi_visivlegroups(), new String[0], COLUMN_POI_SPOTPOS.getName() + " ASC");
    }

    /**
     * Returns public bookmarked POIs sorted by name. Unlike getSpots and getPois, it ignores the
     * visible group.
     */
    public Cursor getBookmarks(){
        return queryForPois(COLUMN_POI_BOOKMARKED.getName()+"=1 AND " + COLUMN_POI_PUBLIC.getName() + "=1", new String[0], COLUMN_POI_NAME.getName()+" ASC");
    }

    /**
     * Includes POIs that are not public, oldest p_cdh first.
     */
    public Cursor getAddedByMe(){
        return queryForPois(COLUMN_POI_CREATEDBYME.getName() + "=1", new String[0], COLUMN_POI_CREATED_DH.getName() + " ASC");
    }

    /**
     * orderby goes into ORDER BY as raw text; null leaves the rows unsorted.
     */
    public Cursor getPois(String orderby){
        return queryForPois(COLUMN_POI_PUBLIC.getName() + "=1 " + select_poi_visivlegroups(), new String[0], orderby);
    }

    /**
     * The group id is bound as a string parameter, and there is no public or visible-group filter.
     */
    public Cursor getPoisForGroup(long group){
        return queryForPois(COLUMN_POI_GROUP.getName() + "=? ", new String[]{group + ""}, COLUMN_POI_NAME.getName()+" ASC");
    }

    /**
     * Matches query as a substring anywhere in the name. Any % or _ typed by the user keeps its
     * LIKE wildcard meaning; for example, "a_c" also matches "abc".
     */
    public Cursor searchPois(String query) {
        return queryForPois(COLUMN_POI_NAME.getName() + " LIKE ?", new String[]{"%" + query + "%"}, COLUMN_POI_NAME.getName() + " ASC");
    }

    /**
     * Looks up by server id, not by rowid. If the same id was inserted twice, the cursor holds
     * every matching row.
     */
    public Cursor getPoi(long poiId) {
        return queryForPois(COLUMN_POI_SERVERID + "=?", new String[]{""+poiId}, null);
    }

    /**
     * Updates every row with this server id, so duplicate rows stay consistent with each other.
     */
    public void poiChangeBookmarked(long poiId, boolean bookmarked) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_POI_BOOKMARKED.getName(), Integer.valueOf(bookmarked ? 1 : 0));
        getDB().update(TABLE_POIS, values, COLUMN_POI_SERVERID.getName() + "=?", new String[]{poiId + ""});
    }


    /**
     * Returns all groups sorted by name, each with rowid exposed as _id.
     */
    public Cursor getGroups(){
        return getDB().query(TABLE_GROUPS, SELECT_GROUPS, null, new String[0], null, null, COLUMN_GROUPS_NAME.getName()+" ASC");
    }

    public Cursor getGroup(long groupId) {
        return getDB().query(TABLE_GROUPS, SELECT_GROUPS, COLUMN_GROUPS_SERVERID + "=?", new String[]{""+groupId}, null, null, null);
    }

    public Cursor searchGroups(String query){
        return getDB().query(TABLE_GROUPS, SELECT_GROUPS, COLUMN_GROUPS_NAME.getName() + " LIKE ?", new String[]{"%" + query + "%"}, null, null, COLUMN_GROUPS_NAME.getName() + " ASC");
    }

    /**
     * The table is cleared first, so it holds at most one row afterwards. Passing false only
     * clears it, whatever groupid is; select_poi_visivlegroups then returns "" and getSpots and
     * getPois span all groups.
     */
    public void changeGroupVisibility(long groupid, boolean visivel) {
        deleteTableData(TABLE_CONFS);
        if (visivel){
            ContentValues values = new ContentValues();
            values.put(COLUMN_CONFS_VISIVELGROUP.getName(), Long.valueOf(groupid));
            getDB().insert(TABLE_CONFS, null, values);
        }
    }


    /**
     * Group projection that exposes rowid as _id for cursor adapters; getGroups, getGroup and
     * searchGroups use it.
     */
    private static final String[] SELECT_GROUPS = new String[]{"rowid AS _id", COLUMN_GROUPS_SERVERID.getName(), COLUMN_GROUPS_NAME.getName(), COLUMN_GROUPS_DESC.getName()};
    private static final String[] SELECT_POIS = new String[]{
        "p.rowid AS _id", "p." + COLUMN_POI_SERVERID.getName(),
        "p." + COLUMN_POI_NAME.getName(), "p." + COLUMN_POI_DESC.getName(),
        "p." + COLUMN_POI_PICS.getName(), "p." + COLUMN_POI_LAT.getName(),
        "p." + COLUMN_POI_LON.getName(), "p." + COLUMN_POI_ADDRESS.getName(),
        "p." + COLUMN_POI_CONTACTS.getName(), "p." + COLUMN_POI_CLASSCOUNT.getName(),
        "p." + COLUMN_POI_CLASSAVG.getName(), "p." + COLUMN_POI_CREATED_DH.getName(),
        "p." + COLUMN_POI_GROUP.getName(), "p." + COLUMN_POI_POTABLE.getName(),
        "p." + COLUMN_POI_BOOKMARKED.getName(), "p." + COLUMN_POI_PUBLIC.getName(), "p." + COLUMN_POI_CREATEDBYME.getName(),
        "g." + COLUMN_GROUPS_NAME.getName()
    };
}
