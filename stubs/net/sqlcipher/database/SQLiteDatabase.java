// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (the SQLCipher aar's
// native libraries can't load here). Every statement is handed on to Android's own
// android.database.sqlite. THE FILE IS NOT ENCRYPTED: only SQLCipher's passphrase behaviour is
// kept. A SHA-256 of the passphrase is kept in a small table (passphrase_check) inside the
// database; the first read after opening compares it with the passphrase given to open, and a
// different one closes the handle and fails with SQLiteException ("file is not a database"), as
// SQLCipher does.
// "PRAGMA rekey = '...'" through rawExecSQL stores the new passphrase's hash.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.CursorWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    private static final Pattern REKEY = Pattern.compile("\\s*PRAGMA\\s+rekey\\s*=\\s*'(.*)'\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase db;
    private final String passphrase;
    private boolean keyChecked = false;

    SQLiteDatabase(File file, String passphrase) {
        this.db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        this.passphrase = passphrase;
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory,
            SQLiteDatabaseHook hook) {
        // The factory and hook are ignored; SQLCipher runs the hook around keying.
        return new SQLiteDatabase(file, password);
    }

    private static byte[] hash(String key) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first read: a new database takes the passphrase it was opened with as its own. */
    private synchronized void checkKey() {
        if (keyChecked) {
            return;
        }
        // This extra table shows up in the app's own schema queries; a real SQLCipher file has
        // none.
        db.execSQL("CREATE TABLE IF NOT EXISTS passphrase_check(hash BLOB NOT NULL)");
        android.database.Cursor c = db.rawQuery("SELECT hash FROM passphrase_check", null);
        byte[] stored = c.moveToFirst() ? c.getBlob(0) : null;
        c.close();
        if (stored == null) {
            db.execSQL("INSERT INTO passphrase_check(hash) VALUES (?)", new Object[] { hash(passphrase) });
        } else if (!MessageDigest.isEqual(stored, hash(passphrase))) {
            db.close();
            throw new SQLiteException("file is not a database");
        }
        keyChecked = true;
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        checkKey();
        return new SqlCursor(db.rawQuery(sql, selectionArgs));
    }

    public void execSQL(String sql) {
        checkKey();
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        checkKey();
        db.execSQL(sql, bindArgs);
    }

    public void rawExecSQL(String sql) {
        checkKey();
        Matcher m = REKEY.matcher(sql);
        if (m.matches()) {
            db.execSQL("UPDATE passphrase_check SET hash=?", new Object[] { hash(m.group(1)) });
        } else {
            db.execSQL(sql);
        }
    }

    /** Returns -1 on failure and does not throw, as SQLCipher's insert does. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            checkKey();
        } catch (SQLiteException e) {
            return -1;
        }
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        checkKey();
        return db.update(table, values, whereClause, whereArgs);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    private static class SqlCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        SqlCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
