// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException: thrown by the
// stand-in SQLiteDatabase when a database is read with a passphrase other than its own.
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String message) {
        super(message);
    }
}
