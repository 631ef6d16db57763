package pt.cytafen.core.ggutils.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One SQLite file with its schema version. The last constructor argument is the access: 1 opens
 * the database for reading, any other value for writing. Screens open the same file with either,
 * in any order.
 */
public abstract class GGSQLiteDB extends SQLiteOpenHelper {

    private int _access;
    private SQLiteDatabase _db;

    public GGSQLiteDB(Context context, String dbName, int version, int access) {
        super(context, dbName, null, version);
        _access = access;
    }

    protected abstract String[] getCreateTableScripts();

    protected abstract void runUpgradeScripts(SQLiteDatabase db, int oldVersion, int newVersion);

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String script : getCreateTableScripts()) {
            db.execSQL(script);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        runUpgradeScripts(db, oldVersion, newVersion);
    }

    public SQLiteDatabase getDB() {
        if (_db == null || !_db.isOpen()) {
            _db = _access == 1 ? getReadableDatabase() : getWritableDatabase();
        }
        return _db;
    }
}
