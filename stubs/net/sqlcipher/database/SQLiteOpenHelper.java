// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper, over the stand-in
// SQLiteDatabase (Android's own SQLite, not encrypted). Opens the named database in the context's
// database folder with the given passphrase and creates or upgrades it to the helper's version.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final int version;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen()) {
            return database;
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), password, null, null);
        int current = db.db.getVersion();
        // This runs without a transaction, unlike the real helper, which rolls back a failed
        // create or upgrade.
        if (current != version) {
            if (current == 0) {
                onCreate(db);
            } else {
                onUpgrade(db, current, version);
            }
            db.db.setVersion(version);
        }
        database = db;
        return db;
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }
}
