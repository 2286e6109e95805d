/*
 * Keeps the local database in step with the server for contacts, their public keys and avatars,
 * and incoming messages. Server requests are queued through CommunicationManager.addCall, and
 * their callbacks write the results through DBManager. Messages, conversation-detail requests and
 * an end-of-initial-load marker are serialized into a staging store by stage. A single background
 * thread then works through them, taking queued notifications ahead of staged records, and
 * decrypts each message with this device's RSA key before handing it to Conversation. The thread
 * exits when both queues are empty, and the next stage or addNotification call starts a new one.
 */
package com.evronex.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.evronex.NativeEnvelope;
import com.evronex.client.Contact;
import com.evronex.client.GetContactDetailsResponse;
import com.evronex.client.GetContactsPublicKeysResponse;
import com.evronex.client.GetConversationDetailsResponse;
import com.evronex.client.GetEntireContactListResponse;
import com.evronex.client.Logger;
import com.evronex.client.Message;
import com.evronex.client.NewMessage;
import com.evronex.client.NewPublicKeyNotification;
import com.evronex.client.Notification;
import com.evronex.client.PublicKey;
import com.evronex.client.ReadMessage;
import com.evronex.client.RedownloadMessagesForCurrentDeviceResponse;
import com.evronex.client.Response;
import com.evronex.client.SessionKey;
import com.evronex.client.YourMessage;
import com.evronex.icrypt.iCryptApp;
import com.evronex.models.Conversation;
import com.evronex.models.MessageID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Used as a process-wide singleton through INSTANCE(), so the contact-sync callbacks and the key
 * callbacks share the instance fields below.
 */
public class DatabaseSyncManager {
	
    /**
     * Created lazily by INSTANCE() and never reset.
     */
    private static DatabaseSyncManager INSTANCE = null;
    /**
     * The one consumer of both the notification list and the staged records. A null or dead thread
     * means none is running, and startDecryptionThread replaces it in that case.
     */
    private static Thread decryptionThread;
    /**
     * Notifications waiting for the decryption thread. Every read and write synchronizes on the
     * list itself, because producers and the consumer run on different threads.
     */
    private static final List<Notification> newNotifications = new LinkedList<Notification>();
    
	/**
	 * The contact list from the most recent successful sync, replaced each time. Key responses
	 * compare currentContactIndex against its length.
	 */
	private Contact[] contact;
	/**
	 * Loop counter of the sync callback, kept as a field rather than a local.
	 */
	private int i = 0;
	/**
	 * Reset to 0 at each sync and raised by one for each key response that is stored while it is
	 * still below contact.length.
	 */
	private int currentContactIndex = 0;
	
    /**
     * Checks for null twice, the second time under the class lock, so two threads that both pass
     * the first check do not each construct an instance.
     */
    public static DatabaseSyncManager INSTANCE() {
        if (INSTANCE == null) {
          synchronized (DatabaseSyncManager.class) {
            if (INSTANCE == null) {
              INSTANCE =  new DatabaseSyncManager();
            }
          }
        }
        return INSTANCE;
      }
	
