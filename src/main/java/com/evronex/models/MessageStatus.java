/*
 * Tracks whether a message was sent, which is set at construction and can change later, and a
 * connection flag that starts true and changes only through its setter.
 */
package com.evronex.models;

public class MessageStatus {
	private boolean isSent = false;
	private boolean isConnection = true;
	
	public MessageStatus(boolean isSent) {
		
		this.isSent = isSent;
			 
	}
	
	public boolean getSentStatus(){
		
		return isSent;
		
	}
	
	public void setSentStatus(boolean isSent){
		
		this.isSent = isSent;
		
	}
	
	public boolean getConnectionStatus() {
		return isConnection;
	}
	
	public void setConnectionStatus(boolean isConnectionStatus) {
		this.isConnection = isConnectionStatus;
	}
}
