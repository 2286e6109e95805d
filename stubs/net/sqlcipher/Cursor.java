// Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (the SQLCipher aar's native libraries
// can't load here): the same cursor interface, backed by Android's own SQLite cursors.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
