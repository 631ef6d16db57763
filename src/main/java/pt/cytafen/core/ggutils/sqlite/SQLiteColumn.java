package pt.cytafen.core.ggutils.sqlite;

/**
 * A column name with its SQLite type and constraints. toString() gives the bare name, so a column
 * can be concatenated straight into a where-clause.
 */
public class SQLiteColumn {

    private String _name;
    private String _type;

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