	/**
	 * Every outcome calls notifyAll on the activity: success, failure and not connected. A caller
	 * waiting on it is always woken, except when an exception escapes before a call is queued.
	 * Returns whether a call was queued: only then is the notify still to come.
	 */
	public boolean SyncContactsWithServer(final Activity a, final boolean loadMessages) {
    	try {
			// When not connected, no call is queued: the activity is woken at once and false is
			// returned.
			if (CommunicationManager.INSTANCE().isConnected()) {
				// This method returns true as soon as the call is queued. onSuccess or onFailure
				// runs later, when the server answers.
				CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("SyncContactsWithServer") {

					@Override
					public boolean call(CommunicationManager.Client client) {
						client.getEntireContactList(this);
						return true;
					}
					
					@Override
					public void onSuccess(final Response response, final CommunicationManager.ResponseCode code) {
						GetEntireContactListResponse entireContactList = (GetEntireContactListResponse)response;		    			
						final Contact[] contact = entireContactList.getContacts();
						// Stored on the singleton because UpdateKeysForContact's callbacks read
						// its length together with currentContactIndex.
						DatabaseSyncManager.INSTANCE().contact = contact;
						currentContactIndex = 0;				
						
						// For each contact, the loop upserts the row, queues a key request and
						// starts a low-priority avatar thread. With 3 contacts, this queues 3 key
						// calls and starts 3 avatar threads.
						for (i = 0; i < contact.length; ++i) {
							DBManager.INSTANCE().insertContact(contact[i].getContactId(), contact[i].getCustomName(), contact[i].getUserName() , contact[i].getAltUserName(), contact[i].getLastActivity(), contact[i].getBlocked());
							// Passes the activity, so each stored key response also calls
							// notifyAll on it.
							DatabaseSyncManager.INSTANCE().UpdateKeysForContact(contact[i].getContactId(), a);
							// Copied into a final local because the Runnable cannot capture the
							// field i, which keeps changing as the loop runs.
							final String contactServerId = contact[i].getContactId();
							Thread avatarThr = new Thread(new Runnable() {
			
								public void run() {
									// setDefaultUncaughtExceptionHandler is static, so this sets
									// the handler for every thread in the process, not only this
									// one.
									Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
									android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
									UpdateAvatarForContact(contactServerId);
								}
							}, "UpdateAvatarForContact");
							avatarThr.start();			            		
						}
						
						// Runs after the loop, so the contacts from this list are already in the
						// database when processMessage checks existsContact for each sender.
						if (loadMessages) {
							redownloadMessages();
						}
						
						// Wakes the waiter once the key and avatar requests are queued, not once
						// they have been answered.
						synchronized (a) {
							a.notifyAll();
						}
					}
					
					@Override
					public void onFailure(final Response response, final CommunicationManager.ResponseCode code) {
						synchronized (a) {
							a.notifyAll();
						}
					}
				});
				return true;
			}
			else {
				synchronized (a) {
					a.notifyAll();
				}
			}
		} catch (Exception exc) {
			Logger.e("Sync Contacts error:" , exc.getMessage());		
			Logger.printException(exc);
		}
		return false;
	}
	
	/**
	 * Queues a request for every public key of one contact. On success, each key whose Base64 data
	 * decodes to a non-empty array is stored under the contact's record id together with its
	 * device id.
	 */
	public void UpdateKeysForContact(final String contactServerId, final Activity a) {
        try {
    		CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("UpdateKeysForContact") {
        		
        	@Override
    		public boolean call(CommunicationManager.Client client) {
    			client.getContactPublicKeys(contactServerId, this);
    			return true;
        	}
    		
            @Override
            public void onSuccess(final Response response, final CommunicationManager.ResponseCode code) {
                GetContactsPublicKeysResponse serverResponse = (GetContactsPublicKeysResponse)response;

                PublicKey[] key = serverResponse.getKeys();
                // Keys are stored only while the index is below the length of the last contact
                // list, and each stored response adds one. With 2 contacts, the first two
                // responses are stored (index 0, then 1) and a third is dropped without a notify.
                int idx = DatabaseSyncManager.INSTANCE().currentContactIndex;
                if(idx < DatabaseSyncManager.INSTANCE().contact.length) {
                    for(PublicKey aKey : key) {
                	    byte[] keydata = Base64.decode(aKey.getKeyData(), Base64.DEFAULT);
                	    if (keydata.length > 0) {
                	        DBManager.INSTANCE().insertContactPublicKey(DBManager.INSTANCE().getContactRecordIdFromContactId(contactServerId), aKey.getDeviceId(), keydata);
                	    }
                    }
	        		currentContactIndex++;
	        		// The activity may be null; in that case nobody is woken.
	        		if(a != null) {
	        			synchronized (a) {
	        				a.notifyAll();
	            		}
	        		}
                }
            }
    		});
        }
        catch(Exception e){
        	// If queuing the call throws, the waiter is still woken here so it does not block.
        	if(a != null) {
        		synchronized (a) {
					a.notifyAll();
        		}
    		}
            Logger.printException(e);
            Logger.e("DatabaseSyncManager", "Updating Keys for contact " + contactServerId);
            Logger.printException(e);
        }
	}
	
    /**
     * Appends under the list's lock and then makes sure the consumer is running. The thread
     * handles this notification before any further staged record.
     */
    public void addNotification(Notification n) {
        synchronized(newNotifications) {
            newNotifications.add(n);
        }
        startDecryptionThread();
    }
	
	/**
	 * Handles one message pushed by the server. If the conversation is unknown, a details request
	 * is staged first, so the consumer fetches the conversation before it reaches this message.
	 * Otherwise the conversation's members are updated with the sender.
	 */
	public void AddNewMessage(final Message msg, final PublicKey[] keys) {
		final String username = msg.getSenderUsername();
		
		final int attachmentCount = msg.getAttachments() != null ? msg.getAttachments().length : 0;
		
	
		Conversation c = Conversation.get(msg.getConversationId());
		if (c == null) {
			requestConversationInfo(msg.getConversationId());
		} else {
			Conversation.updateConversationAndMembers(msg.getConversationId(), true, msg.getSenderUsername());
		}
		
		//add contact if not existing
		if(!DBManager.INSTANCE().existsContact(username)) {
			// An unknown sender is inserted with an empty custom name, the username as both names,
			// the send time as last activity and not blocked. Any public keys that came with the
			// message are stored under the new record id.
			long contactRecordId = DBManager.INSTANCE().insertContact("", msg.getSenderUsername(), msg.getSenderUsername(), null, msg.getTimeSent(), false);
			if (keys != null) {
				//add keys for contact
				for(PublicKey publicKey : keys) {
					byte[] bytes = Base64.decode(publicKey.getKeyData(), Base64.DEFAULT);
			        DBManager.INSTANCE().insertContactPublicKey(contactRecordId, publicKey.getDeviceId(), bytes);
				}
			}
		}
		
		//now add the message itself
		if (!Conversation.doesMessageExist(msg.getMessageId())) {
			stageForDecryption(msg, true, true, false, null, attachmentCount, true, false);
            Logger.d("decrypt", "path 1/2");
		}
	}
	
	/**
	 * On a background thread, asks the server to resend every message for this device. The
	 * response is sorted oldest first, each message goes through processMessage, and then the
	 * completion marker is staged.
	 */
	private void redownloadMessages() {
		
		try {
			Thread loadMessagesThread = new Thread(new Runnable() {
				public void run() {
					Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
		    		
		    		//retry until the server is no longer stopped
		    		if(!CommunicationManager.INSTANCE().isServerStopped()){
		    			CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("redownloadMessages") {
			        		
			            @Override
			            public boolean call(CommunicationManager.Client client) {
			            	client.redownloadMessagesForCurrentDevice(this);
				            return true;
			            }

						@Override
						public void onSuccess(final Response response, final CommunicationManager.ResponseCode code) {
							if (response instanceof RedownloadMessagesForCurrentDeviceResponse) {
								final RedownloadMessagesForCurrentDeviceResponse resp = (RedownloadMessagesForCurrentDeviceResponse)response;
								Message[] messages = resp.getMessages();
								//let's sort the messages
								if (messages != null) {
			            				// No time zone is set, so every send time is parsed in the
			            				// device's default zone. The relative order of the
			            				// messages is the same either way.
			            				SimpleDateFormat df = new SimpleDateFormat(DBManager.DATE_FORMAT, Locale.US);
			    				if (messages.length > 1) {
			    					// Bubble sort: n-1 passes, each swapping adjacent messages
			    					// that are out of order, which leaves the oldest first. Send
			    					// times 3, 1, 2 become 1, 2, 3 after the first pass. A pair
			    					// with an unparsable date is logged and left as it is.
			    					for(int j = 0; j < messages.length - 1; j++){
			    			            for(int i = 0; i < messages.length -1 ; i++)
			    			            {
			    			            	try{
			    				                Date messageDate = df.parse(messages[i].getTimeSent());
			    				                Date nextmessDate = df.parse(messages[i+1].getTimeSent());
				    	                		if(messageDate.compareTo(nextmessDate) > 0) {
			    			                      Message temp = messages[i];
			    			                      messages[i] =  messages[i+1];
			    			                      messages[i+1] = temp;
			    			                    }
			    					        }
			    					        catch(ParseException ex){
			    					        	Logger.printException(ex);
			    					        }
			    			            }
			    			        }
			    		        }
			    					
								//add messages
		    		            int count = 0;
								
		    		            // count holds the message's position, so only the last message
		    		            // gets updateUI true. A NewMessage is staged with newMessage true,
		    		            // a ReadMessage with unlock true, and a YourMessage as the user's
		    		            // own message with an empty sender name. All three are staged as
		    		            // initial download.
		    		            for(final Message message : messages){
			    				    final int attachmentCount = message.getAttachments() != null ? message.getAttachments().length : 0;
			    				    
			    				    if (message instanceof NewMessage) {
			    				    	NewMessage newmess = (NewMessage)message;
			    				    	String username = newmess.getSenderUsername();
			    				    	processMessage(newmess, username, newmess.getTimeSent(), newmess.getSelfDestructTime(), newmess.getMessageId(), newmess.getConversationId(), false, true, count == messages.length - 1, true, attachmentCount, false);
			    				    }
			    			        if (message instanceof ReadMessage) {
			    			        	ReadMessage readMessage = (ReadMessage)message;
			    			        	processMessage(readMessage, readMessage.getSenderUsername(), readMessage.getTimeSent(), readMessage.getSelfDestructTime(), readMessage.getMessageId(), readMessage.getConversationId(), false, false, count == messages.length - 1, true, attachmentCount, true);
		    				        }
			    			        if (message instanceof YourMessage) {
			    			        	YourMessage myMessage = (YourMessage)message;
			    			        	processMessage(myMessage, "", myMessage.getTimeSent(), myMessage.getSelfDestructTime(), myMessage.getMessageId(), myMessage.getConversationId(), true, false, count == messages.length - 1, true, attachmentCount, false);
		    				        }
		    				        count++;
			    				}
								}
		    		            // Staged after every message in the response, and also when the
		    		            // message array is null, so the consumer still receives the
		    		            // end-of-load marker.
		    		            stageInitialRequestsComplete();
							}
						}
						});
		    		}
		    		else{
		    			redownloadMessages();
		    		}
					
				}
			}, "redownloadMessages");
			loadMessagesThread.start();
		}
		catch(Exception ex){
			Logger.e("Loading messages error:" , ex.getMessage());			
			Logger.e("DatabaseSyncManager", "Reloading Messages error");
            Logger.printException(ex);
		}
	}
	
	/**
	 * Writes the given fields back onto msg, with a null sender for the user's own messages. It
	 * then makes sure the conversation and sender are known and stages the message unless its id
	 * is already stored.
	 */
	public void processMessage(Message msg, String sendername, String timeSent, String selfdestruct, String messageId, String conversationId, boolean myMessage, boolean newMessage, boolean updateUI, boolean isInitialDownload, int attachmentCount, boolean unlock) {
		msg.setConversationId(conversationId);
		msg.setTimeSent(timeSent);
		msg.setMessageId(messageId);
		msg.setSenderUsername(myMessage ? null : sendername);
		
		// For an unknown conversation, only a details request is staged here; the sender is not
		// added as a contact in this branch.
		if (Conversation.get(conversationId) == null) {
			requestConversationInfo(conversationId);
		} else {
			// The user's own messages and empty sender names never create a contact. For a new
			// sender, ensureConversationExists links the sender to the conversation.
			if (!myMessage && !DBManager.INSTANCE().existsContact(sendername) && !sendername.isEmpty()) {
				DBManager.INSTANCE().insertContact("", sendername, sendername, null, timeSent, false);
				Conversation.ensureConversationExists(conversationId, sendername);
			}
		}
		
		if (!Conversation.doesMessageExist(messageId)) {
			// addLocal is always false on this path.
			stageForDecryption(msg, false, newMessage, isInitialDownload, selfdestruct, attachmentCount, updateUI, unlock);
            Logger.d("decrypt", "path 3/4, sendername is '" + sendername + "'");
		}
	}
	
 	/**
 	 * One staged work item, stored with Java serialization. With msg set, it is a message to
 	 * decrypt. With msg null and conversationIdToRequest set, it is a conversation lookup. With
 	 * both null, it is the initial-load marker. A field that cannot be serialized makes
 	 * writeObject throw, and stage then logs the error and drops the item.
 	 */
 	private static class MessageForDecryption implements Serializable {
		public String conversationIdToRequest;
		public Message msg;
		public boolean addLocal, newMessage, isInitialDownload, updateUI, unlock;
		public int attachmentCount;
		public String timeSelfDestruct;
	}
	
	private void stageForDecryption(Message msg, boolean addLocal, boolean newMessage,
			boolean isInitialDownload, String timeSelfDestruct, int attachmentCount,
			boolean updateUI, boolean unlock) {
		// Copies every argument into a new item; conversationIdToRequest stays null.
		MessageForDecryption m = new MessageForDecryption();
		m.msg = msg;
		m.addLocal = addLocal;
		m.newMessage = newMessage;
		m.isInitialDownload = isInitialDownload;
		m.timeSelfDestruct = timeSelfDestruct;
		m.attachmentCount = attachmentCount;
		m.updateUI = updateUI;
		m.unlock = unlock;
		stage(m);
	}

	/**
	 * Staged rather than sent directly, so the lookup is handled in order with the messages by the
	 * single consumer.
	 */
	public void requestConversationInfo(String conversationId) {
		MessageForDecryption m = new MessageForDecryption();
		m.conversationIdToRequest = conversationId;
		stage(m);			
	}

	private void stageInitialRequestsComplete() {
		// With both msg and conversationIdToRequest null, the consumer reads this item as the end
		// of the initial load.
		MessageForDecryption m = new MessageForDecryption();
		stage(m);
	}

	/**
	 * Serializes the item to bytes, hands them to DBManager.stageForDecryption and starts the
	 * consumer. On an IOException, the item is logged and neither stored nor handled.
	 */
	private void stage(MessageForDecryption m) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(os);
			out.writeObject(m);
			out.close();
			DBManager.INSTANCE().stageForDecryption(os.toByteArray());
			startDecryptionThread();
		} catch (IOException e) {
			Logger.printException(e);
		}
	}
	
	/**
	 * Synchronized on this manager, which the exiting thread also locks, so starting a thread and
	 * deciding to exit cannot interleave. A new thread is started only when none exists or the old
	 * one has died.
	 */
	public synchronized void startDecryptionThread() {
        if(decryptionThread == null || !decryptionThread.isAlive()) {
            Logger.d("startDecryptionThread", "Decryption thread not running, (re)starting it.");
	        decryptionThread = new Thread(new Runnable() {
	            
	            public void run() {
	                Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
	                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
	                	                
	                // Each pass handles at most one item: a waiting notification if there is one,
	                // otherwise one staged record.
	                while(true) {
	                	Notification notification = null;
	                	synchronized(newNotifications) {
		                    if(!newNotifications.isEmpty()) {
		                        notification = newNotifications.remove(0);
		                    }
	                	}

	                	if(notification != null) {
	                        Logger.d("startDecryptionThread", "Processing notification...");
	                        CommunicationManager.INSTANCE().processNotification(notification);
	                	}
	                	else {
	                		// The record is removed only at the end of the pass by
	                		// removeStagedMessage, after it has been handled or has failed to
	                		// deserialize.
	                		final DBManager.StagedMessageData d = DBManager.INSTANCE().nextStagedMessage();
	                		if(d == null) {
                                // Both queues are checked again under this manager's lock,
                                // which startDecryptionThread takes too, and the field is cleared
                                // before exiting. An item added after these checks then starts a
                                // new thread instead of finding this one still alive.
                                synchronized(DatabaseSyncManager.this) {
                                    synchronized(newNotifications) {
                                        if(newNotifications.isEmpty() && DBManager.INSTANCE().nextStagedMessage() == null) {
                                            Logger.d("startDecryptionThread", "No more messages or notifications at present, exiting decryption thread.");
                                            decryptionThread = null;
                                            return;
                                        }
                                    }
                                }
	                		    // Something arrived between the two checks, so the loop runs again
	                		    // instead of exiting.
	                		    continue;
	                		}

	                		// Staged work runs at the lowest priority, and the priority is not
	                		// raised again while this thread lives.
	                		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

                    		try {
			                    ByteArrayInputStream fis = new ByteArrayInputStream(d.data);
			                    ObjectInputStream in = new ObjectInputStream(fis);
			                    final MessageForDecryption m = (MessageForDecryption)in.readObject();
			                    in.close();
			                    
			                    if(m.msg == null) {
			                    	//this may be an "initial requests complete" dummy message
			                    	if (m.conversationIdToRequest != null) {
			                    		Logger.d("startDecryptionThread", "Requesting info for conversation "+m.conversationIdToRequest);
			                    		//request conversation info
			                    		if (Conversation.get(m.conversationIdToRequest) == null) synchronized (m) {
			    	        				CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("getConversationDetails") {
			    								@Override
			    								public boolean call(CommunicationManager.Client client) {
			    									client.getConversationDetails(m.conversationIdToRequest, this);
			    									return true;
			    								}
			
			    								@Override
			    								public void onSuccess(Response response, CommunicationManager.ResponseCode code) {
			    									if (response instanceof GetConversationDetailsResponse) {
			    										GetConversationDetailsResponse resp = (GetConversationDetailsResponse)response;
			    										// Builds the conversation from the server's
			    										// usernames, id and privacy flag, with ownership
			    										// true when the owner equals the canonical username.
			    										// The new conversation is then marked hidden.
			    										Conversation.findOrCreate(resp.getConversation().getUsernames(),
			    												resp.getConversation().getConversationId(),
			    												resp.getConversation().getIsPrivate(),
			    												resp.getConversation().getOwnerUsername().contentEquals(CryptPreference.getCanonicalUsername()));
			    										Conversation c = Conversation.get(resp.getConversation().getConversationId());
			    										if (c != null) {
			    											c.setIsHidden(true);
			    										}
			    									}
			    									// The waiter is released after every success,
			    									// whatever type the response has.
			    									synchronized (m) {
			    										m.notifyAll();
			    									}
			    								}
			    								
			    								@Override
			    								public void onFailure(Response response, CommunicationManager.ResponseCode code) {
			    									// A failure also releases the waiter, so the
			    									// consumer never stays blocked on a failed lookup.
			    									super.onFailure(response, code);
                                                    synchronized (m) {
                                                        m.notifyAll();
                                                    }
			    								}
			                    			});
			    	        				// The consumer blocks here until onSuccess or
			    	        				// onFailure calls notifyAll on m. This keeps the
			    	        				// conversation lookup finished before later staged
			    	        				// messages for it are decrypted. The lock on m is
			    	        				// held from before the call until this wait begins,
			    	        				// so that notifyAll can't come first.
			    	        				synchronized (m) {
			    	        					try {
			    									m.wait();
			    								} catch (InterruptedException e) {
			    									Logger.printException(e);
			    								}
			    	        				}
			                    		}
			                    	}
			                    	else {
		                        		Logger.d("startDecryptionThread", "Done with initial messages.");
		                        		// The marker clears the reload-messages flag and hides
		                        		// conversations that have no messages.
		                        		CryptPreference.setReloadMessagesStatus(false);
			                    		//do something to indicate that the initial loading is finished
			                    		Conversation.hideEmptyConversations();
			                    	}
			                    }
			                    else {
			                		Logger.d("startDecryptionThread", "Decrypting message "+m.msg.getMessageId()+" for conversation "+m.msg.getConversationId());
			                    	decryptAndProcessMessage(m.msg, m.addLocal, m.newMessage, m.isInitialDownload, m.timeSelfDestruct, m.attachmentCount, m.updateUI, m.unlock);
			                    }
	                        } catch (IOException e) {
	                            Logger.e("DatabaseSyncManager", "IOException while trying to process staged message");
	                            Logger.printException(e);
	                        } catch (ClassNotFoundException e) {
	                            Logger.e("DatabaseSyncManager", "ClassNotFoundException while trying to process staged message");
	                            Logger.printException(e);
	                        }
	                    	// Removed only after handling, so a record whose processing never
	                    	// reaches this line stays staged for the next thread.
	                    	DBManager.INSTANCE().removeStagedMessage(d.recordId);
	                	}
	                }
	            }
	        }, "Decryption Background Processing Thread");
        	decryptionThread.start();
        }
        else {
        	Logger.d("startDecryptionThread", "Decryption thread already running.");
        }
	}
	
	/**
	 * Empty content gets a placeholder text instead of being decrypted. The placeholder differs
	 * from the cannot-decrypt marker, so it is stored with error 0.
	 */
	private void decryptAndProcessMessage(final Message msg, boolean addLocal, boolean newMessage, boolean isInitialDownload, String timeSelfDestruct, int attachmentCount, boolean updateUI, boolean unlock) {
        String text;

        if(msg.getContent().isEmpty())
        {
            text = "(Invalid message: zero-length text)";
        }
        else
        {
            text = DecryptMessage(msg);
        }

        if(text != null)
        {
        	// error is 1 only when the text equals DBManager.MESSAGE_CANT_BE_DECRYPTED, which
        	// DecryptMessage returns on every failure path.
        	int error = text.equals(DBManager.MESSAGE_CANT_BE_DECRYPTED) ? 1 : 0;

            Logger.d("decryptAndProcess", (error != 0 ? "Message can't be decrypted" : "Message successfully decrypted") + ", isInitialDownload is " + String.valueOf(isInitialDownload));
            
        	// During the initial download, undecryptable messages are not added. Otherwise they
        	// are added with the error flag set. The call passes !newMessage, so read messages and
        	// the user's own messages pass true.
        	if (!isInitialDownload || error == 0) {
	            MessageID id = MessageID.create(msg.getConversationId());
	            id.setServerId(msg.getMessageId());
	        	Conversation.addMessage(id, msg.getSenderUsername(), text, msg.getTimeSent(), timeSelfDestruct, !newMessage, error, attachmentCount, unlock);
	            
	            // With no self-destruct time given and a non-zero lifespan, the deadline is now
	            // plus the lifespan in seconds. A lifespan of 60 expires one minute after
	            // decryption, not after the send time.
	            if((timeSelfDestruct == null || timeSelfDestruct.isEmpty()) && msg.getSelfDestructLifespan() != 0) {
	                Calendar c = Calendar.getInstance();
	                c.setTime(new Date());
	                c.add(Calendar.SECOND, msg.getSelfDestructLifespan());
	                Conversation.setSelfDestruct(id, c.getTime(), false);
	            }

	            // The sound plays only for new messages that were decrypted.
	            if (error == 0 && newMessage) {
	            	CommunicationManager.INSTANCE().playIncomingMessageSound();
	            }
        	}
        	
        	// The server is told about every undecryptable message, but this device's public key
        	// is refreshed only outside the initial download.
        	if(error != 0) {
        	    // Tell the server this message can't be decrypted
                CommunicationManager.INSTANCE().markMessageUndecryptable(msg.getMessageId());
                
                if(!isInitialDownload) {
                    StagedRequest.updatePublicKey();
                }
        	}
        }
        else {
            Logger.d("decryptAndProcess", "Message text is null.");
        }
	}

	/**
	 * Finds the session-key entry whose hash equals the lowercase hex SHA-1 of this device's
	 * public key, decodes it from Base64, and passes it with the private key and the decoded body
	 * to NativeEnvelope.decrypt. A missing key list, no matching entry or any exception leaves the
	 * marker as the result.
	 */
	private String DecryptMessage(final Message message) {
		String result = DBManager.MESSAGE_CANT_BE_DECRYPTED;

        byte[] public_key = CryptPreference.getRsaPublicKey();
        if(public_key == null || public_key.length == 0) {
        	Logger.e("DecryptMessage", "public_key is null or zero-length");
        }
        else {
	        byte[] hash = NativeEnvelope.sha1(public_key);
	        // A 20-byte SHA-1 gives 40 hex characters; bytes 0xAB, 0x01 start the string as
	        // "ab01". It is lowercased to match the hashes in the message's key entries.
	        String hashString = bytesToHex(hash).toLowerCase(Locale.US);

            Logger.d("DecryptMessage", "decrypting message, hashString is "+hashString);
	        
            byte[] sessionKey = null;
            
	        try {
	            if(message.getKeys() != null) {
	                byte[] body = Base64.decode(message.getContent(), Base64.DEFAULT);
	                byte[] privateKey = CryptPreference.getRsaPrivateKey();
	                
                    SessionKey[] keys = message.getKeys();
                    Logger.d("DecryptMessage", "Searching keys...");
                    for(SessionKey key : keys) {
                    	Logger.d("DecryptMessage", "Checking key "+key.getPublicKeyHash());
	                	// The first matching entry is used, and the rest are not checked.
	                	if(key.getPublicKeyHash().equals(hashString)) {
                            Logger.d("DecryptMessage", "Key found!");
	                		sessionKey = Base64.decode(key.getKeyData(), Base64.DEFAULT);
	                		break;
	                	}
	                }
                        
	                if(sessionKey != null) {
    	                byte[] decipher = NativeEnvelope.decrypt(privateKey, sessionKey, body);
    	                // new String(byte[]) decodes with the platform's default charset.
    	                result = new String(decipher);
    	                // A single space is stored as an empty message.
    	                if (result.contentEquals(" ")) { 
    	                	//put empty message when a whitespace is encoded
    	                	result = "";
    	                }
    	                Logger.d("DecryptMessage", "decryption succeeded");
	                }
	                else {
	                	Logger.e("DecryptMessage", "sessionKey == null");
	                }
	            }
	            else {
	            	Logger.e("DecryptMessage", "message.getKeys() returned null");
	            }
	        } catch (Exception e) {
	        	Logger.e("DecryptMessage", "Exception while decrypting message: " + e.getMessage());
	            Logger.printException(e);
	            Logger.e("DatabaseSyncManager", "Decryption message error");
	            Logger.printException(e);
	        }
        }
        
		return result;
	}
	
	/**
	 * Uppercase hex digits, indexed by a nibble value from 0 to 15.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Writes two characters per byte, high nibble first. & 0xFF maps the signed byte to 0–255, so
	 * -1 becomes 255 and then "FF". The bytes 0x0A, 0xF0 give "0AF0", and an empty array gives "".
	 * Callers lowercase the result where needed.
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Decodes the key and logs its fingerprint. An empty username means the key belongs to one of
	 * this user's own devices and is stored with the device name; otherwise it updates that
	 * contact's key for the device.
	 */
	public void UpdateContactKeys(final NewPublicKeyNotification notif) {
	    byte[] key = Base64.decode(notif.getPublicKeyBase64(), Base64.DEFAULT);
	    
	    String deviceId = notif.getDeviceId();

        Logger.d("updateContactKeys", "Updating key for user '"+notif.getUsername()+"', device '"+deviceId+"': "+bytesToHex(NativeEnvelope.sha1(key)).toLowerCase(Locale.US));
	    
	    if(notif.getUsername().isEmpty()) {
	        DBManager.INSTANCE().updateMyPublicKey(deviceId, notif.getDeviceName(), key);
	    }
	    else {
	        DBManager.INSTANCE().updateContactPublicKey(notif.getUsername(), deviceId, key);
	    }
	}
	
	/**
	 * Acts only for a known contact and non-null data. Undecodable bytes make decodeByteArray
	 * return null, and then nothing is saved. The scaled, rounded copy is PNG-encoded as the small
	 * avatar, while the unscaled bitmap is saved as the full avatar.
	 */
	public void UpdateImageToContact(final String serverId, final byte[] avatar) {
		if(DBManager.INSTANCE().existsContactByServerId(serverId) && avatar != null) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				Bitmap bmp=  BitmapFactory.decodeByteArray(avatar, 0, avatar.length, options);
				if (bmp != null) {
					Logger.d("UpdateImageToContact", "Avatar is " + Integer.toString(bmp.getWidth()) + " by " + Integer.toString(bmp.getHeight()));
					int size = iCryptApp.getLargeAvatarSize();
					// Scaled to fit within a square of the large-avatar size while keeping the
					// aspect ratio.
					Bitmap scaled = BitmapHelper.resizeBitmapKeepingAspectRatio(bmp, size, size, true);
					if (scaled != null) {
				        Bitmap rounded = BitmapHelper.getRoundedBitmap(scaled);
			            ByteArrayOutputStream stream = new ByteArrayOutputStream();
	
			            // PNG is lossless, so the quality value 100 has no effect.
			            rounded.compress(Bitmap.CompressFormat.PNG, 100, stream);
			    
						byte[] byteArray = stream.toByteArray();
						
						DBManager.INSTANCE().saveAvatarToContact(serverId, bmp);				
						DBManager.INSTANCE().setSmallAvatarToContact(byteArray, serverId);				
					}
				}
			}
			catch (Exception exc) {
				Logger.printException(exc);
				Logger.e("DatabaseSyncManager", "Updating image to contact error");
				Logger.printException(exc);
			}
		}
	}
	
	public void UpdateAvatarForContact(final String contactId) {
			// The avatar is looked up by the username in the response, not by contactId, so it is
			// saved for whichever contact holds that username.
			CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("UpdateAvatarForContact") {
		    	
		    	@Override
				public boolean call(CommunicationManager.Client client) {
					client.getContactDetails(contactId, this);
					return true;
		    	}
		    	
		        @Override
		        public void onSuccess(final Response response, final CommunicationManager.ResponseCode code) {
		            GetContactDetailsResponse serverResponse = (GetContactDetailsResponse)response;
		            
		            String contactServerId = DBManager.INSTANCE().getContactServerIdByUserName(serverResponse.getUserName());
		            UpdateImageToContact(contactServerId, Base64.decode(serverResponse.getAvatarBase64(), Base64.DEFAULT));
		        }
			});
		}
		
	/**
	 * Parses the string as UTC and formats it in the device's zone with the same pattern. If the
	 * pattern holds hours, 12:00 UTC becomes 14:00 in a zone at UTC+2. A parse failure is logged,
	 * and parsed stays null.
	 */
	public static String ConvertGMTDateToLocal(String date) {
		SimpleDateFormat sourceFormat = new SimpleDateFormat(DBManager.DATE_FORMAT, Locale.US);
        sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date parsed = null;

		try {
            parsed = sourceFormat.parse(date);
		} catch (ParseException e) {
			Logger.printException(e);
		}
	
		TimeZone tz = TimeZone.getDefault();
        SimpleDateFormat destFormat = new SimpleDateFormat(DBManager.DATE_FORMAT, Locale.US);
        destFormat.setTimeZone(tz);
		
		return ( destFormat.format(parsed) );
	}
}
