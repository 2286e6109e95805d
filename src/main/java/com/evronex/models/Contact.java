/*
 * Holds a contact's identity, names, phone, last-activity text, local ID and blocked flag, and
 * picks one name to show: the custom name when it differs from the username, else the alternate
 * username, else the username. Contacts sort by that display name, and the avatar is read from
 * DBManager by username and decoded once per object.
 */
package com.evronex.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evronex.common.DBManager;

public class Contact implements Comparable<Contact> {
	public Contact() {

	}

	/**
	 * Copies ID, custom name, last activity, phone number and username from the other Contact
	 * type; altUserName, localId and blocked keep their defaults.
	 */
	public Contact(com.evronex.client.Contact contact) {
		this.contactId = contact.getContactId();
		this.customName = contact.getCustomName();
		this.lastActivity = contact.getLastActivity();
		this.phoneNumber = contact.getPhoneNumber();
		this.userName = contact.getUserName();

	}

	private String contactId;
	private String customName;
	private String lastActivity;
	private String userName;
	private String altUserName;
	private String phoneNumber;
	private long localId;

	private boolean blocked = false;

	public String getContactId() {
		return this.contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getCustomName() {
		return this.customName;
	}
	
	//returns custom name only if it's non-null and different from username
	//should be used whenever it's critical that only friendly names appear
	public String getCustomNameIfSet() {
		String name = getCustomName();
		// Only the custom name is lowercased, so username alice with custom name Alice yields
		// null, while username Alice with custom name Alice yields Alice.
		if(name != null && getUserName().contentEquals(name.toLowerCase()))
			name = null;
		
		return name;
		
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	public String getLastActivity() {
		return this.lastActivity;
	}

	public void setLastActivity(String lastActivity) {
		this.lastActivity = lastActivity;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getAltUserName() {
		return this.altUserName;
	}

	public void setAltUserName(String userName) {
		this.altUserName = userName;
	}

	public String getPhoneNumber() {
		return this.phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public long getLocalId() {
		return localId;
	}
	
	public void setLocalId(long id) {
		localId = id;
	}
	
	public boolean getBlocked() {
		return this.blocked;
	}
	
	public void setBlocked(boolean set) {
		this.blocked = set;
	}
	
	public String getDisplayName() {
		String name = getCustomNameIfSet();
		
		if(name == null || name.isEmpty()) {
			name = getAltUserName();
			name = name != null && !name.isEmpty() ? name : getUserName();
		}
		
		return name;
	}
	
	@Override
	public int compareTo(Contact another) {
		// Uses case-sensitive String ordering of display names, so Zed sorts before adam.
		return getDisplayName().compareTo(another.getDisplayName());
	}
	
	//cache the avatar because we will ask for it many times
	private Bitmap cachedAvatar = null;
	
	public Bitmap getAvatar() {
		// Decodes only while the cache is empty; a failed decode leaves null, so the next call
		// reads and decodes again.
		if(cachedAvatar == null) {
			byte[] byteArrContact = DBManager.INSTANCE().getAvatarByUsername(getUserName(), true);
			BitmapFactory.Options options = new BitmapFactory.Options();
			cachedAvatar = BitmapFactory.decodeByteArray(byteArrContact, 0, byteArrContact.length, options);
		}
		
		return cachedAvatar;
	}
}
