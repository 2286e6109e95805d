/*
 * Holds one chat message: ID, styled text, sender, sent time, self-destruct deadline, status and
 * attachment bytes or image paths. A null sender marks the message as the user's own, which also
 * starts it decrypted. When a Conversation.MessageProxy is set, status and decryption reads come
 * from the proxy, and writes go to both the proxy and this object. The self-destruct deadline is
 * an absolute Date, separate from the lifespan in seconds used to compute one, and update merges
 * state from another copy with the same local ID.
 */
package com.evronex.models;

import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;

import com.evronex.common.DBManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Data model class for a chat message.
 * 
 */

public class Message implements Comparable<Message> {

	public static enum MessageStatus {
		Sending,
		Sent,
		Delivered,
		Undecryptable,
		Read,
		NotSent,
		NotYetShown;
		
		@Override
		public String toString(){
			if(this == NotSent)
				return "Not Sent";
			else
				return name();
		}
	}

	private Spanned messageText;
	private Date sent_time;
	private Date selfDestruct;
	private boolean isDecryptedOnThisDevice;
	private String sender; // sender can be null if it's myOwnUserName
	private int error;
	private int state;
	private MessageStatus messageStatus;
	private MessageID id;
	private Conversation.MessageProxy proxy = null;
	private boolean isFromSameContactAsPrevious = false;
	/**
	 * Lifespan is in seconds: 1 * 60 * 60 * 24 = 86400.
	 */
	private int selfDestructLifespan = 1 * 60 * 60 * 24; // 24 hours by default;

	private byte[] content = null;
	private String contentType = null;
	private String[] images = null;
	
	private long attachmentId = 0;
	
	private boolean hasAttachment = false;
	
	public Message(MessageID id, Spanned message, String sender, Date senttime, Date selfdestruct) {

		this.id = id;
		this.messageText = message;
		this.sender = sender;
		sent_time = senttime;
		this.selfDestruct = selfdestruct;
		// A null sender means an own message, which starts out decrypted; received messages start
		// out not decrypted.
		this.isDecryptedOnThisDevice = sender == null;
		this.messageStatus = MessageStatus.Sending;
	}
	
	@Override
	public int compareTo(Message another) {
		return sent_time.compareTo(another.sent_time);
	}
	
	public Message(MessageID id, Spanned message, Date senttime, Date selfdestruct) {
		this(id, message, null, senttime, selfdestruct);
	}

	public Message(MessageID id, Spanned message, String sender, Date senttime, Date selfdestruct, int state,
			int error, MessageStatus messageStatus) {
		this(id, message, sender, senttime, selfdestruct);
		this.error = error;
		this.state = state;
		this.messageStatus = messageStatus;
	}

	public Message(String serverId) {
		// Builds an ID with a new random local ID under the fixed conversation ID shown, with null
		// text, sent time and self-destruct, then attaches the server ID; the null sender makes
		// this an own message.
		this(MessageID.create("?noConversation?"), null, null, null);
		this.id.setServerId(serverId);
	}
	
	public void setProxy(Conversation.MessageProxy p) {
		this.proxy = p;
	}
	
	public MessageID id() {
		return this.id;
	}
	
	public void setSelfDestruct(Date d, boolean ifNotAlreadySet) {
		// With ifNotAlreadySet false the deadline is always replaced; with true it is only filled
		// when no deadline exists.
		if(!ifNotAlreadySet || this.selfDestruct == null) {
			this.selfDestruct = d;
		}
	}
	
	//returns null if no self-destruct set
	public Integer secondsToSelfDestruct() {
		if(selfDestruct == null) {
			return null;
		} else {
			long now = new Date().getTime(); //ms
			long endTime = selfDestruct.getTime(); //ms

			if(now >= endTime) {
				return 0;
			} else {
				// Remaining milliseconds are truncated to whole seconds, so 2500 ms left gives 2;
				// a passed deadline gives 0.
				return (int)((endTime - now) / 1000);
			}
		}
	}
	
	public void setSelfDestructLifespan(int seconds) {
		selfDestructLifespan = seconds;
	}
	
