/*
 * Keeps the app's single SQLCipher-encrypted database open and provides every local read and write
 * the app makes against it. Opening, checking and rekeying go through one passphrase
 * transformation, and each data method calls getDatabase, which asks the app to open the database
 * first. Stored data covers key/value settings, contacts and their per-device public keys, this
 * account's own device keys, full-size avatars, attachments, and staged incoming messages and
 * requests. Alongside storage it builds placeholder avatars, formats dates for the inbox, and runs
 * one background thread that loads attachments. Most methods synchronize on the singleton,
 * settings synchronize on CryptPreference.class, and the avatar cache and passphrase flag are
 * static.
 */
package com.evronex.common;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;

import com.evronex.NativeEnvelope;
import com.evronex.client.GetUserPublicKeysResponse;
import com.evronex.client.Logger;
import com.evronex.client.PublicKey;
import com.evronex.client.Response;
import com.evronex.icrypt.R;
import com.evronex.icrypt.iCryptApp;
import com.evronex.models.AttachmentModel;
import com.evronex.models.Contact;
import com.evronex.models.Conversation;
import com.evronex.models.DeviceData;
import com.evronex.models.InboxModel;
import com.evronex.models.Message;
import com.evronex.models.MessageID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class DBManager {
    private static final boolean debugGetKeys = false;

    private static final String DB_NAME = "crypt.db";
    public static String CONTACT_SERVER_ID = "server_id";
    public static String CONTACT_CUSTOM_NAME = "custom_name";
    public static String CONTACT_USERNAME = "username";
    public static String CONTACT_TABLE_NAME = "contact";
    public static String CONTACT_PUBLIC_KEY_NAME = "contact_public_key";
    public static String CONTACT_PUBLIC_ID = "contact_id";
    public static String CONTACT_PUBLIC_KEY_DEVICE_ID = "device_id";
    public static String CONTACT_PUBLIC_KEY_DATA = "key_data";
    public static String CONTACT_PUBLIC_KEY_HASH = "key_hash";
    public static String AVATAR_TABLE_NAME = "fullsizedavatars";
    public static String MY_PUBLIC_KEYS_NAME = "my_public_keys";
    public static String STAGED_MESSAGES = "staged_messages";

    /**
     * Pattern shared by parseDate and formatDate, with one-second precision; last-activity
     * timestamps from the server are parsed with it in UTC mode.
     */
    public static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String ATTACHMENT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.sss";

    public static String HOUR_FORMAT = "HH:mm";

    /**
     * Edge length in pixels passed to BitmapHelper when addAttachment builds the smaller stored
     * copy of an image.
     */
    public static int SMALL_ATTACHMENT_SIZE = 320;

    public static String MESSAGE_CANT_BE_DECRYPTED = "Message can't be decrypted";
    public static String ATTACHMENT_IMAGE_TYPE = "image";
    public static String ATTACHMENT_LOCATION_TYPE = "location";
    /**
     * Together with lastAvatarUsernameRequested this forms a one-entry cache for
     * xGetAvatarByUsername; the avatar write paths clear the name so a later read goes back to the
     * database.
     */
    private static byte[] cachedAvatar = null;
    private static String lastAvatarUsernameRequested = null;
    /**
     * Set by openDatabase and changePassphrase to record whether the current key equals the app's
     * default passphrase, and cleared by closeDatabase.
     */
    private static boolean usingDefaultPassphrase = false;
    private static DBManager INSTANCE;
    /**
     * Listeners added and removed through addSelfDestructUpdates and removeSelfDestructUpdates
     * while holding the instance lock.
     */
    public List<OnSelfDestructUpdate> selfDestructUpdates = new LinkedList<>();
    /**
     * Listeners that updateContactCustomName and updateContactAltUserName call on the updating
     * thread while it still holds the instance lock.
     */
    private List<OnCustomNameChanged> notifyCustomNameChanged = new LinkedList<>();
    /**
     * Emptied in full each time setSmallAvatarToContact stores a new small avatar.
     */
    public Map<String, byte[]> smallAvatarCache = new HashMap<>();
    int brokenMessageError = 1;
    /**
     * Open handle, or null when the database is closed or the last open attempt failed;
     * getDatabase and the other accessors hand this field out directly.
     */
    private SQLiteDatabase pvtDatabase;
    /**
     * Lazily creates the single instance with double-checked locking, so the class monitor is
     * taken only while INSTANCE is still null.
     */
    public static DBManager INSTANCE() {
        if( INSTANCE == null ) {
            synchronized (DBManager.class) {
                if (INSTANCE == null)
                    INSTANCE = new DBManager();
            }
        }
        return INSTANCE;
    }

    /**
     * Returns null both for a null or empty string and for one that does not match DATE_FORMAT;
     * the parse error is only logged. With utc set, the text is read as UTC rather than in the
     * device's time zone.
     */
    public static Date parseDate(String strDate, boolean utc) {
        if (strDate == null || strDate.isEmpty()) {
            return null;
        }

        Date date = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
            if (utc) {
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            date = sdf.parse(strDate);
        } catch (ParseException se) {
            Logger.printException(se);
        }

        return date;
    }

    public static Date parseDate(String strDate) {
        return parseDate(strDate, false);
    }

    /**
     * Builds a new SimpleDateFormat on each call, since that class is not thread-safe. A null date
     * makes format throw, which is caught, so the result is then null.
     */
    public static String formatDate(Date date, boolean utc) {
        String newDate = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
            if (utc) {
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            newDate = sdf.format(date);
        } catch (Exception ex) {
            Logger.printException(ex);
        }
        return newDate;
    }

    public static String formatDate(Date date) {
        return formatDate(date,false);
    }

    public synchronized boolean isOpen() {
        return pvtDatabase != null && pvtDatabase.isOpen();
    }

    /**
     * Lowercase hex of the SHA-1 of the key bytes; stored in the key_hash column and written to
     * debug logs in place of the raw key.
     */
    private String keyhash(byte[] keydata) {
        return DatabaseSyncManager.bytesToHex(NativeEnvelope.sha1(keydata)).toLowerCase();
    }

    private String cookPassphrase(String passphrase) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i != passphrase.length(); i++) {
            char c = passphrase.charAt(i);
            if (c == '\'')
                b.append('"');
            else
                b.append(c);
        }
        return b.toString();
    }

    /**
     * Returns an open, verified handle, or null if the file cannot be opened or decrypted with
     * this passphrase; the caller owns the returned handle and must close it.
     */
    private SQLiteDatabase tryToOpenDatabase( String passphrase ) {
        SQLiteDatabase newpvtDatabase = null;
        Context context = iCryptApp.getAppContext();
        File databaseFile = context.getDatabasePath(DB_NAME);

        // Ensure directory
        if( !databaseFile.exists() ) {
            // Creates the file's path as directories, parents included, then removes the last one,
            // leaving only the parent database directory for SQLCipher to create the file in.
            databaseFile.mkdirs();
            databaseFile.delete();
        }

        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(databaseFile,cookPassphrase(passphrase),null,null);
            Cursor c;
            // Reading sqlite_master forces the page decryption that opening alone may put off, so
            // a wrong passphrase throws here and the method returns null instead of a handle that
            // fails later.
            c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master",null);
            c.moveToFirst();
            c.close();
            newpvtDatabase = db;
            // Clearing db means the cleanup in the catches closes only a handle that failed
            // before it was handed over.
            db = null;
        } catch (SQLiteException e) {
            Logger.e("tryToOpenDatabase","Opening database failed: "+e.getMessage());
            if( db != null ) {
                db.close();
            }
        } catch( Exception ee ) {
            if( db != null ) {
                db.close();
            }
        }

        return newpvtDatabase;
    }

    /**
     * Opens a second, separate handle only to test the passphrase and closes it at once; the
     * shared pvtDatabase is left untouched.
     */
    public boolean verifyCurrentPassphrase(String passphrase ) {
        SQLiteDatabase db = tryToOpenDatabase(passphrase);
        if( db != null ) {
            db.close();
            return true;
        }
        return false;
    }

    public boolean isUsingDefaultPassphrase() {
        return usingDefaultPassphrase;
    }

    /** Open the database using the given passphrase */
    public synchronized boolean openDatabase( boolean initialize, String passphrase ) {
        // Any handle already open is closed first, so a failed open leaves the manager with no
        // database rather than the old one.
        closeDatabase();
        pvtDatabase = tryToOpenDatabase(passphrase);
        if( pvtDatabase == null ) {
            return false;
        }
        // The flag is set only after a successful open; CryptPreference is not touched here,
        // unlike in changePassphrase.
        usingDefaultPassphrase = passphrase.contentEquals(iCryptApp.getDefaultPassphrase());

        if (initialize) {
            createTablesIfNeeded(pvtDatabase);
        }

        iCryptApp.initializeAnalytics();

        return true;
    }


    public synchronized void closeDatabase() {
        if( isOpen() ) {
            pvtDatabase.close();
            pvtDatabase = null;
            usingDefaultPassphrase = false;
        }
    }

    /**
     * Rekeys the open database in place; the new key is also the one tryToOpenDatabase must be
     * given on later opens, after the same quote transformation.
     */
    public synchronized void changePassphrase(String newPassphrase) {
        SQLiteDatabase db = getDatabase();
        db.rawExecSQL("PRAGMA rekey = '"+cookPassphrase(newPassphrase)+"';");
        usingDefaultPassphrase = newPassphrase.contentEquals(iCryptApp.getDefaultPassphrase());
        // The stored preference says the database counts as encrypted only when the new passphrase
        // is not the default one.
        CryptPreference.setIsEncryptedDatabase(usingDefaultPassphrase == false);
    }

    /**
     * Resets to an empty database keyed with the default passphrase; cached conversation data is
     * dropped before the file is deleted so no in-memory objects outlive their rows.
     */
    public synchronized void deleteDatabase() {
        try {
            closeDatabase();
            Conversation.discardAllData();
            Context context = iCryptApp.getAppContext();
            File databaseFile = context.getDatabasePath(DB_NAME);
            if( databaseFile.exists() ) {
                databaseFile.delete();
            }

            // The fresh file is created and given its schema through a temporary handle;
            // openDatabase then opens the shared handle with initialize false, since the tables
            // already exist.
            SQLiteDatabase db = tryToOpenDatabase(iCryptApp.getDefaultPassphrase());
            CryptPreference.setIsEncryptedDatabase(false);
            createTablesIfNeeded(db);
            db.close();
            openDatabase(false,iCryptApp.getDefaultPassphrase());
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Deleting database error");
            Logger.printException(e);
        }
    }

    /**
     * Removes message data by dropping its tables and recreating them empty, keeping contacts,
     * keys, avatars and settings. The drops run in order, and an exception from any step skips
     * every later step, including the recreate, and is only logged.
     */
    public synchronized void deleteAllMessages() {
        try {
            SQLiteDatabase db = getDatabase();
            db.execSQL("DROP TABLE messageProxies");
            db.execSQL("DROP TABLE attachment");
            db.execSQL("DROP TABLE messages");
            db.execSQL("DROP TABLE conversations");
            db.execSQL("DROP TABLE staged_messages");
            createTablesIfNeeded(db);
            Conversation.discardAllData();
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Deleting messages from database error");
            Logger.printException(e);
        }
    }

    /**
     * Every statement uses "if not exists", so this can run on each open without touching existing
     * data; Conversation adds its own tables at the end.
     */
    private synchronized void createTablesIfNeeded(SQLiteDatabase db) {
        db.execSQL(
                "create table if not exists settings("
                        + "name VARCHAR(255) NOT NULL,"
                        + "value BLOB"
                        + ")"
        );

        db.execSQL(
                "create table if not exists user("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT," + "auth_token VARCHAR(255) NOT NULL,"
                        + "pin VARCHAR(255)," + "public_key BLOB,"
                        + "private_key BLOB," + "isPublicKeySent BOOLEAN NOT NULL DEFAULT FALSE" + ")"
        );

        // The UNIQUE constraints on server_id and username are what insertContact's
        // lookup-then-update by username relies on.
        db.execSQL(
                "create table if not exists contact("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + CONTACT_SERVER_ID + " VARCHAR(255) UNIQUE,"
                        + CONTACT_CUSTOM_NAME + " VARCHAR(255),"
                        + CONTACT_USERNAME + " VARCHAR(255) NOT NULL UNIQUE,"
                        + "small_avatar BLOB,"
                        + "last_activity TEXT,"
                        + "blocked BOOLEAN NOT NULL"
                        + ")"
        );

        // Column added to existing tables; fails harmlessly when it is already there
        try {
            db.execSQL(
                    "alter table contact add column altusername VARCHAR(255)"
            );
        } catch (Exception ee) {}

        db.execSQL(
                "create table if not exists " + AVATAR_TABLE_NAME + "("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "username VARCHAR(255) NOT NULL UNIQUE,"
                        + "avatar BLOB" + ")"
        );

        // One row per device of a contact; insertContactPublicKey and updateContactPublicKey treat
        // contact id and device id as the row's key.
        db.execSQL(
                "create table if not exists " + CONTACT_PUBLIC_KEY_NAME + "("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + CONTACT_PUBLIC_ID + " INTEGER REFERENCES contact(id),"
                        + CONTACT_PUBLIC_KEY_DEVICE_ID + " VARCHAR(255) NOT NULL,"
                        + CONTACT_PUBLIC_KEY_DATA + " BLOB NOT NULL,"
                        + CONTACT_PUBLIC_KEY_HASH + " VARCHAR(255) NOT NULL"
                        + ")"
        );

        db.execSQL(
                "create table if not exists " + MY_PUBLIC_KEYS_NAME + "("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "device_id VARCHAR(255) NOT NULL,"
                        + "device_name VARCHAR(255) NOT NULL,"
                        + "key_data BLOB NOT NULL"
                        + ")"
        );
        // For images, content holds the small copy and full_content the original bytes; other
        // types keep their data in content only.
        db.execSQL("create table if not exists attachment(" +
                "attach_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "server_id VARCHAR(255)," +
                "content BLOB NOT NULL," +
                "full_content BLOB NULL," +
                "message_id INTEGER REFERENCES message(id)," +
                "type VARCHAR(255) NOT NULL)");
        db.execSQL("create index if not exists attachmentMessageId on attachment (message_id)");
        db.execSQL("create index if not exists attachmentServerId on attachment (server_id)");

        // Queue of raw incoming payloads, consumed in id order by nextStagedMessage and
        // removeStagedMessage.
        db.execSQL("create table if not exists staged_messages(id INTEGER PRIMARY KEY AUTOINCREMENT,data BLOB NOT NULL)");

        db.execSQL("create table if not exists staged_requests(id INTEGER PRIMARY KEY AUTOINCREMENT,type VARCHAR(255),data1 BLOB,data2 BLOB,data3 BLOB,data4 BLOB,data5 BLOB)");

        Conversation.createTablesIfNeeded(db);
    }

    /**
     * Asks the app to open the database without initializing tables; when that leaves pvtDatabase
     * null (for example while locked) the error is logged and null is returned, so callers that
     * skip the null check throw.
     */
    public synchronized SQLiteDatabase getDatabase() {
        iCryptApp.openDatabase(false);
        if( pvtDatabase == null ) {
            Logger.e("getDatabase","database is locked or otherwise unavailable");
        }
        return pvtDatabase;
    }

    /**
     * Returns the handle as it stands, without asking the app to open the database first, so it
     * can be null.
     */
    public SQLiteDatabase getDatabaseForConversations() {
        return pvtDatabase;
    }

    private SQLiteDatabase getDatabaseForSettings() {
        return pvtDatabase;
    }

    /**
     * Returns the new row id, or -1 both when no database is available and when the insert fails;
     * both cases are also reported through CommunicationManager.
     */
    private long dbinsert( String table, String nullColumnHack, ContentValues values ) {
        SQLiteDatabase db = getDatabase();
        long r;
        if( db == null ) {
            CommunicationManager.reportError("dbinsert: getDatabase returned null");
            r = -1;
        } else {
            r = db.insert(table,nullColumnHack,values);
            if( r == -1 ) {
                CommunicationManager.reportError("dbinsert: insert operation returned -1");
            }
        }
        return r;
    }

    /**
     * Upsert keyed by name: an existing row has its value replaced, otherwise a new row is
     * inserted. Settings use the CryptPreference class lock rather than this instance's lock, and
     * failures are only logged.
     */
    public void setSetting(String name, byte[] value) {
        synchronized (CryptPreference.class) {
            try {
                SQLiteDatabase db = getDatabaseForSettings();
                ContentValues cv = new ContentValues();
                cv.put("value", value);
                Cursor c = db.rawQuery("SELECT value FROM settings WHERE name='" + name + "'", null);
                if (c.moveToFirst()) {
                    // Update
                    db.update("settings", cv, "name='" + name + "'", null);
                } else {
                    cv.put("name", name);
                    db.insert("settings", null, cv);
                }
                c.close();
            } catch (Exception ex) {
                Logger.e("setSetting","Update settings exception: "+ex.getMessage());
                Logger.printException(ex);
            }
        }
    }

    /**
     * Strings are stored as UTF-8 bytes; a null string is stored as a NULL value, which the
     * getters then treat like a missing setting.
     */
    public void setSetting(String name, String value) {
        try {
            if( value == null ) {
                setSetting(name,(byte[])null);
            } else {
                setSetting(name, value.getBytes("UTF-8"));
            }
        } catch (UnsupportedEncodingException ignored) {

        }
    }

    /**
     * Stored as decimal text, so 42 becomes the two bytes of "42", read back through the String
     * getter by getSetting(name, int).
     */
    public void setSetting(String name, int value) {
        setSetting(name,Integer.toString(value));
    }

    /**
     * Stored as the one-byte arrays {1} or {0}, the only forms the boolean getter accepts.
     */
    public void setSetting(String name, boolean value) {
        setSetting(name,value ? trueValue : falseValue);
    }

    public byte[] getSetting(String name) {
        return getSetting(name,(byte[]) null);
    }

    /**
     * Returns the default when no database is open or no row matches. If a row exists with a NULL
     * value, that null is returned in place of the default.
     */
    public byte[] getSetting(String name, byte[] defaultValue) {
        synchronized( CryptPreference.class ) {
            SQLiteDatabase db = getDatabaseForSettings();
            if (db != null) {
                Cursor c = db.rawQuery("SELECT value FROM settings WHERE name='" + name + "'", null);
                byte[] value = defaultValue;
                if (c.moveToFirst()) {
                    value = c.getBlob(0);
                }
                c.close();
                defaultValue = value;
            }
            return defaultValue;
        }
    }

    /**
     * Decodes the stored bytes as UTF-8; a missing or NULL value gives the default.
     */
    public String getSetting(String name, String defaultValue) {
        byte[] value = getSetting(name);
        try {
            if( value != null ) {
                defaultValue = new String(value, "UTF-8");
            }
        } catch (UnsupportedEncodingException ignored) {

        }
        return defaultValue;
    }

    /**
     * Text that does not parse as an int, such as "abc", gives the default instead of an
     * exception.
     */
    public int getSetting(String name, int defaultValue) {
        String value = getSetting(name,(String) null);
        try {
            if( value != null ) {
                defaultValue = Integer.valueOf(value);
            }
        } catch (NumberFormatException ignored) {
        }
        return defaultValue;
    }

    /**
     * Stored forms of true and false used by setSetting(name, boolean).
     */
    private static final byte[] trueValue = {1};
    private static final byte[] falseValue = {0};
    /**
     * Only a one-byte value of 0 or 1 is read as a boolean; anything else gives the default, for
     * example a setting written as the int 42, whose two bytes "42" fail the length check.
     */
    public boolean getSetting(String name, boolean defaultValue) {
        byte[] value = getSetting(name);
        if( value != null ) {
            if( value.length == 1 ) {
                if (value[0] == 0) {
                    defaultValue = false;
                } else if( value[0] == 1 ) {
                    defaultValue = true;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Maps a server contact id to the local row id; 0 means not found or failed, which cannot
     * clash with a real id since AUTOINCREMENT ids start at 1.
     */
    public synchronized int getContactRecordIdFromContactId(String contact_id) {
        int contact_ch_id = 0;
        try {
            if (null != contact_id) {
                String sqlQuery = "SELECT id, Server_id from " + CONTACT_TABLE_NAME + " Where Server_id=?";
                SQLiteDatabase database = getDatabase();
                Cursor cursor = database.rawQuery(sqlQuery, new String[]{contact_id});
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    try {
                        contact_ch_id = cursor.getInt(0);
                    } catch (Exception e) {
                        Logger.e("Get Contact ID Exception:", e.getMessage());
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.e("Get Contact ID Exception:", e.getMessage());
        }
        return contact_ch_id;
    }

    /**
     * Returns null when the username is null, unknown or the query fails.
     */
    public synchronized String getServerContactId(String username) {
        String returnValue = null;
        try {
            if (null != username) {
                String sqlQuery = "SELECT Server_id from " + CONTACT_TABLE_NAME + " Where username=?";
                SQLiteDatabase database = getDatabase();
                Cursor cursor = database.rawQuery(sqlQuery, new String[]{username});
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    try {
                        returnValue = cursor.getString(0);
                    } catch (Exception e) {
                        Logger.e("getServerContactId Exception:", e.getMessage());
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.e("getServerContactId Exception:", e.getMessage());
        }
        return returnValue;
    }

    /**
     * Returns 0 when the name is null, unknown, or the query fails.
     */
    public synchronized int getContactIdByUserName(String contact_name) {
        int contact_id = 0;
        try {
            if (null != contact_name) {
                String sqlQuery = "SELECT id FROM " + CONTACT_TABLE_NAME +
                        " WHERE username=?";
                SQLiteDatabase database = getDatabase();
                Cursor query = database.rawQuery(sqlQuery, new String[]{contact_name});
                if (query.moveToFirst()) {
                    try {
                        contact_id = query.getInt(0);
                    } catch (Exception e) {
                        Logger.printException(e);
                    }
                }
                query.close();
            }
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Get contact ID by username error. username:" + contact_name);
            Logger.printException(e);
        }
        return contact_id;
    }

    /**
     * Looks up by server id; an unknown id gives an empty string, not null, which later becomes
     * the avatar lookup key in saveAvatarToContact and xGetAvatarByContactServerId.
     */
    public synchronized String getContactNameById(String contact_ch_id) {
        String contact_ch_name = "";
        try {
            if (null != contact_ch_id) {
                String sqlQuery = "SELECT username from " + CONTACT_TABLE_NAME + " Where server_id=?";
                SQLiteDatabase database = getDatabase();
                Cursor cursor = database.rawQuery(sqlQuery, new String[]{contact_ch_id});
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    try {
                        contact_ch_name = cursor.getString(0);
                    } catch (Exception e) {
                        Logger.e("Get Contact ID Exception:", e.getMessage());
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.e("Get Contact ID Exception:", e.getMessage());
        }
        return contact_ch_name;
    }

    /**
     * Returns the stored UTC timestamp text, an empty string for an unknown contact, or null when
     * the column is NULL.
     */
    public synchronized String getContactLastActivityByName(String contact_ch_name) {
        String LAST_ACTIVITY_VALUE = "";
        try {
            SQLiteDatabase database = getDatabase();
            String contactLastActivityQuery = "SELECT last_activity FROM " + CONTACT_TABLE_NAME +
                    " WHERE username=?";
            Cursor cursor = database.rawQuery(contactLastActivityQuery, new String[]{String.valueOf(contact_ch_name)});
            if (cursor.moveToFirst()) {
                LAST_ACTIVITY_VALUE = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Get Contact last activity error. User name: " + contact_ch_name);
            Logger.printException(e);
        }
        return LAST_ACTIVITY_VALUE;
    }

    /**
     * Returns null when no contact has this local id.
     */
    public synchronized String getContactNameByLocalId(int contact_id) {
        String CONTACT_NAME = null;
        try {
            String contactQuery = "SELECT username FROM " + CONTACT_TABLE_NAME +
                    " WHERE id=" + contact_id;
            SQLiteDatabase db = getDatabase();
            Cursor cursor = db.rawQuery(contactQuery, null);
            if (cursor.moveToFirst()) {
                CONTACT_NAME = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Loading contact name by local id error. Local ID:" + contact_id);
            Logger.printException(e);
        }
        return CONTACT_NAME;
    }

    /**
     * Returns the key blobs for one local contact id in query order, skipping NULL or empty blobs;
     * if a row fails to read, the loop stops there and the keys gathered so far are still
     * returned.
     */
    public synchronized List<byte[]> getContactPublicKey(long contact_id) {
        List<byte[]> keyList = new ArrayList<>();
        try {
            String sqlQuery = "SELECT " + CONTACT_PUBLIC_KEY_DATA + " from " + CONTACT_PUBLIC_KEY_NAME
                    + " WHERE " + CONTACT_PUBLIC_ID + "=?";
            SQLiteDatabase database = getDatabase();
            Cursor cursor = database.rawQuery(sqlQuery, new String[]{String.valueOf(contact_id)});
            if (cursor.moveToFirst()) {
                boolean moveToNext;
            	do {
                    try {
						byte[] keys = cursor.getBlob(0);
                        if (keys != null && keys.length > 0) {
                            keyList.add(keys);
                        }
                        moveToNext = cursor.moveToNext();
                    } catch (Exception e) {
                        Logger.e("Reading user public key exception:", e.getMessage());
                        Logger.e("DBManager", "Loading public keys error");
                        Logger.printException(e);
                        break;
                    }
				} while (moveToNext);
            }
            cursor.close();
        } catch (Exception e) {
            Logger.e("Contact Public Key Cursor Exception:", e.getMessage());
        }
        return keyList;
    }

    /**
     * Concatenates the key lists of each contact in array order; a null array gives an empty list.
     */
    public synchronized List<byte[]> getContactPublicKey(long[] contact_id) {
        List<byte[]> keyList = new ArrayList<>();
        if (null != contact_id) {
            for (long contactId: contact_id) {
                keyList.addAll(getContactPublicKey(contactId));
            }
        }
        return keyList;
    }

    /**
     * Keeps the order of getMyDeviceData, so the key of the current device comes first when it is
     * present.
     */
    public byte [][] getMyPublicKeys() {
        List<DeviceData> data = getMyDeviceData();
        byte [][] neededKeys = new byte[data.size()][];
        int index = 0;
        for( DeviceData d : data ) {
            neededKeys[index++] = d.publicKeyBytes;
        }
        return neededKeys;
    }

    /**
     * Reads this account's device keys; when none with non-empty data are stored, it fetches them
     * from the server and blocks until that request finishes. The result is sorted with the
     * current device first.
     */
    public List<DeviceData> getMyDeviceData() {
        List<DeviceData> keyList = new ArrayList<>();
        // Only the query holds the instance lock, so the lock is released before any wait; the
        // server callback calls updateMyPublicKey, which is synchronized on this instance.
        synchronized (this) {
            try {
                String sqlQuery = "SELECT key_data,device_id,device_name from "+ MY_PUBLIC_KEYS_NAME;
                SQLiteDatabase database = getDatabase();
                Cursor cursor = database.rawQuery(sqlQuery, null);
                if (cursor.moveToFirst()) {
                    try {
                        do {
                            DeviceData d = new DeviceData();
                            d.publicKeyBytes = cursor.getBlob(0);
                            d.deviceId = cursor.getString(1);
                            d.deviceName = cursor.getString(2);
                            if (d.publicKeyBytes.length > 0) {
                                keyList.add(d);
                            }
                        } while (cursor.moveToNext());
                    } catch (Exception e) {
                        Logger.e("Reading my public key exception:", e.getMessage());
                        Logger.e("DBManager", "Loading my public keys error");
                        Logger.printException(e);
                    }
                }
                cursor.close();
            } catch (Exception e) {
                Logger.e("My Public Key Cursor Exception:", e.getMessage());
            }
        }

        // The list itself is the monitor for the hand-off between this thread and the request's
        // callbacks.
        if (keyList.isEmpty()) synchronized (keyList) {
            CommunicationManager.INSTANCE().addCall(
                    new CommunicationManager.CallData("GetMyPublicKeys") {
                @Override
                public boolean call(CommunicationManager.Client client) {
                    client.getUserPublicKeys(CryptPreference.getCanonicalUsername(), this);
                    return true;
                }
                @Override
                public void onSuccess(Response response, CommunicationManager.ResponseCode code) {
                    if (response instanceof GetUserPublicKeysResponse) {
                        PublicKey[] keys = ((GetUserPublicKeysResponse) response).getKeys();

                        // Each key from the server is decoded from Base64, saved locally so the
                        // next call finds it, and added to the waiting caller's list unless it is
                        // empty.
                        for (PublicKey k : keys) {
                            byte[] key = Base64.decode(k.getKeyData(), Base64.DEFAULT);
                            updateMyPublicKey(k.getDeviceId(), k.getDeviceName(), key);

                            DeviceData dd = new DeviceData();
                            dd.publicKeyBytes = key;
                            dd.deviceId = k.getDeviceId();
                            dd.deviceName = k.getDeviceName();

                            if (dd.publicKeyBytes.length > 0) {
                                keyList.add(dd);
                            }
                        }
                    }
                    // Wakes the caller blocked in the wait below, whether or not the response held
                    // keys.
                    synchronized (keyList) {
                        keyList.notify();
                    }
                }

                @Override
                public void onFailure(Response response, CommunicationManager.ResponseCode code) {
                    synchronized (keyList) {
                        keyList.notify();
                    }
                }
            });

            // Blocks the caller until onSuccess or onFailure calls notify. The lock on keyList is
            // held from before the call until this wait begins, so that notify can't come first.
            synchronized (keyList) {
                while (true) {
                    try {
                        keyList.wait();
                        break;
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        // The comparator puts the current device's entry first and orders the rest by device id;
        // for devices "b", "a" and a current device "z", the result is z, a, b.
        final String thisDevice = CryptPreference.getDeviceId();
        Collections.sort(keyList, new Comparator<DeviceData>() {
            @Override
            public int compare(DeviceData s1, DeviceData s2)
            {
                if (s1.deviceId.contentEquals(thisDevice))
                    return -1;
                if (s2.deviceId.contentEquals(thisDevice))
                    return 1;
                return s1.deviceId.compareTo(s2.deviceId);
            }
        } );
        return keyList;
    }

    /**
     * Upsert keyed by device id. A null key is stored as an empty array because key_data is NOT
     * NULL, and getMyDeviceData then leaves that device out.
     */
    public synchronized void updateMyPublicKey(String deviceId, String deviceName, byte[] key ) {
        try {
            if( key == null ) {
                key = new byte[0];
            }
            String query = "SELECT id FROM "+ MY_PUBLIC_KEYS_NAME +
                    " WHERE device_id=?";
            SQLiteDatabase database = getDatabase();

            Cursor cursor = database.rawQuery(query, new String[]{deviceId});
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(0);
                ContentValues cv = new ContentValues();
                cv.put("key_data", key);
                cv.put("device_name", deviceName);
                getDatabase().update(MY_PUBLIC_KEYS_NAME, cv, "id="+id, null);
            } else {
                ContentValues cv = new ContentValues();
                cv.put("device_id", deviceId);
                cv.put("device_name", deviceName);
                cv.put("key_data", key);
                dbinsert(MY_PUBLIC_KEYS_NAME, null, cv);
            }
            cursor.close();
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Updating my public key error");
            Logger.printException(e);
        }
    }

    public synchronized void updateMyPublicKey(DeviceData dev) {
        updateMyPublicKey(dev.deviceId,dev.deviceName,dev.publicKeyBytes);
    }

    /**
     * Upsert keyed by contact id and device id; data and hash are replaced when a matching row
     * exists, otherwise a new row is inserted. The hash is computed on every call and also written
     * to the debug log.
     */
    public synchronized long insertContactPublicKey(long contact_id, String deviceId, byte[] key) {
        Logger.d("insertContactPublicKey","adding key for device "+deviceId+": "+keyhash(key));

        long id = 0;
        ContentValues values = new ContentValues();
        values.put(CONTACT_PUBLIC_ID, contact_id);
        values.put(CONTACT_PUBLIC_KEY_DEVICE_ID, deviceId);
        values.put(CONTACT_PUBLIC_KEY_DATA, key);
        // Hash of the key stored beside it so rows can be compared without reading the blob.
        values.put(CONTACT_PUBLIC_KEY_HASH,keyhash(key));
        boolean bInserted = false;
        SQLiteDatabase contactDb = getDatabase();
        String query = "SELECT "+CONTACT_PUBLIC_ID+" from "+ CONTACT_PUBLIC_KEY_NAME+
                " WHERE "+ CONTACT_PUBLIC_ID+"="+contact_id+" AND "+CONTACT_PUBLIC_KEY_DEVICE_ID+"=?";
        Cursor c = contactDb.rawQuery(query,new String[] { String.valueOf(deviceId) });
        if( c.moveToFirst() ) {
            do {
                try {
                    int contact_ch_id = c.getInt(0);
                    if (contact_ch_id == contact_id) {
                        getDatabase().update(CONTACT_PUBLIC_KEY_NAME, values, CONTACT_PUBLIC_ID + "=" + contact_id+" AND "+CONTACT_PUBLIC_KEY_DEVICE_ID+"=?", new String[] { String.valueOf(deviceId) });
                        bInserted = true;
                    }
                } catch (Exception e) {
                    Logger.e("Insert contact public key Exception:", e.getMessage());
                    Logger.e("DBManager", "Insert contact public key error.Device ID:"+deviceId);
                    Logger.printException(e);
                }
            } while (c.moveToNext());
        }
        // Reached when no row for this contact and device was found or when every update threw.
        if (!bInserted) {
            dbinsert(CONTACT_PUBLIC_KEY_NAME, null, values);
        }
        c.close();
        return id;
    }

    /**
     * Deletes only the contact row, matched by server id through a bound parameter.
     */
    public synchronized void removeContact(String contactServerId) {
        SQLiteDatabase db = getDatabase();
        db.execSQL("DELETE FROM "+CONTACT_TABLE_NAME+" WHERE server_id=?", new Object[] { contactServerId });
    }

    /**
     * Loads every contact with its server id, names and blocked flag; a row that fails to read is
     * skipped and the rest are still returned.
     */
    public synchronized ArrayList<Contact> getContactsData() {
        ArrayList<Contact> contactData = new ArrayList<>();
        try {
            SQLiteDatabase database = getDatabase();
            if (null != database) {
                String contactQuery = "SELECT server_id,custom_name,username,blocked,altusername from " + CONTACT_TABLE_NAME;
                Cursor cursor = database.rawQuery(contactQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            Contact contact = new Contact();
                            contact.setContactId(cursor.getString(0));
                            contact.setCustomName(cursor.getString(1));
                            contact.setUserName(cursor.getString(2));
                            // The blocked column holds 0 or 1 as written by insertContact and
                            // blockContact.
                            contact.setBlocked(cursor.getInt(3) != 0);
                            contact.setAltUserName(cursor.getString(4));
                            contactData.add(contact);
                        } catch (Exception e) {
                            Logger.e("Getting Contacts data exception:", e.getMessage());
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("reading contacts data exception:", e.getMessage());
        }
        return contactData;
    }

    /**
     * Never returns null: an unknown or empty name gives an empty Contact whose fields stay unset,
     * which callers detect by checking getUserName or getContactId for null.
     */
    public synchronized Contact getContactDataByName(String name) {
        Contact userContact = new Contact();
        try {
            if (!TextUtils.isEmpty(name)) {
                SQLiteDatabase database = getDatabase();
                String queryStr = "SELECT server_id,custom_name,username,last_activity,id,altusername from " + CONTACT_TABLE_NAME + " WHERE username = ?";
                Cursor cursor = database.rawQuery(queryStr, new String[]{name});
                if (cursor.moveToFirst()) {
                    userContact.setContactId(cursor.getString(0));
                    userContact.setCustomName(cursor.getString(1));
                    userContact.setUserName(cursor.getString(2));
                    userContact.setLastActivity(cursor.getString(3));
                    userContact.setLocalId(cursor.getLong(4));
                    userContact.setAltUserName(cursor.getString(5));
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Error in getting contact data for user:" + name);
            Logger.printException(e);
        }
        return userContact;
    }

    /**
     * Ids of 0 or below skip the query and give an empty Contact; unlike getContactDataByName, the
     * local id is not filled in.
     */
    public synchronized Contact getContactDataByLocalId(int id) {
        Contact userContact = new Contact();
        if (id > 0) {
            try {
                String queryStr = "SELECT server_id,custom_name,username,last_activity,altusername from " + CONTACT_TABLE_NAME + " WHERE id = ?";
                SQLiteDatabase database = getDatabase();
                Cursor cursor = database.rawQuery(queryStr, new String[]{String.valueOf(id)});
                if (cursor.moveToFirst()) {
                    userContact.setContactId(cursor.getString(0));
                    userContact.setCustomName(cursor.getString(1));
                    userContact.setUserName(cursor.getString(2));
                    userContact.setLastActivity(cursor.getString(3));
                    userContact.setAltUserName(cursor.getString(4));
                }
                cursor.close();
            } catch (Exception e) {
                Logger.printException(e);
                Logger.e("DBManager", "Error in getting contact data for user ID:" + id);
                Logger.printException(e);
            }
        }
        return userContact;
    }

    /**
     * Upsert keyed by username, returning the local id of the existing or new row; a failed insert
     * gives -1 and an exception gives 0.
     */
    public synchronized long insertContact(String server_id, String custom_name, String user_name, String altusername, String last_activity, boolean blocked) {
        long contactID = 0;
        try {
            ContentValues values = new ContentValues();
            // An empty server id is replaced with a random UUID, because server_id is UNIQUE and a
            // second contact with an empty id would break that constraint.
            if( server_id.isEmpty() ) {
                server_id = UUID.randomUUID().toString();
            }
            values.put(CONTACT_SERVER_ID, server_id);
            values.put(CONTACT_CUSTOM_NAME, custom_name);
            values.put(CONTACT_USERNAME, user_name);
            values.put("altusername",altusername);
            values.put("last_activity", last_activity);
            values.put("blocked", (blocked ? 1 : 0));
            SQLiteDatabase database = getDatabase();
            String query = "SELECT id from " + CONTACT_TABLE_NAME + " WHERE username=?";
            Cursor contactCursor = database.rawQuery(query, new String[] { String.valueOf(user_name) });
            if (contactCursor.moveToFirst()) {
                contactID = contactCursor.getLong(0);
                if( server_id.isEmpty() == false ) {
                    try {
                        // The update matches on server id or username, so an existing row found
                        // through either key gets all the new values.
                        getDatabase().update(CONTACT_TABLE_NAME, values, "server_id=? OR username=?", new String[] { server_id, String.valueOf(user_name) });
                    } catch (Exception ex) {
                        Logger.printException(ex);
                    }
                }
            } else {
                contactID = dbinsert(CONTACT_TABLE_NAME, null, values);
            }
            contactCursor.close();
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Converting date to conversation date error ");
            Logger.printException(e);
        }
        return contactID;
    }

    /**
     * Builds the inbox rows from the cached conversations, skipping ones without participants, and
     * sorts them with InboxModel's own ordering.
     */
    public synchronized List<InboxModel> getConversations() {
        List<InboxModel> r = new ArrayList<>();
        for( Conversation c : Conversation.all() ) {
            if( c.getParticipants().size() == 0 ) {
                continue;
            }
            InboxModel conversation = new InboxModel();
            conversation.setId(c.getRecordId());
            conversation.setIsPrivate(c.getIsPrivate());
            StringBuilder customNames = new StringBuilder();
            StringBuilder users = new StringBuilder();
            boolean allUsersBlocked = true;
            Contact contact;
            boolean first = true;
            // Participant usernames and display names are joined with commas in participant order,
            // for example "ann,bob" and "Ann,Bob".
            for( String user : c.getParticipants() ) {
                contact = getContactDataByName(user);
                if( contact != null ) {
                    if( first ) {
                        users.append(user);
                        customNames.append(contact.getDisplayName());
                    } else {
                        users.append(",").append(user);
                        customNames.append(",").append(contact.getDisplayName());
                    }
                    first = false;
                    // Overwritten for each participant, so the last participant's small avatar (or
                    // placeholder) is kept unless the conversation has its own avatar.
                    conversation.setImg(getSmallAvatarOfContactByLocalId((int) contact.getLocalId(), true));
                    if (contact.getBlocked() == false) {
                        allUsersBlocked = false;
                    }
                }
            }
            if( c.getConversationName() != null ) {
                conversation.setCustomName(c.getConversationName());
            } else {
                conversation.setCustomName(customNames.toString());
            }
            conversation.setUser_name(users.toString());
            conversation.setUserBlocked(allUsersBlocked);
            // A conversation avatar wins; a group without one shows no image, while a private
            // conversation keeps its participant's avatar.
            if( c.getAvatar() != null ) {
                conversation.setImg(c.getAvatar());
            } else if( c.getIsPrivate() == false ) {
                conversation.setImg(null);
            }
            int messagesCount = c.getUnreadMessageCount();
            // The unread badge is capped, so 12 unread messages show as "9".
            if( messagesCount > 9 ) {
                messagesCount = 9;
            }
            conversation.setTxt_msg_counter(String.valueOf(messagesCount));
            Conversation.MessageProxy msg = c.getLastMessage();
            if (msg == null) {
                conversation.setTextMessage("No messages.");
            } else {
                if( msg.isDecrypted() ) {
                    String type = msg.get().getContentType();
                    // When a decrypted message has an attachment but no content type yet, the type
                    // is read from the attachment table and stored in the message so later calls
                    // skip the query.
                    if (msg.get().getHasAttachment() && type == null) {
                        String query = "SELECT type FROM attachment WHERE message_id="+String.valueOf(msg.get().id().getRecordId());
                        Cursor cursor = getDatabase().rawQuery(query, null);
                        if( cursor.moveToFirst() ) {
                            type = cursor.getString(0);
                            msg.get().setContentType(type);
                        }
                        cursor.close();
                    }
                    if (type == null) {
                        conversation.setTextMessage(msg.get().getMessageText().toString());
                    } else if (type.contentEquals(ATTACHMENT_IMAGE_TYPE)) {
                        conversation.setTextMessage("photo");
                    } else if (type.contentEquals(ATTACHMENT_LOCATION_TYPE)) {
                        conversation.setTextMessage("location");
                    } else {
                        conversation.setTextMessage("unknown type");
                    }
                } else {
                    conversation.setTextMessage("new encrypted message");
                }
                conversation.setActivityDate(msg.getSent());
                conversation.setTxt_seen_time(convertDateToInboxDateString(msg.getSent()));
            }
            r.add( conversation );
        }
        Collections.sort(r);
        return r;
    }

    /**
     * Draws a PNG placeholder avatar: a light gray circle with up to two uppercase initials from
     * the first two space-separated words of the contact's display name, or of the given name when
     * no contact matches. A null name gives a circle with no text.
     */
    @SuppressLint("DefaultLocale")
    public byte[] getReplacementAvatarByUsername(String account_ch_name) {
        String initials = "";
        if( account_ch_name != null ) {
            Contact contact = getContactDataByName(account_ch_name);
            String[] tokens = (contact.getUserName() == null ? account_ch_name : contact.getDisplayName()).split("[ ]+");
            if (tokens.length > 0) {
                initials = initials.concat(tokens[0].substring(0, 1).toUpperCase());
            }
            if (tokens.length > 1) {
                initials = initials.concat(tokens[1].substring(0, 1).toUpperCase());
            }
        }
        int size = iCryptApp.getLargeAvatarSize();
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        Paint cpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cpaint.setColor(Color.LTGRAY);
        canvas.drawOval(new RectF(0,0,size,size), cpaint);

        // The text height is a third of the bitmap size, with integer division; for a size of 300
        // the height is 100.
        float height = size/3;
        cpaint.setTextSize(height);
        cpaint.setColor(Color.BLACK);
        cpaint.setStyle(Paint.Style.FILL);
        float width = cpaint.measureText(initials);
        // Centers the text horizontally and puts the baseline a third of the text height below the
        // middle; for a size of 300 the baseline sits at y = 150 + 33.3.
        canvas.drawText(initials, (size-width)/2, size/2+height/3, cpaint);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);

        return stream.toByteArray();
    }

    /**
     * Server id is mapped to a username, then to the full-size avatar; with orReplacement a
     * missing avatar is replaced by the generated placeholder.
     */
    public synchronized byte[] getAvatarByContactServerId(String contact_id, boolean orReplacement) {
        byte[] avatar = xGetAvatarByContactServerId(contact_id);
        if( avatar == null && orReplacement ) {
            avatar = getReplacementAvatarByUsername(getContactNameById(contact_id));
        }
        return avatar;
    }

    private synchronized byte[] xGetAvatarByContactServerId(String contact_id) {
        String username = getContactNameById(contact_id);
        return xGetAvatarByUsername(username);
    }

    /**
     * Returns the avatar's byte length, or null when no row exists for the username; a row whose
     * avatar is NULL gives 0 rather than null, because getInt reads a NULL length as 0.
     */
    private Integer getAvatarSize(String username) {
        String query1 = "SELECT LENGTH(avatar) as len FROM "+ AVATAR_TABLE_NAME +" WHERE username=?";
        Cursor cursor = getDatabase().rawQuery(query1, new String[] { username });
        int size = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                size = cursor.getInt(0);
            }
            cursor.close();
        }
        // Only the missing-row case returns null, and the writers use that to choose between
        // insert and update.
        if( size < 0 ) {
            Logger.d("getAvatar", "User '"+username+"' apparently has no avatar");
            return null;
        } else {
            Logger.d("getAvatar", "Avatar for user '"+username+"' is size "+Integer.toString(size));
        }
        return size;
    }

    /**
     * Returns null for null or empty data and when the bytes cannot be decoded as an image.
     */
    private Bitmap bytesToBitmap(byte[] data) {
        Bitmap bitmap = null;
        if( data != null && data.length != 0 ) {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);
        }
        return bitmap;
    }

    /**
     * Conversation avatars share the avatar table with contacts, stored under the key
     * "conversation:" plus the record id.
     */
    public synchronized Bitmap getConversationAvatar(String recordId) {
        return bytesToBitmap(xGetAvatarByUsername("conversation:"+recordId));
    }

    /**
     * Decodes Base64 image data, stores it and returns the bitmap; data that does not decode gives
     * a null bitmap, and the store then fails inside its own try and is only logged.
     */
    public synchronized Bitmap setConversationAvatar(String recordId, String base64EncodedAvatarData) {
        Bitmap bmp = bytesToBitmap(Base64.decode(base64EncodedAvatarData, Base64.DEFAULT));
        setConversationAvatar(recordId,bmp);
        return bmp;
    }

    /**
     * Re-encodes the bitmap as PNG and inserts or updates the row for the conversation key.
     */
    public synchronized void setConversationAvatar(String recordId, Bitmap bmp) {
        try {
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, blob);
            byte[] bitmapdata = blob.toByteArray();
            ContentValues cv = new ContentValues();
            cv.put("avatar", bitmapdata);
            String username = "conversation:"+recordId;
            if (getAvatarSize(username) == null) {
                cv.put("username", username);
                dbinsert(AVATAR_TABLE_NAME, null, cv);
            } else {
                getDatabase().update(AVATAR_TABLE_NAME, cv, "username=?", new String[] { username });
            }
            // Clears the one-entry read cache so the next read for this key goes back to the
            // database and does not return the previous bytes.
            lastAvatarUsernameRequested = null;
        } catch (Exception e) {
            Logger.e("setConversationAvatar", "failed to save conversation's avatar, exception " + e.getMessage());
            Logger.printException(e);
        }
    }

    /**
     * Returns the stored full-size avatar bytes, falling back to the generated placeholder when
     * none exist and orReplacement is set.
     */
    public synchronized byte[] getAvatarByUsername(String account_ch_name, boolean orReplacement) {
        byte[] avatar = xGetAvatarByUsername(account_ch_name);
        if( avatar == null && orReplacement == true ) {
            avatar = getReplacementAvatarByUsername(account_ch_name);
        }
        return avatar;
    }

    /**
     * Loads a full-size avatar by key through the one-entry cache. A repeat request for the same
     * key returns the cached result without a query, and that includes a cached null meaning no
     * avatar.
     */
    private synchronized byte[] xGetAvatarByUsername(String username) {
        byte[] result;

        if( lastAvatarUsernameRequested != null && username.contentEquals(lastAvatarUsernameRequested) ) {
            return cachedAvatar;
        }

        lastAvatarUsernameRequested = username;
        cachedAvatar = null;

        try {
            Integer size = getAvatarSize(username);
            // A missing row (null) or an empty or NULL avatar (0) both give null without reading.
            if (size == null || size == 0) {
                return null;
            } else {
                byte[] data = new byte[size];

                // Read the blob in chunks; SUBSTR offsets are 1-based
                for (int offset = 1; offset <= size; offset += 500000) {
                    // Each query returns at most 500000 bytes, so a large avatar is never pulled
                    // into one cursor row in full.
                    Cursor cursor = getDatabase().rawQuery(
                            "SELECT SUBSTR(avatar," + Integer.toString(offset) + "," + Integer.toString(500000) + ") AS partial FROM " + AVATAR_TABLE_NAME + " WHERE username=?",
                            new String[]{username});
                    cursor.moveToFirst();
                    byte[] chunk = cursor.getBlob(0);
                    cursor.close();
                    // Copies each chunk to offset minus one; for a 1,200,000-byte avatar the
                    // offsets 1, 500001 and 1000001 fill from 0, 500000 and 1000000, and the last
                    // chunk holds 200,000 bytes.
                    System.arraycopy(chunk, 0, data, offset - 1, chunk.length);
                }
                cachedAvatar = data;
                result = data;
            }
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Loading avatar from database error");
            Logger.printException(e);
            result = null;
        }

        return result;
    }

    /**
     * @param messageDate - date of sent message
     * @return - date that displayed in Inbox Screen
     * if this day message - time will be displayed
     * if last week message- day name of last week will be displayed
     */
    public String convertDateToInboxDateString(Date messageDate) {
        // Uses the current activity for localized strings and the device's time-format setting.
        Context context = iCryptApp.getCurrentActivity();

        Calendar lastDate = Calendar.getInstance();
        lastDate.setTime(messageDate);

        Calendar currentDate = Calendar.getInstance();

        long cOneDay = 24 * 60 * 60 * 1000;
        long cOneWeek = cOneDay * 7;
        long cOneYear = cOneDay * 365;

        // Example: at 15:30 a message sent yesterday at 20:00 has an age of 19.5 hours; minus 15.5
        // hours since midnight gives 4 hours, which falls in the "yesterday" band.
        long age = currentDate.getTimeInMillis() - messageDate.getTime();
        // ageAtMidnight is the age the message had at the midnight that started today; it is
        // negative for a message sent today.
        long ageAtMidnight = age - ((currentDate.get(Calendar.HOUR_OF_DAY) * 60 * 60 + currentDate.get(Calendar.MINUTE) * 60 + currentDate.get(Calendar.SECOND)) * 1000);

        // A message from today has a negative value and is shown as a time, e.g. at 15:30 a 10:00
        // message gives 5.5 − 15.5 = −10 hours.
        if (ageAtMidnight < 0) {
            return DateFormat.getTimeFormat(context).format(messageDate);
        } else if (ageAtMidnight < cOneDay) {
            return context.getString(R.string.last_msg_yesterday);
        } else if (ageAtMidnight < cOneWeek) {
            // Between one and seven days before today's midnight the English weekday name is
            // shown, since Locale.US is passed regardless of device language.
            return lastDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
        } else if (ageAtMidnight < 2 * cOneWeek) {
            return context.getString(R.string.last_msg_2_week);
        } else if (ageAtMidnight < 3 * cOneWeek) {
            return context.getString(R.string.last_msg_3_week);
        } else if (ageAtMidnight < cOneYear) {
            // From three weeks up to 365 days before midnight the English month name is shown;
            // anything older falls through to the four-digit year.
            return lastDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US);
        }

        return String.valueOf(lastDate.get(Calendar.YEAR));
    }

    /**
     * Turns a UTC last-activity timestamp into a localized status string; empty input gives the
     * offline string.
     */
    public String formatLastActivityDate(String sentDateStr) {
        Context context = iCryptApp.getCurrentActivity();

        String sentDate = context.getString(R.string.last_activity_offline);
        if (!TextUtils.isEmpty(sentDateStr)) {
            // Server timestamps are UTC, so they are parsed in UTC mode before the difference from
            // local now is taken.
            Date serverDate = DBManager.parseDate(sentDateStr, true);
            Calendar lastDate = Calendar.getInstance();
            lastDate.setTime(serverDate);

            Calendar currentDate = Calendar.getInstance();

            long difference = currentDate.getTimeInMillis() - lastDate.getTimeInMillis();
            long differenceSec = difference / 1000;
            long differenceMin = differenceSec / 60;
            long differenceHours = differenceMin / 60;
            long differenceDays;

            // Over 24 hours the wording comes from calendar fields, comparing years first, then
            // months, then the day count.
            if (differenceHours > 24) {
                if (currentDate.get(Calendar.YEAR) - lastDate.get(Calendar.YEAR) > 1) {
                    sentDate = context.getString(R.string.last_activity_years_ago);
                } else if (currentDate.get(Calendar.YEAR) != lastDate.get(Calendar.YEAR)) {
                    sentDate = context.getString(R.string.last_activity_last_year);
                } else {
                    // Months are compared within the same year; March against January gives 2,
                    // shown as "2 months ago", while a difference of one month gives "last month".
                    if (currentDate.get(Calendar.MONTH) - lastDate.get(Calendar.MONTH) > 1) {
                        int differentMonths = currentDate.get(Calendar.MONTH) - lastDate.get(Calendar.MONTH);
                        sentDate = context.getString(R.string.last_activity_months_ago, differentMonths);
                    } else if (currentDate.get(Calendar.MONTH) != lastDate.get(Calendar.MONTH)) {
                        sentDate = context.getString(R.string.last_activity_last_month);
                    } else {
                        // Within the same month, 1 to 7 days use the days-ago string, 8 to 14 use
                        // "last week", and more than 14 use days-ago again with the count.
                        differenceDays = differenceHours / 24;
                        if (differenceDays <= 7) {
                            sentDate = context.getString(R.string.last_activity_days_ago, differenceDays);
                        } else if (differenceDays <= 14) {
                            sentDate = context.getString(R.string.last_activity_last_week);
                        } else {
                            sentDate = context.getString(R.string.last_activity_days_ago, differenceDays);
                        }
                    }
                }
            } else {
                // Within 24 hours: more than an hour ago shows the local time, more than 10
                // minutes shows the minute count, and 10 minutes or less shows "online".
                if (differenceHours > 1) {
                    sentDate = context.getString(R.string.last_activity_time, DBManager.formatDate(serverDate));
                } else if (differenceMin > 10) {
                    sentDate = context.getString(R.string.last_activity_minutes_ago, differenceMin);
                } else {
                    sentDate = context.getString(R.string.last_activity_online);
                }
            }
        }
        return sentDate;
    }

    /**
     * Uses the same 10-minute window that formatLastActivityDate treats as online; a contact with
     * no stored activity is offline.
     */
    public synchronized boolean isContactOnline(String contactName) {
        boolean isUserOnline = false;
        String LastActivity = getContactLastActivityByName(contactName);
        if (!TextUtils.isEmpty(LastActivity)) {
            Date serverDate = DBManager.parseDate(LastActivity, true);
            Calendar lastDate = Calendar.getInstance();
            lastDate.setTime(serverDate);

            Calendar currentDate = Calendar.getInstance();
            long difference = currentDate.getTimeInMillis() - lastDate.getTimeInMillis();
            long differenceSec = difference / 1000;
            long differenceMin = differenceSec / 60;
            // Example: activity 9 minutes 59 seconds ago gives differenceMin 9, so the contact
            // counts as online; 11 minutes does not.
            if (differenceMin <= 10) {
                isUserOnline = true;
            } else {
                isUserOnline = false;
            }
        }
        return isUserOnline;
    }

    /**
     * Registered listeners are kept until removed with the same instance.
     */
    public synchronized void addSelfDestructUpdates( OnSelfDestructUpdate upd ) {
        selfDestructUpdates.add(upd);
    }

    public synchronized void removeSelfDestructUpdates( OnSelfDestructUpdate upd ) {
        selfDestructUpdates.remove(upd);
    }

    /**
     * Loads attachment data synchronously on the calling thread; only the first attachment row
     * found for the message is used.
     */
    public void loadAttachments(Message message) {
        if( message.getHasAttachment() ) {
            SQLiteDatabase database = getDatabase();
            Cursor attachCursor = database.rawQuery("SELECT content,type,attach_id FROM attachment WHERE message_id=" + Integer.toString(message.id().getRecordId()), null);
            if( attachCursor.moveToFirst() ) {
                message.setContent(attachCursor.getBlob(0));
                message.setContentType(attachCursor.getString(1));
                message.setAttachmentId( attachCursor.getLong(2) );
            }
            attachCursor.close();
        }
    }

    /**
     * Returns null when the username is null, unknown or the query fails.
     */
    public synchronized String getContactServerIdByUserName(String contact_name) {
        String contact_id = null;
        try {
            if( null != contact_name) {
                String sqlQuery = "SELECT " + CONTACT_SERVER_ID + " FROM " + CONTACT_TABLE_NAME +
                        " WHERE " + CONTACT_USERNAME +"=?";
                SQLiteDatabase database = getDatabase();
                Cursor query = database.rawQuery(sqlQuery, new String[] { contact_name });
                if (query.moveToFirst()) {
                        contact_id = query.getString(0);
                }
                query.close();
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
        return contact_id;
    }

    /**
     * If any key row already exists for this device id, every row with that device id is updated,
     * whichever contact owns it; otherwise a new row is added for the named contact, and only when
     * that contact exists.
     */
    public synchronized void updateContactPublicKey(String contactName, String deviceId, byte[] key) {
        Logger.d("updateContactPublicKey","adding key for device "+deviceId+": "+keyhash(key));

        try {
            String query = "SELECT c.id FROM "+ CONTACT_TABLE_NAME +" c " +
                    "INNER JOIN "+CONTACT_PUBLIC_KEY_NAME+" pbk ON pbk.contact_id=c.id " +
            " WHERE pbk.device_id=?";
            SQLiteDatabase database = getDatabase();
            Cursor cursor = database.rawQuery(query, new String[] { deviceId });
            ContentValues cv = new ContentValues();
            cv.put(CONTACT_PUBLIC_KEY_DATA, key);
            cv.put(CONTACT_PUBLIC_KEY_HASH,keyhash(key));
            if (cursor.moveToFirst()) {
                getDatabase().update(CONTACT_PUBLIC_KEY_NAME, cv, CONTACT_PUBLIC_KEY_DEVICE_ID+"=?", new String[] { deviceId });
            } else {
                Contact contact = getContactDataByName(contactName);
                // getContactDataByName returns an empty Contact for an unknown name, so a null
                // server id here means no such contact.
                if( contact.getContactId() != null ) {
                    long contactId = contact.getLocalId();
                    cv.put(CONTACT_PUBLIC_ID, contactId);
                    cv.put(CONTACT_PUBLIC_KEY_DEVICE_ID, deviceId);
                    dbinsert(CONTACT_PUBLIC_KEY_NAME, null, cv);
                }
            }
            cursor.close();
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Updating contact public key error");
            Logger.printException(e);
        }
    }

    /** Remove the messages from the given user (or from everyone when empty) sent at or before the given UTC time */
    public synchronized void removeAllMessagesFromUser(String username, String mysqlsentDate) {
        List<Conversation.MessageProxy> messages;
        Set<Conversation.MessageProxy> s;
        // The cut-off is parsed as UTC, and messages sent exactly at it are removed too.
        Date before = DBManager.parseDate(mysqlsentDate,true);

        // An empty username means messages from every sender are considered.
        if( username.isEmpty() ) {
            messages = Conversation.getAllMessages();
            for( Conversation.MessageProxy p : messages ) {
                if( p.getSent().compareTo(before) <= 0 ) {
                    Conversation.deleteMessage(p);
                }
            }
        } else {
            s = Conversation.getMessagesFromUser(username);
            for( Conversation.MessageProxy p : s ) {
                if( p.getSent().compareTo(before) <= 0 ) {
                    Conversation.deleteMessage(p);
                }
            }
        }
    }

    /**
     * Reports whether a contact row with this exact username exists.
     */
    public synchronized boolean existsContact( String username ) {
        String sqlQuery = "SELECT id FROM "+CONTACT_TABLE_NAME+" WHERE username=?";
        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.rawQuery(sqlQuery, new String[] { username });
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();

        return false;
    }

    /**
     * Returns false both when no row matches and when the query throws; the cursor is closed on
     * both paths.
     */
    public synchronized boolean existsContactByServerId(String userServerId) {
        Cursor cursor = null;
        try {
            String sqlQuery = "SELECT id FROM "+CONTACT_TABLE_NAME+" WHERE server_Id=?";
            SQLiteDatabase database = getDatabase();
            cursor = database.rawQuery(sqlQuery, new String[] { userServerId });
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
            cursor.close();

        } catch (Exception e) {
            if( cursor != null ) {
                cursor.close();
            }
            Logger.printException(e);
            Logger.e("DBManager", "Checking exists contact by server id error.");
            Logger.printException(e);
            return false;
        }

        return false;
    }

    /**
     * A null id or timestamp is ignored; otherwise the row matched by server id gets the new
     * timestamp.
     */
    public synchronized void updateContactLastActivity(String contactId, String last_activity) {
        if( contactId == null || last_activity == null ) {
            return;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put("last_activity", last_activity);
            getDatabase().update(CONTACT_TABLE_NAME, cv, CONTACT_SERVER_ID+"=?", new String[] { contactId });
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Updating contact last activity error");
            Logger.printException(e);
        }
    }

    /**
     * Saves the custom name locally, sends it to the server under the contact's server id, then
     * tells each listener.
     */
    public synchronized void updateContactCustomName(String username, String customName) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(CONTACT_CUSTOM_NAME, customName);
            getDatabase().update(CONTACT_TABLE_NAME, cv, CONTACT_USERNAME+"=?", new String[] { username });
            CommunicationManager.INSTANCE().updateContactInfo(getContactServerIdByUserName(username),customName);
            for( OnCustomNameChanged upd : notifyCustomNameChanged ) {
                upd.onCustomNameChanged(username,customName);
            }
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Updating contact last activity error");
            Logger.printException(e);
        }
    }

    /**
     * Listeners are told about the alternate name only when the contact has no custom name set;
     * with a custom name set, the change is saved without notification.
     */
    public synchronized void updateContactAltUserName(String username, String altUserName) {
        try {
        	Contact c = getContactDataByName(username);
        	String customName = null;
        	if( c != null ) {
        		customName = c.getCustomNameIfSet();
        	}
            ContentValues cv = new ContentValues();
            cv.put("altusername", altUserName);
            getDatabase().update(CONTACT_TABLE_NAME, cv, CONTACT_USERNAME+"=?", new String[] { username });
            if( customName == null ) {
                for( OnCustomNameChanged upd : notifyCustomNameChanged ) {
                    upd.onCustomNameChanged(username,altUserName);
                }
            }
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Updating contact last activity error");
            Logger.printException(e);
        }
    }

    public synchronized void addNotifyCustomNameChanged( OnCustomNameChanged upd ) {
        notifyCustomNameChanged.add(upd);
    }

    public synchronized void removeNotifyCustomNameChanged( OnCustomNameChanged upd ) {
        notifyCustomNameChanged.remove(upd);
    }

    /**
     * True when at least one public key row is joined to the contact with this username.
     */
    public synchronized boolean existsKeyForContactByName(String contactName) {
        boolean haveKey = false;
        try {
            String contactQuery = "SELECT "+CONTACT_PUBLIC_KEY_DATA+" FROM "+CONTACT_PUBLIC_KEY_NAME +" cpk " +
                    "INNER JOIN "+ CONTACT_TABLE_NAME + " c ON cpk."+CONTACT_PUBLIC_ID+"=c.id WHERE c."+CONTACT_USERNAME+"=?" ;
            Cursor contactCursor = getDatabase().rawQuery(contactQuery, new String[]{contactName});
            if (contactCursor.moveToFirst())
                haveKey = true;
            contactCursor.close();
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Checking if exists key for contact error:");
            Logger.printException(e);
        }
        return haveKey;
    }

    /**
     * Returns null when no contact has this local id.
     */
    public synchronized String getContactServerIdByLocalId(long localId) {
        String contactId = null;
        try {
            String sqlQuery = "SELECT " + CONTACT_SERVER_ID + " FROM " + CONTACT_TABLE_NAME +
                    " WHERE id=?";
            SQLiteDatabase database = getDatabase();
            Cursor contactCursor = database.rawQuery(sqlQuery, new String[] { String.valueOf(localId) });
            if (contactCursor.moveToFirst()) {
                contactId = contactCursor.getString(0);
            }
            contactCursor.close();
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Getting contact server id by local error");
            Logger.printException(e);
        }
        return contactId;
    }

    /**
     * Stores a received attachment and returns its row id, or -1 on failure. Image data that
     * decodes as a bitmap is stored twice: a scaled PNG in content and the original bytes in
     * full_content.
     */
    public synchronized long addAttachment(String serverId, byte[] content, String type, long message_id) {
        long attachId = -1;
        try {
            String IMAGE_TYPE = "image";
            ContentValues cv = new ContentValues();
            cv.put("server_id", serverId);
            cv.put("message_id", message_id);
            cv.put("content",content);
            cv.put("type",type);
            if( type.equals(IMAGE_TYPE) ) {

                iCryptApp.event("receive", "photo");

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                // This decode only tests whether the bytes are an image; when it fails, the
                // original bytes stay in content and full_content is left empty.
                Bitmap bmp = BitmapFactory.decodeByteArray(content, 0, content.length,opt);
                if( bmp != null ) {
                    // BitmapHelper scales toward the 320-pixel target; the result is re-encoded as
                    // lossless PNG for content.
                    Bitmap small = BitmapHelper.decodeSampledBitmapFromBytes(content, 0, content.length, SMALL_ATTACHMENT_SIZE, SMALL_ATTACHMENT_SIZE);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    small.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    cv.put("content", byteArray);
                    cv.put("full_content", content);
                }
            }
            else {
                // Every type other than "image" is recorded as a location event.
                iCryptApp.event("receive", "location");
            }

            attachId = dbinsert("attachment", null, cv);

        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Adding attachment to local DB error");
            Logger.printException(e);
        }
        return attachId;
    }

    /**
     * Stores an attachment whose content is already prepared; full_content is written only for
     * images that carry it.
     */
    public synchronized long addAttachment(String serverId, AttachmentModel attachment, long message_id) {
        long attachId = -1;
        try {
            String IMAGE_TYPE = "image";
            ContentValues cv = new ContentValues();
            cv.put("server_id", serverId);
            cv.put("message_id", message_id);
            cv.put("content",attachment.getByteContent());
            cv.put("type",attachment.getType());
            if( attachment.getType().equals(IMAGE_TYPE) && attachment.getFullContent() != null ) {
                cv.put("full_content", attachment.getFullContent());
            }
            attachId = dbinsert("attachment", null, cv);
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Adding attachment to local DB error");
            Logger.printException(e);
        }
        return attachId;
    }

    /**
     * Fills the message's content and type from the attachment row with this local id; an unknown
     * id leaves the message unchanged.
     */
    public synchronized void updateMessageContent(long Id, Message message) {
        try {
            String sqlQuery = "SELECT type,content FROM attachment WHERE attach_id=" + Long.toString(Id);
            SQLiteDatabase database = getDatabase();
            Cursor cursor = database.rawQuery(sqlQuery, null);
            if (cursor.moveToFirst()) {
                String type = cursor.getString(cursor.getColumnIndex("type"));
                byte[] data = cursor.getBlob(cursor.getColumnIndex("content"));
                message.setContent(data);
                message.setContentType(type);
            }
            cursor.close();
        } catch (Exception e) {
            Logger.e("DBManager", "Updating attachment content in message error. Message server id" + message.id().getServerId());
            Logger.printException(e);
        }
    }

    /**
     * Looks up by server id, so an attachment row with a NULL type also counts as absent.
     */
    public synchronized boolean hasAttachment(String serverId) {
        return getAttachmentType( serverId ) != null;
    }
    /**
     * Returns the type of an attachment row for the local message id, or null when none exists or
     * the query fails.
     */
    public synchronized String getAttachmentTypeByMessageId(long messageId) {
        String r = null;
        try {
            SQLiteDatabase db = getDatabase();
            String sqlQuery = "SELECT type FROM attachment WHERE message_id="+String.valueOf(messageId);
            Cursor query = db.rawQuery(sqlQuery, null);
            if (query.moveToFirst()) {
                r = query.getString(0);
            }
            query.close();
        } catch (Exception e) {
            Logger.e("DBManager","hasAttachment error, attachment message id "+String.valueOf(messageId));
            Logger.printException(e);
        }
        return r;
    }

    public synchronized String getAttachmentType( String serverId ) {
        String r = null;
        try {
            SQLiteDatabase db = getDatabase();
            String sqlQuery = "SELECT type FROM attachment WHERE server_id=?";
            Cursor query = db.rawQuery(sqlQuery, new String[] { String.valueOf(serverId) });
            if (query.moveToFirst()) {
                r = query.getString(0);
            }
            query.close();
        } catch (Exception e) {
            Logger.e("DBManager","hasAttachment error, attachment server id "+serverId);
            Logger.printException(e);
        }
        return r;
    }

    /**
     * Returns the type and stored content (the small copy for images), or null when the id is
     * unknown or the query fails.
     */
    public synchronized AttachmentModel getAttachmentByAttachmentLocalId(long attachmentLocalID) {
        try {
            String cursorQuery = "SELECT type,content FROM attachment WHERE attach_id=?";
            SQLiteDatabase database = getDatabase();
            Cursor cursor = database.rawQuery(cursorQuery, new String[] { String.valueOf(attachmentLocalID) });
            AttachmentModel attachment = null;
            if (cursor.moveToFirst()) {
                String type = cursor.getString(0);
                byte[] content = cursor.getBlob(1);
                attachment = new AttachmentModel(type, content, false);
            }
            cursor.close();
            return attachment;
        } catch (Exception e) {
            Logger.printException(e);
            Logger.printException(e);
            Logger.e("DBManager", "Loading attachment error.Attachment ID:" + attachmentLocalID);
        }
        return null;
    }

    /**
     * Returns the original full-size bytes for a message's attachment, read in 500000-byte chunks;
     * it returns null when full_content is missing or empty, which is the case for non-image
     * attachments.
     */
    public synchronized byte[] getAttachmentContentByLocalMessageId(long localMsgId) {
        byte[] content = null;
        try {
            String query1 = "SELECT LENGTH(full_content) as len FROM attachment WHERE message_id=?";
            String [] params = new String[] { String.valueOf(localMsgId) };
            Cursor cursor = getDatabase().rawQuery(query1, params);
            int size = -1;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    size = cursor.getInt(0);
                    Logger.d("getAttachment", "Attachment size is "+Integer.toString(size));
                }
                cursor.close();
            }
            // No row gives -1 and a NULL full_content gives 0, so both return null before any
            // allocation.
            if( size <= 0 ) {
                Logger.d("get Attachment", "Attachment doesn't have an avatar");
                return null;
            }
            content = new byte[size];
            // Read the blob in chunks; SUBSTR offsets are 1-based
            for(int offset=1; offset<=size; offset+=500000) {
                Cursor cursor1 = getDatabase().rawQuery(
                        "SELECT SUBSTR(full_content," + Integer.toString(offset) + "," + Integer.toString(500000) + ") AS partial FROM attachment where message_id=?",
                        params);
                cursor1.moveToFirst();
                byte[] chunk = cursor1.getBlob(0);
                cursor1.close();
                System.arraycopy(chunk, 0, content, offset - 1, chunk.length);
            }
        } catch (Exception e) {
            Logger.printException(e);

            content = null;
            // On any read failure the small stored content is returned instead, so a caller may
            // receive the scaled copy in place of the full image.
            String cursorQuery = "SELECT content FROM attachment WHERE message_id=?";
            SQLiteDatabase database = getDatabase();
            Cursor cursor = database.rawQuery(cursorQuery, new String[] { String.valueOf(localMsgId) });
            if (cursor.moveToFirst()) {
                content = cursor.getBlob(0);
            }
            cursor.close();
            int contentLen = 0;
            if( content != null ) {
                contentLen = content.length;
            }
            Logger.e("DBManager", "Loading attachment content error. Local Message ID:"+localMsgId+" Small content size:"+contentLen);
            Logger.printException(e);
        }
        return content;
    }

    /**
     * Saves a full-size contact avatar as PNG under the username found for the server id,
     * inserting or updating as getAvatarSize reports.
     */
    public synchronized void saveAvatarToContact(String contact_ch_id, Bitmap bmp) {
        try {
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, blob);
            byte[] bitmapdata = blob.toByteArray();
            ContentValues cv = new ContentValues();
            cv.put("avatar", bitmapdata);
            String username = getContactNameById(contact_ch_id);
            if (getAvatarSize(username) == null) {
                cv.put("username",username);
                dbinsert(AVATAR_TABLE_NAME, null, cv);
            } else {
                getDatabase().update(AVATAR_TABLE_NAME, cv, "username=?", new String[] { username });
            }
            // Clears the one-entry avatar cache so this username is not served the previous bytes.
            lastAvatarUsernameRequested = null;
        } catch (Exception e) {
            Logger.e("saveAvatar", "failed to save contact's avatar, exception " + e.getMessage());
            Logger.printException(e);
            Logger.e("DBManager", "Saving avatar to contact error");
            Logger.printException(e);
        }
    }

    /**
     * Writes the small avatar into the contact row matched by server id and empties the
     * small-avatar cache.
     */
    public synchronized void setSmallAvatarToContact(byte[] ch_avatar, String contact_ch_id) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("small_avatar", ch_avatar);
            getDatabase().update(CONTACT_TABLE_NAME, cv, CONTACT_SERVER_ID+"=?", new String[] { contact_ch_id });
            smallAvatarCache.clear();
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Setting small avatar to contact error. Contact Local ID:"+contact_ch_id);
            Logger.printException(e);
        }
    }

    /**
     * Returns null when no contact has this local id.
     */
    public synchronized String getUsernameByLocalId( int ch_localId ) {
        String username = null;
        try {
            String sqlQuery = "SELECT username from " + CONTACT_TABLE_NAME + " WHERE id=?";
            SQLiteDatabase database = getDatabase();
            Cursor cursor = database.rawQuery(sqlQuery, new String[] { String.valueOf(ch_localId) });
            if (cursor.moveToFirst()) {
                username = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception ex) {
            Logger.printException(ex);
            Logger.e("DBManager","getUsernameByLocalId: couldn't find local ID "+ch_localId);
        }
        return username;
    }

    /**
     * Returns the contact's small avatar as a round bitmap, or with orReplacement a rounded
     * placeholder built from the username.
     */
    public synchronized Bitmap getSmallAvatarOfContactByLocalId(int ch_localId, boolean orReplacement) {
        Bitmap smallAvatar = xGetSmallAvatarOfContactByLocalId(ch_localId);
        if( smallAvatar == null && orReplacement ) {
            byte [] bytes = getReplacementAvatarByUsername(getUsernameByLocalId(ch_localId));
            smallAvatar = BitmapHelper.convertByteArrayToRoundBitmap(bytes);
        }
        return smallAvatar;
    }

    /**
     * Returns null when the contact is unknown, has no small avatar, or the query fails.
     */
    private synchronized Bitmap xGetSmallAvatarOfContactByLocalId(int ch_localId) {
        Bitmap smallAvatar = null;
        try {
            String sqlQuery = "SELECT small_avatar from " + CONTACT_TABLE_NAME + " WHERE id=?";
            SQLiteDatabase database = getDatabase();
            Cursor avatarCursor = database.rawQuery(sqlQuery, new String[] { String.valueOf(ch_localId) });
            if (avatarCursor.moveToFirst()) {
                byte[] small_avatar_bmp = avatarCursor.getBlob(0);
                if (small_avatar_bmp != null) {
                    smallAvatar = BitmapHelper.convertByteArrayToRoundBitmap(small_avatar_bmp);
                }
            }
            avatarCursor.close();
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Loading small avatar of contact error.Contact Local DB ID:"+ch_localId);
        }
        return smallAvatar;
    }

    /**
     * Returns the stored small avatar bytes without rounding, or the placeholder PNG when none
     * exist and orReplacement is set.
     */
    public synchronized byte[] getSmallAvatarByUsername(String account_ch_name, boolean orReplacement) {
        byte [] smallAvatar = null;
    	try {
            String sqlQuery = "SELECT small_avatar from " + CONTACT_TABLE_NAME + " WHERE username=?";
            SQLiteDatabase database = getDatabase();
            Cursor avatarCursor = database.rawQuery(sqlQuery, new String[] { String.valueOf(account_ch_name) });
            if (avatarCursor.moveToFirst()) {
            	smallAvatar = avatarCursor.getBlob(0);
            }
            avatarCursor.close();
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Loading small avatar of contact error. Contact Local DB username: "+account_ch_name);
        }
        if( smallAvatar == null && orReplacement ) {
        	smallAvatar = getReplacementAvatarByUsername(account_ch_name);
        }
        return smallAvatar;
    }

    /**
     * Any nonzero value counts as blocked; an unknown contact or a failed query gives false.
     */
    public synchronized boolean isContactBlocked(String contactUserName) {
        boolean isBlocked = false;
        try {
            String sqlQuery = "SELECT blocked from " + CONTACT_TABLE_NAME + " WHERE username=?";
            SQLiteDatabase database = getDatabase();
            Cursor cursor = database.rawQuery(sqlQuery, new String[] { String.valueOf(contactUserName) });
            if (cursor.moveToFirst()) {
                int is_blocked = cursor.getInt(0);
                if (is_blocked == 0) {
                    isBlocked = false;
                } else {
                    isBlocked = true;
                }
            }
            cursor.close();
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Error in isContactBlocked. Contact username: "+contactUserName);
        }
        return isBlocked;
    }

    /**
     * Stores the flag as 1 or 0 on the row matched by username.
     */
    public synchronized void blockContact(String contactUserName, boolean is_blocked) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("blocked", (is_blocked ? 1 : 0));
            getDatabase().update(CONTACT_TABLE_NAME, cv, CONTACT_USERNAME+"=?", new String[] { contactUserName });
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("DBManager", "Error in isContactBlocked. Contact username: "+contactUserName);
        }
    }

    /**
     * One staged payload with the row id that removeStagedMessage needs to delete it.
     */
    public class StagedMessageData {
        long    recordId;
        byte [] data;
    }

    /**
     * Peeks at the oldest staged payload by ascending id without removing it, so the caller
     * removes it only after handling it; returns null when the queue is empty or no database is
     * available.
     */
    public synchronized StagedMessageData nextStagedMessage() {
        StagedMessageData data = null;
        try {
            SQLiteDatabase db = getDatabase();
            if( db == null ) {
                return null;
            }
            String query = "SELECT id, data FROM "+STAGED_MESSAGES+" ORDER BY id LIMIT 1";
            Cursor c = db.rawQuery(query,null);
            if( c.moveToFirst() ) {
                data = new StagedMessageData();
                data.recordId = c.getLong(0);
                data.data = c.getBlob(1);
            }
            c.close();
        } catch( Exception e ) {
            Logger.e("DBManager", "nextStagedMessage exception");
            Logger.printException(e);
            Logger.printException(e);
        }
        return data;
    }

    /**
     * Deletes one staged payload by its row id; callers pass the recordId from nextStagedMessage.
     */
    public synchronized void removeStagedMessage(long recordId) {
        SQLiteDatabase db = getDatabase();
        db.rawExecSQL("DELETE FROM "+STAGED_MESSAGES+" WHERE id="+String.valueOf(recordId));
    }

    /**
     * Queues a raw payload for later decryption; the insert's result is not returned to the
     * caller.
     */
    public synchronized void stageForDecryption( byte [] data ) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("data", data);
            dbinsert(STAGED_MESSAGES, null, cv);
        } catch (Exception e) {
            Logger.e("DBManager", "stageForDecryption exception");
            Logger.printException(e);
        }
    }

    public static String STAGED_REQUESTS_TABLE_NAME = "staged_requests";

    /**
     * Stores the request's type and five data fields and writes the new row id back into req.id,
     * which is -1 if the insert failed.
     */
    public synchronized void add(StagedRequest req)  {
        try {
            ContentValues cv = new ContentValues();
            cv.put("type", req.type);
            cv.put("data1", req.data1);
            cv.put("data2", req.data2);
            cv.put("data3", req.data3);
            cv.put("data4", req.data4);
            cv.put("data5", req.data5);
            req.id = dbinsert(STAGED_REQUESTS_TABLE_NAME, null, cv);
        } catch (Exception e) {
            Logger.e("DBManager", "add(StagedRequest) exception");
            Logger.printException(e);
        }
    }

    /**
     * Deletes the row whose id was set by add or allStagedRequests.
     */
    public synchronized void remove(StagedRequest req) {
        try {
            Cursor c = getDatabase().rawQuery("DELETE FROM " + STAGED_REQUESTS_TABLE_NAME + " WHERE id=" + req.id, null);
            // The DELETE is issued through rawQuery, so the cursor is stepped with moveToFirst
            // before closing to make the statement run.
            c.moveToFirst();
            c.close();
        } catch (Exception e) {
            Logger.e("DBManager", "remove(StagedRequest) exception");
            Logger.printException(e);
        }
    }

    /**
     * Loads every staged request with its id; if reading fails partway, the requests read so far
     * are still returned and the cursor is closed after the catch.
     */
    public synchronized List<StagedRequest> allStagedRequests() {
        List<StagedRequest> r = new ArrayList<>();
        Cursor c = null;
        try {
            c = getDatabase().rawQuery("SELECT id, type, data1, data2, data3, data4, data5 FROM " + STAGED_REQUESTS_TABLE_NAME, null);
            if (c.moveToFirst()) {
                do {
                    StagedRequest req = new StagedRequest();
                    req.id = c.getLong(0);
                    req.type = c.getString(1);
                    req.data1 = c.getBlob(2);
                    req.data2 = c.getBlob(3);
                    req.data3 = c.getBlob(4);
                    req.data4 = c.getBlob(5);
                    req.data5 = c.getBlob(6);
                    r.add(req);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.e("DBManager", "remove(StagedRequest) exception");
            Logger.printException(e);
        }
        if( c != null ) {
            c.close();
        }
        return r;
    }

    /**
     * Worker thread that drains the attachment queue; null when none is running.
     */
    private Thread loadAttachmentThread;

    /**
     * One queued load: the message to fill, the caller's context object, and the listener to
     * notify.
     */
    private class LoadAttachmentData {
        Message msg;
        Object data;
        OnLoadAttachment notifyWhenComplete;

        LoadAttachmentData( Message _msg, Object _data, OnLoadAttachment _notifyWhenComplete ) {
            msg = _msg;
            data = _data;
            notifyWhenComplete = _notifyWhenComplete;
        }
    }

    /**
     * Queue of pending loads, also used as the lock that guards loadAttachmentThread.
     */
    private final List<LoadAttachmentData> loadAttachmentData = new LinkedList<>();

    /**
     * beforeLoadAttachment runs on the calling thread only when a load is queued; onLoadAttachment
     * runs either on the calling thread, when data is already present, or on the worker thread.
     */
    public interface OnLoadAttachment {
        void beforeLoadAttachment(Message msg, Object data);
        void onLoadAttachment(Message msg, Object data);
    }

    /**
     * Fills a message's attachment asynchronously and notifies the listener; a message whose
     * attachment is already loaded gets onLoadAttachment at once on the calling thread.
     */
    public void loadAttachment( Message msg, Object data, OnLoadAttachment notifyWhenComplete ) {
        if( msg.attachmentNotLoaded() == false ) {
            notifyWhenComplete.onLoadAttachment(msg,data);
        }
        else {
            // Called before queuing so the caller can show a loading state before the worker runs.
            notifyWhenComplete.beforeLoadAttachment(msg,data);
            synchronized( loadAttachmentData ) {
                loadAttachmentData.add(new LoadAttachmentData(msg, data, notifyWhenComplete));
                // A single worker drains the queue; a new one starts only when none is running.
                // The worker clears loadAttachmentThread under this lock as it finds the queue
                // empty, so a queued entry is never left without a worker.
                if( loadAttachmentThread == null || loadAttachmentThread.isAlive() == false ) {
                    loadAttachmentThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Sets the process-wide default handler for uncaught exceptions, not
                            // one limited to this thread.
                            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            try {
                                // The one-second pause lets requests that arrive close together
                                // pile up and be drained by the same worker.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                            while (true) {
                                LoadAttachmentData d;
                                synchronized (loadAttachmentData) {
                                    if (loadAttachmentData.isEmpty()) {
                                        loadAttachmentThread = null;
                                        break;
                                    }
                                    d = loadAttachmentData.remove(0);
                                }
                                String query = "SELECT content,type FROM attachment WHERE message_id=" + String.valueOf(d.msg.id().getRecordId());
                                Cursor attachCursor = getDatabase().rawQuery(query,null);
                                // Only a message with an attachment row gets onLoadAttachment;
                                // otherwise the listener is never called for that entry.
                                if( attachCursor.moveToFirst() ) {
                                    d.msg.setContent(attachCursor.getBlob(0));
                                    d.msg.setContentType(attachCursor.getString(1));
                                    d.notifyWhenComplete.onLoadAttachment(d.msg,d.data);
                                }
                                attachCursor.close();
                            }
                        }
                    });
                    loadAttachmentThread.start();
                }
            }
        }
    }

    /**
     * Callback carrying a message id and the date it is set to self-destruct.
     */
    public static interface OnSelfDestructUpdate {
        void onSelfDestructUpdate(MessageID recordId, Date selfDestructDate );
    }

    /**
     * Callback carrying the canonical username and the name now to be shown for that contact.
     */
    public static interface OnCustomNameChanged {
        void onCustomNameChanged(String canonicalUsername, String newCustomName);
    }
}
