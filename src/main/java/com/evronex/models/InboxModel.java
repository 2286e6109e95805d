/*
 * Holds one inbox row: avatar bitmap, counter and status strings, last message text, conversation
 * ID, last activity date and blocked and private flags. Its natural order puts the most recent
 * activity first and rows with no date last, and breaks ties by shown name, so sorting a list with
 * it puts the newest conversations at the top.
 */
package com.evronex.models;

import android.graphics.Bitmap;

import java.util.Date;

public class InboxModel implements Comparable<InboxModel> {
	/**
	 * Model class for messages in inbox.
	 * 
	 */

	
	
	private Bitmap img;
	private String txt_msg_counter;
	private String user_name;
	private String customName;
	private String txt_user_status;
	private String txt_seen_time;
	private String txt_last_message;
	private int conversation_id;	
	private Date lastActivityDate;
	private boolean blocked = false;
	private boolean isPrivate = false;
	
	public Bitmap getImg() {
		return img;
	}

	public void setImg(Bitmap img) {
		this.img = img;
	}

	public String getTxt_msg_counter() {
		return txt_msg_counter;
	}

	public void setTxt_msg_counter(String txt_msg_counter) {
		this.txt_msg_counter = txt_msg_counter;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public boolean getUserBlocked() {
		return this.blocked;
	}
	
	public void setUserBlocked(boolean set) {
		this.blocked = set;
	}
	
	public String getCustomName() {
		return customName;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	public String getTxt_user_status() {
		return txt_user_status;
	}

	public void setTxt_user_status(String txt_user_status) {
		this.txt_user_status = txt_user_status;
	}

	public String getTxt_seen_time() {
		return txt_seen_time;
	}

	public void setTxt_seen_time(String txt_seen_time) {
		this.txt_seen_time = txt_seen_time;
	}

	public String getTextMessage() {
		return txt_last_message;
	}

	public void setTextMessage(String txt_last_message) {
		this.txt_last_message = txt_last_message;
	}

	public int getId() {
		return this.conversation_id;
	}

	public void setId(int id) {
		this.conversation_id = id;
	}

	public Date getLastActivityDate() {
		return this.lastActivityDate;
	}

	public void setActivityDate(Date activityDate) {
		this.lastActivityDate = activityDate;
	}
	
	public boolean getIsPrivate() {
		return isPrivate;
	}
	
	public void setIsPrivate(boolean set) {
		isPrivate = set;
	}

	@Override
	public int compareTo(InboxModel c) {
		// Two rows without dates fall through to the name comparison; a row with no date sorts
		// after any dated row.
		if(lastActivityDate == null && c.getLastActivityDate() == null) {
			return compareBySecondaryCriteria(c);
		} else if(lastActivityDate == null) {
			return 1;
		} else if(c.getLastActivityDate() == null) {
			return -1;
		} else if(c.getLastActivityDate().equals(lastActivityDate)) {
			return compareBySecondaryCriteria(c);
		} else {
			// Negating the date comparison gives newest first: if this row's date is later,
			// Date.compareTo returns a positive value and the result is negative, so this row
			// comes first.
			return -lastActivityDate.compareTo(c.getLastActivityDate());
		}
	}

	/**
	 * Compares the custom name, or the username when the custom name is null or empty, using
	 * case-sensitive String ordering; rows whose name resolves to null sort last, and two such
	 * rows are equal.
	 */
	private int compareBySecondaryCriteria(InboxModel c) {
		String selfName = getCustomName();
		if(selfName == null || selfName.length() == 0) {
			selfName = getUser_name();
		}
		String otherName = c.getCustomName();
		if(otherName == null || otherName.length() == 0) {
			otherName = c.getUser_name();
		}
		
		if(selfName == null && otherName == null) {
			return 0;
		} else if(selfName == null) {
			return 1;
		} else if(otherName == null) {
			return -1;
		} else {
			return selfName.compareTo(otherName);
		}
	}
	
	
}
