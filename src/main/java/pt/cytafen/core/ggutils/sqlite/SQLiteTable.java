/*
 * Holds a table name and its columns, and turns them into SQL text.
 */
package pt.cytafen.core.ggutils.sqlite;

public class SQLiteTable {

    private final String _name;
    private final SQLiteColumn[] _columns;

    public SQLiteTable(String name, SQLiteColumn[] columns) {
        _name = name;
        _columns = columns;
    }

    /**
     * The CREATE TABLE statement for this table and its columns.
     */
    public String getSQLiteScript() {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(_name).append(" (");
        for (int i = 0; i < _columns.length; i++) {
            // The separator goes before every column but the first, e.g. two columns give "CREATE
            // TABLE t (a TEXT, b INTEGER)".
            if (i > 0) sql.append(", ");
            sql.append(_columns[i].getName()).append(' ').append(_columns[i].getType());
        }
        return sql.append(")").toString();
    }
}
