package com.evronex.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.evronex.client.Logger;
import com.evronex.icrypt.SubscriptionType;
import com.evronex.icrypt.iCryptApp;

import java.text.DateFormat;
import java.util.Date;

/**
 *  This class helps to operate SharedPreferences objects in to login or other unauthenticated screens. 
 *
 */
public class CryptPreference
{
	public static String LOGIN_INFO_PREFERENCE_NAME = "prefrence_crypt";
	public static String PREF_VIBRATE  = "vibrate";
	public static String PREF_LOGINERRORCOUNT  = "login_error_count";
	public static String PREF_ORIGINALDEVICEID  = "original_device_id";
	public static String PREF_REREGISTERWITHGCM = "reregister_with_gcm";
	public static String PREF_ENCRYPTED_DATABASE = "encrypted_database";
	public static String PREF_POLLING_TOKEN = "polling_token";
	public static String PREF_LATEST_DISSIMILATOR = "latest_dissimilator";
	public static String PREF_ALLOW_PUSH_NOTIFICATIONS = "allow_push_notifications";
	
	private static Context cachedContext;
	
	/**
	 * Caches a context used for the shared preferences when the application context is unavailable.
	 * @param ctx - application context.
	 */
	public static void init(Context ctx)
	{
		cachedContext = ctx;
	}
	
	private static String SETTING_RELOADED_MESSAGES = "reloaded_messages";
	private static String SETTING_PUSH_DEVICE_TOKEN = "push_device_token";
	private static String SETTING_REGISTRATION_TICKET = "registration_ticket";
	private static String SETTING_AUTH_TOKEN = "auth_token";
	private static String SETTING_USER_ID = "user_id";
	private static String SETTING_CANONICAL_USER_NAME = "user_name";
	private static String SETTING_DISPLAY_USER_NAME = "display_user_name";
	private static String SETTING_DEVICE_ID = "device_id";
	private static String SETTING_AVATAR = "avatar";
	private static String SETTING_PUSH_TOKEN_REGISTERED = "token_registered";
	private static String SETTING_SHARE_ONLINE_STATUS = "share_online_status";
	private static String SETTING_SEND_READ_STATUS = "send_read_status";
	private static String SETTING_SEND_DELIVERED_STATUS = "send_delivered_status";
	private static String SETTING_DISPLAY_PHOTO_PREVIEW = "display_photo_preview";
	private static String SETTING_USER_RSA_PRIVATE_KEY = "rsa_private_key";
	private static String SETTING_USER_RSA_PUBLIC_KEY = "rsa_public_key";
	private static String SETTING_USER_RSA_GENERATED = "rsa_generated";
	private static String SETTING_USER_RSA_SIZE = "rsa_size";
	/**
	 * 86400 seconds is 24 hours. Free subscriptions are always held to this value.
	 */
	private static final int cDefaultSelfDestructSeconds = 86400; // 24 hours
	private static String SETTING_SELF_DESTRUCT_SECONDS = "self_destruct_seconds";
	private static String SETTING_LASTCONVERSATION = "last_displayed_conversation";
	private static String SETTING_GCM_UNREGISTERED = "gcm_unregistered";
	private static String SETTING_ALLOW_STATISTICS = "allow_statistics";
	
	private static SharedPreferences cachedPrefs;
	
	/*
	 * @return an instance of the applications preferences.
	 */
	private static SharedPreferences prefs()
	{
		if (cachedPrefs == null)
		{
			Context ctx = iCryptApp.getAppContext();
			if (ctx == null)
			{
				ctx = cachedContext;
			}
			cachedPrefs = ctx.getSharedPreferences(LOGIN_INFO_PREFERENCE_NAME,Context.MODE_PRIVATE);
		}
		
		return cachedPrefs;
	}
	
	/**
	 * This method return whether the device vibration enabled or not.
	 * @return true or false.
	 */
	public static boolean getVibrateStatus()
	{
		return prefs().getBoolean(PREF_VIBRATE, true);
	}
	
	/**
	 * This method used to change the status of the vibrate settings.
	 * @param vibrateValue - boolean value.
	 */
	public static void setVibrateStatus(boolean vibrateValue)
	{
		// commit() writes synchronously on the calling thread.
		prefs().edit().putBoolean(PREF_VIBRATE, vibrateValue).commit();
	}
	
	
	/**
	 * This method use for set login error count
	 * @param errCount
	 */
	public static void setLoginErrorCount(int errCount)
	{
		prefs().edit().putInt(PREF_LOGINERRORCOUNT, errCount).commit();
	}
	 
	 /**
	  * This method use for return login error count
	  */
	 public static int getLoginErrorCount()
	 {
		 return prefs().getInt(PREF_LOGINERRORCOUNT, 0);
	 }
	 
