package pt.cytafen.core.ggutils.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A SQLite database file whose tables come from getCreateTableScripts(). Option 2 opens it to
 * write, any other option to read.
 */
public abstract class GGSQLiteDB extends SQLiteOpenHelper {

    private final SQLiteDatabase _db;

    public GGSQLiteDB(Context context, String fileName, int version, int option) {
        super(context, fileName, null, version);
        _db = option == 2 ? getWritableDatabase() : getReadableDatabase();
    }

    protected abstract String[] getCreateTableScripts();

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String script : getCreateTableScripts())
            db.execSQL(script);
    }

    /**
     * Only version 1 exists, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDB() {
        return _db;
    }

    public void deleteTableData(String table) {
        _db.delete(table, null, null);
    }
}
