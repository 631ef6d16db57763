package pt.cytafen.core.ggutils.sqlite;

/**
 * A table and its columns. Rows are addressed by SQLite's own rowid, so no key column is added.
 */
public class SQLiteTable {

    private String _name;
    private SQLiteColumn[] _columns;

    public SQLiteTable(String name, SQLiteColumn[] columns) {
        _name = name;
        _columns = columns;
    }

    /**
     * For example "CREATE TABLE t_a (name TEXT NOT NULL, g_lat REAL)".
     */
    public String getSQLiteScript() {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(_name).append(" (");
        for (int i = 0; i < _columns.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(_columns[i].getName()).append(' ').append(_columns[i].getType());
        }
        return sb.append(')').toString();
    }
}