	 /**
	  * This method use for set old device id
	  * @param oldDeviceId
	  */
	 public static void setOriginalDeviceId(String oldDeviceId)
	 {
		prefs().edit().putString(PREF_ORIGINALDEVICEID, oldDeviceId).commit();
	 }
	 
	 /**
	  * This method use for get old device id
	  */
	 public static String getOriginalDeviceId()
	 {
		 return prefs().getString(PREF_ORIGINALDEVICEID, "");
		 
	 }
	 
	 /**
	  * This method use to set resubscription flag
	  * @param reregister set boolean.
	  */
	 public static void setReregisterWithGCM(boolean reregister)
	 {
		prefs().edit().putBoolean(PREF_REREGISTERWITHGCM, reregister).commit();
	 }
	 
	 /**
	  * This method use for get resubscription flag
	  */
	 public static boolean getReregisterWithGCM()
	 {
		 return prefs().getBoolean(PREF_REREGISTERWITHGCM, false);
	 }
	 
	 /**
	  * This method used for setting whether database encrypted or not.
	  * @param isEncrypted - boolean value.
	  */
	 public static void setIsEncryptedDatabase(boolean isEncrypted)
	 {
		 // Stored as an int so that a third state, -1, can mean the flag has never been written.
		 setIsEncryptedDatabase(isEncrypted?1:0);
	 }
	 
	 /**
	  * This method used for setting 0 or 1 to indicate whether database encrypted or not.
	  * @param isEncrypted - 1 for encrypted.
	  */
	 public static void setIsEncryptedDatabase(int isEncrypted)
	 {
		prefs().edit().putInt(PREF_ENCRYPTED_DATABASE, isEncrypted).commit();
	 }
	 
	 /**
	  * This method used for getting whether database encrypted or not.
	  * @return 1 for encrypted, 0 for not encrypted, -1 if never set.
	  */
	 public static int getIsEncryptedDatabase()
	 {
		 return prefs().getInt(PREF_ENCRYPTED_DATABASE,-1);
	 }
	 
	 /**
	  * This method used for setting the polling token in preferences
	  * @param polling_token
	  */
	 public static void setPollingToken(String polling_token)
	 {
		 prefs().edit().putString(PREF_POLLING_TOKEN, polling_token).commit();
	 }
	 
	 /**
	  * This method used for getting the polling token from preferences
	  */
	 public static String getPollingToken()
	 {
		 return prefs().getString(PREF_POLLING_TOKEN, "");
	 }
	 
	 /**
	  * This method used for setting the dissimilator in preferences
	  * @param dissimilator
	  */
	 public static void setLatestDissimilator(String dissimilator)
	 {
		 prefs().edit().putString(PREF_LATEST_DISSIMILATOR, dissimilator).commit();
	 }
	 
	 /**
	  * This method used for getting the dissimilator from preferences
	  */
	 public static String getLatestDissimilator()
	 {
		 return prefs().getString(PREF_LATEST_DISSIMILATOR, "");
	 }
	 
	 
	 
	 public static void setAllowPushNotifications(boolean allowPushNotifications)
	 {
		 prefs().edit().putBoolean(PREF_ALLOW_PUSH_NOTIFICATIONS, allowPushNotifications).commit();
	 }
	 
	 public static boolean getAllowPushNotifications()
	 {
		 return prefs().getBoolean(PREF_ALLOW_PUSH_NOTIFICATIONS, true);
	 }
	
	 /**
	  * Returns false rather than the default of true while the database is closed, so no
	  * statistics are gathered before unlock.
	  */
	 public static boolean getAllowStatistics()
	 {
		 if(!DBManager.INSTANCE().isOpen())
		 {
			 return false;
		 }
		 
		 return DBManager.INSTANCE().getSetting(SETTING_ALLOW_STATISTICS, true);
	 }
	
