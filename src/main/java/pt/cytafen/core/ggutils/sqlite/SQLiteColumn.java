package pt.cytafen.core.ggutils.sqlite;

/**
 * A table column: its name and its SQL type. It reads as its name, so it can go straight into SQL
 * text.
 */
public class SQLiteColumn {

    private final String _name;
    private final String _type;

    public SQLiteColumn(String name, String type) {
        _name = name;
        _type = type;
    }

    public String getName() {
        return _name;
    }

    public String getType() {
        return _type;
    }

    @Override
    public String toString() {
        return _name;
    }
}
