// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabaseHook, the open hook
// type of SQLiteDatabase.openOrCreateDatabase. The code passes none, so it has no members here.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
}