	public int getSelfDestructLifespan() {
		return selfDestructLifespan;
	}
	
	public Date getSelfDestruct() {
		return selfDestruct;
	}
	
	public Date getSelfDestructTimeIfStartedNow() {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		// With the default lifespan of 86400 seconds, the deadline is exactly 24 hours from now.
		c.add(Calendar.SECOND, getSelfDestructLifespan());
		return c.getTime();
	}
	
	public void startSelfDestructCountdown(boolean canonical) { 	
		// Hands the deadline and the canonical flag to Conversation, keyed by this message's ID;
		// this method does not change the local selfDestruct field.
		Conversation.setSelfDestruct(id, getSelfDestructTimeIfStartedNow(), canonical);
	}

	public Spanned getMessageText() {
		return messageText;
	}

	public void setMessageText(Spanned message) {
		this.messageText = message;
	}

	public boolean isMine() {
		return sender == null;
	}
	
	public boolean isDecrypted() {
		// The proxy's answer takes precedence over the local flag whenever a proxy is set.
		if (proxy != null) {
			return proxy.isDecrypted();
		}
		else {
			return isDecryptedOnThisDevice;
		}
	}
	
	public void setDecrypted() {
		isDecryptedOnThisDevice = true;
		if (proxy != null) {
			proxy.setDecrypted();
		}
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public Spanned getSpannedTime() {
		// Formats the sent time with the hour pattern in US locale; a new formatter is built on
		// each call.
		DateFormat df = new SimpleDateFormat(DBManager.HOUR_FORMAT, Locale.US);
		return new SpannableString(df.format(sent_time));
	}

	public Date getTime() {
		return sent_time;
	}

	public int getError() {
		return error;
	}

	public int getState() {
		return state;
	}

	public void setError(int error) {
		this.error = error;
	}

	public void setState(int state) {
		this.state = state;
	}

	public MessageStatus getMessageStatus() {
		if(proxy != null) {
			return proxy.getMessageStatus();
		} else {
			return messageStatus;
		}
	}

	public void setMessageStatus(MessageStatus messageStatus) {
		this.messageStatus = messageStatus;
		if (proxy != null) {
			proxy.setMessageStatus(messageStatus);
		}
	}

	public void setTime(Date time) {
		this.sent_time = time;
	}
	
	public void setIsFromSameContact(boolean isFromSameContact) {
		this.isFromSameContactAsPrevious = isFromSameContact;
	}
	
	public boolean getIsFromSameContact() {
		return isFromSameContactAsPrevious;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] loc) {
		this.content = loc;
	}
	
	public String[] getImages() {
		return this.images;
	}
	
	public void setImages(String[] images) {
		this.images = images;
	}

	public String getContentType() {
		return this.contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setAttachmentId(long id) {
		this.attachmentId = id;
	}
	
	public long getAttachmentId() {
		return attachmentId;
	}
	
	public void setHasAttachment(boolean set) {
		this.hasAttachment = set;
	}

	public boolean getHasAttachment() {
		return this.hasAttachment;
	}
	
	//if we have an attachment but we don't have the content, it's not loaded
	public boolean attachmentNotLoaded() {
		return getHasAttachment() && getContent() == null;
	}
	
	private Bitmap cachedBitmap = null; //cached rendering of the attachment
	public void setCachedBitmap(Bitmap bitmap) {
		cachedBitmap = bitmap;
	}
	
	public Bitmap getCachedBitmap() {
		return cachedBitmap;
	}
	
	//copies status, decryption flag and self-destruct time from another copy of the same message
	public boolean update(Message message) {
		boolean success = false;
		// Nothing changes and false is returned unless both local IDs match; decryption is only
		// ever turned on here, and the self-destruct deadline is copied even when the other copy's
		// is null.
		if(id.getLocalId().contentEquals(message.id.getLocalId())) {
			setMessageStatus(message.getMessageStatus());
			if(message.isDecrypted()) {
				setDecrypted();
			}
			this.selfDestruct = message.selfDestruct;
			
			success = true;
		}
		
		return success;
	}
}
