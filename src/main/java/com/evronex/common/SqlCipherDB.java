/*
 * Keeps an encrypted SQLCipher database with two tables: one holds an auth token, a pin and key
 * blobs, and the other holds contacts with a unique username and server id. The open-helper base
 * calls onCreate to build both tables on first open. On a version change it calls onUpgrade, which
 * drops both tables and rebuilds them, so all stored rows are lost. InsertUser opens a writable
 * handle with a passphrase, updates the row whose token matches or inserts when the table is
 * empty, and then closes the handle.
 */
package com.evronex.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class SqlCipherDB extends SQLiteOpenHelper {
	SQLiteDatabase db;
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "crypt.db";

	private static final String TABLE_CONTACT = "contact";
	

	public static final String CONTACT_COLUMN_ID = "_id";
	public static final String SERVER_ID = "server_id";
	public static final String USER_NAME = "username";
	public static final String CUSTOM_NAME = "custom_name";

	/**
	 * Username is NOT NULL UNIQUE, so a repeated username makes the insert fail. server_id is
	 * UNIQUE but nullable, so several contacts may lack a server id.
	 */
	private static final String CREATE_CONTACT_TABLE = "CREATE TABLE  " + TABLE_CONTACT + "("
			+ CONTACT_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ SERVER_ID + " VARCHAR(255) UNIQUE, "
			+ CUSTOM_NAME + " VARCHAR(255) , "
			+ USER_NAME + " VARCHAR(255) NOT NULL UNIQUE);";

	
	private static final String TABLE_USER = "user";
	

	public static final String USER_COLUMN_ID = "_id";
	public static final String USER_AUTH_TOKEN = "auth_token";
	public static final String USER_pIN = "pin";
	public static final String PUBLIC_KEY = "public_key";
	public static final String PRIVATE_KEY = "private_key";

	private static final String CREATE_USER_TABLE = "CREATE TABLE  " + TABLE_USER + "("
			+ USER_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ USER_AUTH_TOKEN + " VARCHAR(255) NOT NULL, "
			+ USER_pIN + " VARCHAR(255) NOT NULL, "
			+ PUBLIC_KEY + " BLOB, "
			+ PRIVATE_KEY + " BLOB);";
	
	public SqlCipherDB(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	public SqlCipherDB(Context context){	  
		 // Raising DATABASE_VERSION above 1 makes the helper run onUpgrade on the next open.
		 super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_USER_TABLE);  
		database.execSQL(CREATE_CONTACT_TABLE);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);	
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT);	
		onCreate(db);
	}
	
	public void openDataBase() {
	}

	@Override
	public void close() {
		super.close();
	}
	public void InsertUser(String user_token, String pin) {
		SQLiteDatabase db = this.getWritableDatabase("DATABASE_PASSPHRASE");
		ContentValues values = new ContentValues();
		values.put(USER_AUTH_TOKEN, user_token);
		values.put(USER_pIN, pin);
		Cursor cursor = db.rawQuery("SELECT "+USER_AUTH_TOKEN+ " from "+TABLE_USER, null);
		int columnIndex = 0;
        // An insert happens only when the table has no rows. When rows exist, only a row whose
        // token equals user_token gets its pin rewritten, and with no match nothing is written.
        if (cursor.moveToFirst()) {
            do {
            	try{
            	 if(cursor.getString(columnIndex).equals(user_token)){
    					db.update(TABLE_USER, values, USER_AUTH_TOKEN+"=?", new String[] { cursor.getString(columnIndex) });	
            	 }
            	}catch(Exception e){
            		
            	}
				
            } while (cursor.moveToNext());
        }else{
        	db.insert(TABLE_USER, null, values);
        }
		cursor.close();
		db.close();			
		}
}