	 /**
	  * Set whether or not to allow application statistics to be gathered
	  * @param set - true to allow the application analytics, false otherwise
	  */
	 public static void setAllowStatistics(boolean set)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_ALLOW_STATISTICS, set);
		 
		 // Re-initialises analytics right away so that the new choice takes effect without a
		 // restart.
		 iCryptApp.initializeAnalytics();
	 }
	 
	 /**
	  * This method returns last displayed chat
	  * @return - the last displayed conversation, or null
	  */
	 public static String getDisplayedConversation()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_LASTCONVERSATION,(String)null);
	 }
	 
	 /**
	  * This method set last displayed chat
	  * @param c - contact
	  */
	 public static void setDisplayedConversation(String c)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_LASTCONVERSATION,c);
	 }
	 
	 /**
	  * Set the user's public RSA key
	  * @param key - the public RSA key
	  */
	 public static void setRsaPublicKey(byte[] key)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_USER_RSA_PUBLIC_KEY, key);
		 Date date = new Date();  
		 DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);	  		
		 // The generation date is stored as a locale-formatted long date string, not a timestamp,
		 // so it cannot be parsed reliably later. Only setting the public key records it.
		 DBManager.INSTANCE().setSetting(SETTING_USER_RSA_GENERATED, df.format(date.getTime()));
	 }
	 
	 /**
	  * Get the user's public RSA key
	  * @return - the public RSA key
	  */
	 public static byte[] getRsaPublicKey()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_USER_RSA_PUBLIC_KEY);
	 }
	 
	 /**
	  * Set the user's private RSA key
	  * @param key - the private RSA key
	  */
	 public static void setRsaPrivateKey(byte[] key)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_USER_RSA_PRIVATE_KEY, key);
	 }
	 
	 /**
	  * Get the user's private RSA key
	  * @return - the private RSA key
	  */
	 public static byte[] getRsaPrivateKey()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_USER_RSA_PRIVATE_KEY);
	 }
	 
	 /**
	  * Get the size of the user's generated RSA keys
	  * @return - the size of the generated keys
	  */
	 public static int getRsaKeySize()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_USER_RSA_SIZE, 0);
	 }
	 
	 /**
	  * Set the size of the user's generated RSA keys
	  * @param bits - the size of the generated keys
	  */
	 public static void setRsaKeySize(int bits)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_USER_RSA_SIZE, bits);
	 }
	 
	 /**
	  * Get the date the RSA keys were generated
	  * @return - the date the RSA keys were generated
	  */
	 public static String getKeyGeneratedDate()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_USER_RSA_GENERATED, "Unknown");
	 }
	 
	 /**
	  * Set the device id
	  * @param device_id - the device id
	  */
	 public static void setDeviceId(String device_id)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_DEVICE_ID, device_id);
	 }
	/**
	  * Get the device id
	  * @return - the device id
	  */
	 public static String getDeviceId()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_DEVICE_ID, (String)null);
	 }
	 
	 /**
	  * Set the push notification token registration status
	  * @param status
	  */
	 public static void setPushTokenStatus(String status)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_PUSH_TOKEN_REGISTERED,status);
	 }
	 
	 /**
	  * Get the push notification token registration status
	  * @return status
	  */
	 public static String getPushTokenStatus()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_PUSH_TOKEN_REGISTERED, (String)null);
	 }
	 
	 /**
	  * This method set the user id
	  * @param user_id
	  */
	 public static void setUserId(String user_id)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_USER_ID, user_id);
	 }
	 
	 /**
	  * This method get user id
	  * @return user id
	  */
	 public static String getUserId()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_USER_ID, (String)null);
	 }
	 
	
	 /**
	  * This method set auth token
	  * @param oath_token
	  */
	 public static void setAuthToken(String oath_token)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_AUTH_TOKEN, oath_token);
	 }
	 
	 /**
	  * This method get the auth_token
	  * @return auth_token
	  */
	 public static String getAuthToken()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_AUTH_TOKEN, (String)null);
	 }
	 
	 /**
	  * This method set registration ticket
	  * @param reg_ticket
	  */
	 public static void setRegistrationTicket(String reg_ticket)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_REGISTRATION_TICKET, reg_ticket);
	 }
	 
	 /**
	  * This method get registration ticket
	  * @return registration ticket
	  */
	 public static String getRegistrationTicket()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_REGISTRATION_TICKET, (String)null);
	 }
	 
	 /**
	  * This method set the device push notification token
	  * @param id
	  */
	 public static void setPushDeviceToken(String id)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_PUSH_DEVICE_TOKEN, id);
	 }
	 
	 /**
	  * This method get the device push notification token
	  * @return device push notification
	  */
	 public static String getPushDeviceToken()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_PUSH_DEVICE_TOKEN, (String)null);
	 }
	 
	 /**
	  * This method get the avatar bytes
	  * @return avatars bytes
	  */
	 public static byte[] getAvatar()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_AVATAR);
	 }
	 
	 /**
	  * This method set avatar bytes
	  * @param avatar
	  */
	 public static void setAvatar(byte[] avatar)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_AVATAR,avatar);
	 }
	 
	 /**
	  * This method get reload messages status
	  * @return status
	  */
	 public static boolean getReloadMessagesStatus()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_RELOADED_MESSAGES,false);
	 }
	 
	 /**
	  * This method set reload message status
	  * @param reloaded
	  */
	 public static void setReloadMessagesStatus(boolean reloaded)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_RELOADED_MESSAGES,reloaded);
	 }
	 
	 /**
	  * Get the username in canonical format
	  * @return - the username in canonical format
	  */
	 public static String getCanonicalUsername()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_CANONICAL_USER_NAME, (String)null);
	 }
	 
	 /**
	  * Get the display name, if set, the canonical username, otherwise. 
	  * @return - the display name or the canonical username
	  */
	 public static String getDisplayUsername()
	 {
		 // The canonical name is read eagerly as the default, even when a display name exists.
		 return DBManager.INSTANCE().getSetting(SETTING_DISPLAY_USER_NAME, getCanonicalUsername());
	 }
	 
	 /**
	  * Set the username in both canonical and display formats
	  * @param canonicalUsername - the username in canonical format
	  * @param displayUsername - the username in display format
	  */
	 public static void setUsername(String canonicalUsername,String displayUsername)
	 {
		DBManager.INSTANCE().setSetting(SETTING_CANONICAL_USER_NAME,canonicalUsername);
		DBManager.INSTANCE().setSetting(SETTING_DISPLAY_USER_NAME,displayUsername);
	 }
	 
	 /**
	  * Gets the global number of seconds after which a message should self-destruct
	  * @return - the global number of seconds after which a message should self-destruct
	  */
	 public static int getSelfDestructSeconds()
	 {
		 // Free subscriptions ignore any stored value; the setter still stores it, so it applies
		 // once the subscription changes.
		 if (iCryptApp.getSubscriptionType() != SubscriptionType.Free)
		 {
			 return DBManager.INSTANCE().getSetting(SETTING_SELF_DESTRUCT_SECONDS,cDefaultSelfDestructSeconds);
		 }
		 else
		 {
			 return cDefaultSelfDestructSeconds;
		 }
	 }
	 
	 /**
	  * Sets the global number of seconds after which a message should self-destruct
	  * @param seconds - the global number of seconds after which a message should self-destruct. 
	  */
	 public static void setSelfDestructSeconds(int seconds)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_SELF_DESTRUCT_SECONDS, seconds);
	 }
	 
	 /**
	  * Gets whether or not to share online status
	  * @return - whether or not to share online status
	  */
	 public static boolean getShareOnlineStatus()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_SHARE_ONLINE_STATUS,true);
	 }
	 
	 /**
	  * Sets whether or not to share online status
	  * @param set - whether or not to share online status
	  */
	 public static void setShareOnlineStatus(boolean set)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_SHARE_ONLINE_STATUS,set);
	 }
	 
	 /**
	  * Gets whether or not to send read status to remote partners
	  * @return - whether or not to send read status
	  */
	 public static boolean getSendReadStatus()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_SEND_READ_STATUS,true);
	 }
	 
	 /**
	  * Sets whether or not to send read status to remote partners
	  * @param set - whether or not to send read status
	  */
	 public static void setSendReadStatus(boolean set)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_SEND_READ_STATUS,set);
	 }
	 
	 /**
	  * Gets whether or not to send delivered status
	  * @return - whether or not to send delivered status
	  */
	 public static boolean getSendDeliveredStatus()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_SEND_DELIVERED_STATUS,true);
	 }
	 
	 /**
	  * Sets whether or not to send delivered status
	  * @param set - whether or not to send delivered status
	  */
	 public static void setSendDeliveredStatus(boolean set)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_SEND_DELIVERED_STATUS,set);
	 }
	 
	 /**
	  * Gets whether or not to display photo preview in chat screen
	  * @return - whether or not to display photo preview in chat screen
	  */
	 public static boolean getDisplayPhotoPreview()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_DISPLAY_PHOTO_PREVIEW,true);
	 }
	 
	 /**
	  * Sets whether or not to display photo preview in chat screen
	  * @param set - whether or not to display photo preview in chat screen 
	  */
	 public static void setDisplayPhotoPreview(boolean set)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_DISPLAY_PHOTO_PREVIEW,set);
	 }
	 
	 /**
	  * Gets whether or not we need to unregister with GCM
	  * @return - whether or not we need to unregister with GCM
	  */
	 public static boolean getGcmUnregistered()
	 {
		 return DBManager.INSTANCE().getSetting(SETTING_GCM_UNREGISTERED,true);
	 }
	 
	 /**
	  * Sets whether or not we need to unregister with GCM
	  * @param set - whether or not we need to unregister with GCM
	  */
	 public static void setGcmUnregistered(boolean set)
	 {
		 DBManager.INSTANCE().setSetting(SETTING_GCM_UNREGISTERED,set);
	 }
	 
	 /**
	  * This method delete all the info from the preferences
	  */
	 public static void deleteAllInfo()
	 {
		 // Clears only the SharedPreferences keys; settings held in DBManager are untouched.
		 try
		 {
			// Clear the preferences
			prefs().edit().clear().commit();
		 }
		 catch(Exception e)
		 {
			 Logger.e("CryptPreference", "Deleting all info from preferences error");
			 Logger.printException(e);
		 }
	 }
}
