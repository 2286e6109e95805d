/*
 * Identifies a message by a device-made local ID, its conversation ID, an optional server ID and a
 * record ID that defaults to 0. The create methods make IDs with no server ID and record 0, using
 * a random UUID when no local ID is given, while the from methods ask Conversation for an existing
 * ID.
 */
package com.evronex.models;

import java.util.UUID;

public class MessageID {
	private String localID; //generated on the device, see create()
	private int recordID = 0;
	private String serverID = null;
	private String conversationID;
	
	public MessageID(String localID, String conversationID, String serverID, int recordID) {
		this.localID = localID;
		this.conversationID = conversationID;
		this.serverID = serverID;
		this.recordID = recordID;
	}
	
	public static MessageID create(String conversationID) {
		// A random UUID string as the local ID keeps IDs made on this device distinct.
		return create(conversationID, UUID.randomUUID().toString());
	}

	public static MessageID create(String conversationID, String localID) {
		return new MessageID(localID, conversationID, null, 0);
	}
	
	public static MessageID fromRecordID(int recordID) {
		return Conversation.getMessageIdFromRecordId(recordID);
	}

	public static MessageID fromLocalID(String localID) {
		return Conversation.getMessageIdFromLocalId(localID);
	}

	public static MessageID fromServerID(String serverID) {
		return Conversation.getMessageIdFromServerId(serverID);
	}
	
	public void setRecordId(int id) {
		this.recordID = id;
	}
	
	public int getRecordId() {
		return this.recordID;
	}
	
	public void setServerId(String id) {
		this.serverID = id;
	}
	
	public String getServerId() {
		return this.serverID;
	}
	
	public String getLocalId() {
		return this.localID;
	}
	
	public String getConversationId() {
		return conversationID;
	}
}
