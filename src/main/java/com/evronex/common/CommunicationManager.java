/*
 * Singleton that owns the native server client, runs outgoing requests through one background call
 * thread, and routes incoming messages and notifications into the local database and UI. Callers
 * wrap each request in a CallData and pass it to addCall. The call thread moves a few queued calls
 * from callQueue into callingQueue, logs in with the stored auth token when needed, and then sends
 * each unsent call. Each answer returns through CallData.onResponse, which either finishes the
 * call or marks it for sending again. clientStatus is shared by the call thread, the client
 * callback and login, and a busy count holds back stopping the client until outstanding calls are
 * answered.
 */
package com.evronex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Base64;
import android.widget.Toast;

import com.evronex.EnvelopeMessage;
import com.evronex.KeyPair;
import com.evronex.NativeEnvelope;
import com.evronex.client.Attachment;
import com.evronex.client.ContactRemovedNotification;
import com.evronex.client.CreateConversationResponse;
import com.evronex.client.GenericNotification;
import com.evronex.client.GetContactsPublicKeysResponse;
import com.evronex.client.GetMessageAttachmentResponse;
import com.evronex.client.GetUserAvatarResponse;
import com.evronex.client.GetUserPublicKeysResponse;
import com.evronex.client.Logger;
import com.evronex.client.LoginViaAuthTokenResponse;
import com.evronex.client.Message;
import com.evronex.client.MessageDeletedNotification;
import com.evronex.client.MessageDeliveredNotification;
import com.evronex.client.MessageSeenNotification;
import com.evronex.client.MessageUndecryptableNotification;
import com.evronex.client.NativeClient;
import com.evronex.client.NewAvatarNotification;
import com.evronex.client.NewContactNotification;
import com.evronex.client.NewMessage;
import com.evronex.client.NewPublicKeyNotification;
import com.evronex.client.NoOpNotification;
import com.evronex.client.Notification;
import com.evronex.client.OnlineStatusNotification;
import com.evronex.client.PublicKey;
import com.evronex.client.ReadMessage;
import com.evronex.client.RemoveAllMessagesFromUserNotification;
import com.evronex.client.Response;
import com.evronex.client.SelfDestructSetNotification;
import com.evronex.client.SendMessageResponse;
import com.evronex.client.SessionKey;
import com.evronex.client.SomeoneLeftConversationNotification;
import com.evronex.client.UserIsTypingNotification;
import com.evronex.client.WipeThisDeviceNotification;
import com.evronex.client.YouWereAddedToConversationNotification;
import com.evronex.client.YourMessage;
import com.evronex.icrypt.Buy;
import com.evronex.icrypt.DlgSplashScreen;
import com.evronex.icrypt.R;
import com.evronex.icrypt.SubscriptionType;
import com.evronex.icrypt.TrayNotification;
import com.evronex.icrypt.iCryptApp;
import com.evronex.listeners.ContactRemovedListener;
import com.evronex.listeners.ConversationChange;
import com.evronex.listeners.GenericListener;
import com.evronex.listeners.INotificationListener;
import com.evronex.listeners.MessageDeletedListener;
import com.evronex.listeners.MessageDeliveredListener;
import com.evronex.listeners.MessageSeenListener;
import com.evronex.listeners.MessageUndecryptableListener;
import com.evronex.listeners.NewAvatarListener;
import com.evronex.listeners.NewContactListener;
import com.evronex.listeners.NewPublicKeyListener;
import com.evronex.listeners.NoOpListener;
import com.evronex.listeners.OnlineStatusListener;
import com.evronex.listeners.RemoveAllMessagesFromUserListener;
import com.evronex.listeners.SelfDestructSetListener;
import com.evronex.listeners.SomeoneLeftConversationListener;
import com.evronex.listeners.UserIsTypingListener;
import com.evronex.listeners.WipeThisDeviceListener;
import com.evronex.listeners.YouWereAddedToConversationListener;
import com.evronex.models.AttachmentModel;
import com.evronex.models.Conversation;
import com.evronex.models.MessageID;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
public class CommunicationManager implements Observer {

	// Created lazily by INSTANCE(); the constructor also starts the client, so the first
	// INSTANCE() call begins connecting.
	private static CommunicationManager INSTANCE;
	// Current native client; startClient replaces it and stopClient sets it to null, so it can be
	// null between those calls.
	private Client client;
	// Built once by initClientCallback and attached to every new Client, so restart state such as
	// the timer task is shared across clients.
	private Client.ClientCallback clientCallback;
	// Deadline in milliseconds for the pending UI refresh, guarded by delayedRefreshLock; every
	// RefreshAllUI call moves it to now plus 250 ms.
	private static Long doDelayedRefreshAfter = 0L;
	private static final Object delayedRefreshLock = new Object();
	private static final long cRefreshUIDelayInMilliseconds = 250L;
	// Thread that waits out the refresh deadline; RefreshAllUI starts a new one only when none is
	// alive, so bursts share one thread.
	private Thread delayedRefreshThread;
	// Example: sounds requested at t, t+2000 and t+3500 ms play at t and t+3500, since each gap is
	// measured from the last sound actually played and must exceed 3000 ms.
	private static final long cMinimumMillisecondsBetweenIncomingMessageSounds = 3000L;
	// Last flag passed to either setServerDoingProcessStatus overload;
	// serverDoingOperationRunnable reads it to decide whether to show the timeout popup.
	private boolean isServerDoingProcess;
	private boolean isScheduledTimer;
	// Created on the first setServerDoingProcessStatus call with the no-argument constructor, so
	// it posts to the Looper of that calling thread.
	Handler timerHandler;
	// UUIDs of operations that are still pending; if one still maps to true when its RunnableUUID
	// fires, the server-timeout popup is shown. setServerDoingProcessStatus(false, uuid) removes
	// the entry.
	private Map<UUID, Boolean> doingServerList;
	// Number of calls sent but not yet answered, guarded by busyCountLock; _doCalling adds one per
	// send and CallData.onResponse subtracts one per answer.
	private Integer busyCount;
	private final Object busyCountLock;
	// Set when stopClient is asked while calls are outstanding; addBusyCount performs the stop
	// when the count returns to zero, and startClient or onError clears it.
	private boolean busyCountStopPending;
	// Time the last typing notice was queued; userIsTyping uses it to send at most one notice
	// every 3 seconds.
	private long lastUserIsTypingSent;

	private long lastIncomingMessagePlayed;
	private static final int serverDoingOperationDelay = 15; // 15 seconds.

	// Set after a successful login so that the first notification, a client error or a stop
	// dismisses the "Logging in..." tray notice exactly once.
	private boolean notifyOnFirstNotification;
	// The code compares ordinals, so the enum order Stopped < Disconnected < Connecting <
	// Connected < LoggedIn is part of the logic, not just a label.
	private ClientStatus clientStatus;

	// Set when a refresh asks to include conversation activities; the refresh thread clears it
	// before it fires the update.
	private boolean delayedRefreshConversationsToo;

	// Maps each notification class to its listeners; processNotification looks them up by exact
	// runtime class, so a subclass of a registered type gets no listener.
	private Map<Class<?>, List<INotificationListener>> NotificationListeners;

	// Calls waiting for the call thread, in order, with urgent ones at the front. The list is
	// locked by synchronizing on itself, and it also serves as the monitor that the idle call
	// thread waits on.
	private final List<CallData> callQueue;
	// Calls taken by the call thread; each stays here while unsent or awaiting an answer, and
	// _doCalling removes it once it is both called and responded.
	private final List<CallData> callingQueue;
	// Guards creating callThread so that two callers cannot each start one, and is held during the
	// Stopped check at the top of the loop.
	private final Object callThreadLock;
	private Thread callThread;

	// Created on the first onStopped and never replaced here; it repeatedly runs the callback's
	// restart task.
	private Timer restartServerTimer;
	// Client stops since the last successful connect; onConnected resets it to zero.
	private int errorsCount;
	// Restart period in seconds used when the restart timer is scheduled: 10 by default and 60
	// from the twelfth stop. onConnected sets it back to 10.
	private int restartSecondsDelay;

	// Sets the default state, builds the client callback, registers one listener per notification
	// type and starts the client. An exception is only logged, so later steps of the constructor
	// may be skipped.
	private CommunicationManager() {
		isServerDoingProcess = false;
		isScheduledTimer = false;
		busyCount = 0;
		busyCountLock = new Object();
		busyCountStopPending = false;
		lastUserIsTypingSent = 0L;
		notifyOnFirstNotification = false;
		clientStatus = ClientStatus.Disconnected;
		delayedRefreshConversationsToo = false;
		callQueue = new LinkedList<CallData>();
		callingQueue = new LinkedList<CallData>();
		callThreadLock = new Object();
		callThread = null;
		lastIncomingMessagePlayed = 0;
		errorsCount = 0;
		restartSecondsDelay = 10;

		try {
			// The callback has to exist before startClient runs, because startClient attaches it
			// to the new Client.
			initClientCallback();

			// Each double-brace ArrayList is an anonymous subclass whose initializer adds the
			// single listener for that notification class.
			NotificationListeners = new HashMap<Class<?>, List<INotificationListener>>();
			doingServerList = new LinkedHashMap<UUID, Boolean>();
			NotificationListeners.put(MessageDeliveredNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new MessageDeliveredListener());
				}
			});
			NotificationListeners.put(MessageSeenNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new MessageSeenListener());
				}
			});
			NotificationListeners.put(MessageUndecryptableNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new MessageUndecryptableListener());
				}
			});
			NotificationListeners.put(NewPublicKeyNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new NewPublicKeyListener());
				}
			});
			NotificationListeners.put(NewAvatarNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new NewAvatarListener());
				}
			});
			NotificationListeners.put(MessageDeletedNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new MessageDeletedListener());
				}
			});
			NotificationListeners.put(RemoveAllMessagesFromUserNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new RemoveAllMessagesFromUserListener());
				}
			});
			NotificationListeners.put(UserIsTypingNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new UserIsTypingListener());
				}
			});
			NotificationListeners.put(OnlineStatusNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new OnlineStatusListener());
				}
			});
			NotificationListeners.put(SelfDestructSetNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new SelfDestructSetListener());
				}
			});
			NotificationListeners.put(WipeThisDeviceNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new WipeThisDeviceListener());
				}
			});
			NotificationListeners.put(SomeoneLeftConversationNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new SomeoneLeftConversationListener());
				}
			});
			NotificationListeners.put(YouWereAddedToConversationNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new YouWereAddedToConversationListener());
				}
			});
			NotificationListeners.put(NewContactNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new NewContactListener());
				}
			});
			NotificationListeners.put(ContactRemovedNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new ContactRemovedListener());
				}
			});
			NotificationListeners.put(NoOpNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new NoOpListener());
				}
			});
			NotificationListeners.put(GenericNotification.class, new ArrayList<INotificationListener>() {
				private static final long serialVersionUID = 1L;
				{
					add(new GenericListener());
				}
			});

			// Runs last so that listeners and the callback are ready when the first answers or
			// notifications arrive; it also starts the call thread.
			startClient();

		} catch (Exception e) {
			Logger.printException(e);
			Logger.e("Comms", "Init communication manager error");
			Logger.printException(e);
		}
	}

	// Logs the message and shows it as a long toast, posted to the current activity's UI thread
	// because a toast is shown from there.
	public static void reportError(final String message) {
		Logger.e("CommsError", message);
		iCryptApp.getCurrentActivity().runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(iCryptApp.getAppContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	// Maps a server status number to a ResponseCode by enum ordinal, so the server numbering must
	// match the enum order. For example, 1 gives Ok, while 0, a negative number or one past the
	// last constant gives UnknownStatusCode.
	public static ResponseCode getResponseCode(int status) {
		ResponseCode[] codes = ResponseCode.values();
		if (status >= 0 && status < codes.length)
			return codes[status];
		return ResponseCode.UnknownStatusCode;
	}

	// Every current ResponseCode has a case here; a constant added to the enum without a case
	// falls to default and gives null.
	public static ResponseType getResponseType(ResponseCode code) {
		ResponseType rtype = null;
		switch (code) {
		case Ok:
		case MessageDeleted:
		case RegistrationFinalized:
		case UserRegistered:
		case UserUpdated:
		case AllMessages:
		case NoMessages:
		case UserExists:
		case ContactAdded:
		case ContactRemoved:
		case ContactUpdated:
		case PasswordChanged:
		case AllContacts:
		case NoContacts:
		case UserRemoved:
		case CurrentDeviceRegisteredForPushNotifications:
		case CurrentDeviceUnregisterdForPushNotifications:
		case PublicKeyUpdated:
		case ContactListSynchronized:
			rtype = ResponseType.Success;
			break;

		// These answers count as Success even though some are error-named, so for an existing
		// conversation or contact the caller's onSuccess runs rather than onFailure.
		case MessageSentToUsers:
		case MessageSentToConversation:
		case ErrorConversationAlreadyExists:
		case ErrorNoConversationParticipants:
		case ErrorContactAlreadyExists:
			rtype = ResponseType.Success;
			break;

		// This is the only retryable code: CallData.onResponse clears called for it, so _doCalling
		// sends the same call again.
		case ErrorDuringSycnhronization:
			rtype = ResponseType.ErrorCanRetry;
			break;

		case NotificationUsernameIsTaken:
		case NotificationUsernameCannotBeModified:
			rtype = ResponseType.ErrorFatal;
			break;

		case UserDoesNotExist:
		case ErrorMissingArguments:
		case ErrorForbiddenAttributeName:
		case ErrorRegistrationFailed:
		case ErrorUsernameAlreadyExists:
		case ErrorForbiddenUserName:
		case ErrorUserNotUpdated:
		case ErrorMessageHasNotBeenSent:
		case ErrorConversationNotFound:
		case ErrorRecipientNotFound:
		case ErrorNoSuchMessage:
		case ErrorDuringMessageDeletion:
		case ErrorContactNotFound:
		case ErrorContactNotAdded:
		case ErrorNoSuchContactExists:
		case ErrorContactNotRemoved:
		case ErrorIncorrectArguments:
		case ErrorPasswordNotChanged:
		case ErrorCouldNotRemoveUser:
		case ErrorDeviceNotRegistered:
		case ErrorDeviceNotUnregestered:
		case ErrorPublicKeyNotUpdated:
		case ErrorErrorInvalidPairs:
		case ErrorMsgPackParseFailed:
		case ErrorNotLoggedIn:
		case ErrorInvalidConversationIdentifier:
		case ErrorInvalidConversationMember:
		case ErrorInsufficientRights:
		case ErrorNoMembersToAdd:
		case ErrorInvalidUsernameOrPassword:
		case ErrorInvalidConversation:
		case ErrorConversationMemberNotSaved:
		case ErrorInvalidIdentifier:
		case ErrorInvalidAuthToken:
		case ErrorMustBuy:
		case UnknownStatusCode:
			rtype = ResponseType.ErrorFatal;
			break;

		default:
			break;
		}

		return rtype;
	}

	// Adds the call at the end of the queue.
	public void addCall(CallData call) {
		addCall(call, false);
	}

	// An urgent call goes to the front of callQueue; a null call adds nothing and only makes sure
	// the call thread runs and is woken.
	public void addCall(CallData call, boolean urgent) {
		if (call != null) {
			synchronized(callQueue) {
				if (urgent) {
					callQueue.add(0, call);
				} else {
					callQueue.add(call);
				}
			}
		}
		startCalling();
	}

	// Marks every unanswered call in callingQueue as unsent, so the call thread sends it again on
	// the new connection; answered calls are left for _doCalling to remove.
	private void restartCalling() {
		synchronized(callingQueue) {
			for (CallData c : callingQueue) {
				if (!c.responded) {
					c.called = false;
				}
			}
		}

		startCalling();
	}

	// Starts the call thread if it is missing or dead, then notifies callQueue so an idle thread
	// stops waiting. The thread loops forever: it waits for the database, moves a few queued
	// calls, logs in if needed, and sends the calls. It exits when the client is Stopped or when
	// connecting or login fails, and the next startCalling then builds a fresh thread.
	private void startCalling() {
		synchronized(callThreadLock) {
			if (callThread == null || !callThread.isAlive()) {
				Logger.e("startCalling", "Call-thread not running, starting it");
				callThread = new Thread(new Runnable() {

					@Override
					public void run() {
						// setDefaultUncaughtExceptionHandler replaces the handler for all threads
						// in the process, not just this one.
						Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						Logger.e("callThread", "Entering callThread");
						while (true) {
							synchronized(callThreadLock) {
								// stopClient sets Stopped, and this check ends the loop on its
								// next pass.
								if (clientStatus == ClientStatus.Stopped) {
									return;
								}
							}
							// Waits in one-second steps until the database is open, because the
							// answers to calls are stored through DBManager.
							if (!DBManager.INSTANCE().isOpen()) {
								Logger.e("callThread", "Database not open, waiting on it...");
								while (!DBManager.INSTANCE().isOpen()) {
									synchronized(callThread) {
										try {
											callThread.wait(1000);
										} catch (InterruptedException e) {
											Logger.printException(e);
										}
									}
								}
								Logger.e("callThread", "Database now open, continuing");
							}

							// When the client is not logged in and no auth token is stored, only
							// calls whose isInitialLogin returns true are moved; the others stay
							// queued.
							boolean onlyLogin = false;
							if (clientStatus != ClientStatus.LoggedIn && CryptPreference.getAuthToken() == null) {
								onlyLogin = true;
							}

							int uncalled = 0;
							// Counts calls already taken but not yet sent; this count limits how
							// many more are taken below.
							for (CallData cd : callingQueue) {
								if (!cd.called) {
									uncalled++;
								}
							}

							synchronized(callQueue) {
								Iterator<CallData> i = callQueue.iterator();
								// Stops once four taken calls are unsent. Example: with none
								// unsent it moves up to four calls (0→1→2→3→4); with four or more
								// already unsent it moves nothing. Skipped calls stay in callQueue
								// because continue bypasses i.remove().
								while (i.hasNext() && uncalled <= 3) {
									CallData d = i.next();
									if (onlyLogin && !d.isInitialLogin()) {
										continue;
									}
									callingQueue.add(d);
									uncalled++;
									i.remove();
								}
							}

							// There is work when a login is due (token stored, not logged in) or
							// when a taken call is unsent; otherwise the thread waits up to 3 s on
							// callQueue, where startCalling's notify can wake it early.
							synchronized(callQueue) {
								boolean needToCall = false;
								if (clientStatus != ClientStatus.LoggedIn && CryptPreference.getAuthToken() != null) {
									needToCall = true;
								} else {
									for (CallData d : callingQueue) {
										if (!d.called) {
											needToCall = true;
											break;
										}
									}
								}
								if (!needToCall) {
									try {
										callQueue.wait(3000);
									} catch (Exception e) {
									}
									continue;
								}
							}

							// Login phase: reached only with a stored token, and it runs before
							// any call is sent.
							if (clientStatus != ClientStatus.LoggedIn && CryptPreference.getAuthToken() != null) {
								Logger.e("callThread", "Not logged in, checking connection...");
								TrayNotification.show("Connecting...", true);

								// Asks resumeServerConnection to start the client when the status
								// is below Connected; the inner loop repeats only if that call
								// throws.
								if (clientStatus.ordinal() < ClientStatus.Connected.ordinal()) {
									while (true) {
										try {
											if (clientStatus.ordinal() < ClientStatus.Connected.ordinal()) {
												Logger.d("Comms", "Reconnecting...");
												resumeServerConnection(false);
											}
											break;
										} catch (Exception e) {
											Logger.d("Comms", "Exception while trying to contact server: " + e.getMessage() + ". Retrying.");
										}
									}

									// Polls every 100 ms for up to 30 s while the status is
									// Connecting; onConnected or onError moves it on.
									long waituntil = System.currentTimeMillis() + 30000;
									while (clientStatus.ordinal() == ClientStatus.Connecting.ordinal() && System.currentTimeMillis() < waituntil) {
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
										}
									}
									// Still not connected: the thread ends and leaves the queues
									// as they are, and the next addCall or startCalling starts a
									// new thread.
									if (clientStatus.ordinal() < ClientStatus.Connected.ordinal()) {
										Logger.e("Comms", "Connection status is " + clientStatus.name() + ", will try again later");
										TrayNotification.show("Unable to connect!", false);
										synchronized(callThreadLock) {
											return;
										}
									}
								}

								Logger.e("callThread", "Connected, starting login...");
								TrayNotification.show("Logging in...", true);

								String auth_token = CryptPreference.getAuthToken();
								Logger.e("Comms", "Auth token before login: " + (auth_token == null ? "none" : "present"));
								// The login answer is handled in onResponse below; meanwhile this
								// thread polls clientStatus to learn the outcome.
								client.loginViaAuthToken(auth_token, new NativeClient.ResponseCallback() {

									@Override
									public void onResponse(Response resp) {
										ResponseCode rcode = getResponseCode(resp.getStatusCode());
										ResponseType rtype = CommunicationManager.getResponseType(rcode);
										// An invalid token drops every queued and taken call and
										// all staged requests, then tells the app the token was
										// revoked; clientStatus is not changed here.
										if (rcode == ResponseCode.ErrorInvalidAuthToken) {
											Logger.e("callThread", "Received invalidAuthToken");
											synchronized(callQueue) {
												callQueue.clear();
											}
											callingQueue.clear();
											StagedRequest.discardAll();
											TrayNotification.dismiss();
											iCryptApp.securityTokenRevoked();
											synchronized(callThreadLock) {
											}
										} else {
											StringBuilder rstring = new StringBuilder();
											rstring.append("Response to login request: ");
											rstring.append(rcode.name());
											rstring.append(" (");
											rstring.append(Integer.toString(resp.getStatusCode()));
											rstring.append(", ");
											rstring.append(rtype.name());
											rstring.append(")");
											Logger.e("Comms", rstring.toString());
											// Success stores the user, device and polling ids, the
											// username and subscription details, then sets
											// LoggedIn, which ends the wait loop below.
											if (rtype == ResponseType.Success) {
												Logger.e("callThread", "Login apparently successful");
												LoginViaAuthTokenResponse r = (LoginViaAuthTokenResponse) resp;
												CryptPreference.setUserId(r.getUserId());
												CryptPreference.setDeviceId(r.getDeviceId());
												CryptPreference.setPollingToken(r.getPollingToken());
												CryptPreference.setUsername(r.getUsername(), CryptPreference.getDisplayUsername());
												iCryptApp.setSubscriptionType(r.getSubscriptionType());
												iCryptApp.setSubscriptionPurchased(r.getPurchaseDate());
												iCryptApp.setSubscriptionExpires(r.getExpirationDate());
												Logger.e("Comms", "NativeClient logged in");
												notifyOnFirstNotification = true;
												clientStatus = ClientStatus.LoggedIn;
											} else if (rtype == ResponseType.ErrorFatal) {
												Logger.e("callThread", "Login apparently failed");
												Logger.e("Comms", rstring.toString());
												reportError(rstring.toString());
												LogOut();
											} else {
												Logger.e("callThread", "Login apparently indeterminate");
											}
										}
									}
								});

								Logger.e("callThread", "Waiting until login is complete...");
								// Waits up to 60 s while the status stays Connected; a successful
								// login sets LoggedIn, and an error or stop sets Disconnected,
								// either of which ends the wait early.
								long waituntil = System.currentTimeMillis() + 60000;
								while (clientStatus.ordinal() == ClientStatus.Connected.ordinal() && System.currentTimeMillis() < waituntil) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
									}
								}
								// Any status below LoggedIn here, including a timeout, ends the
								// thread with the calls still queued.
								if (clientStatus.ordinal() < ClientStatus.LoggedIn.ordinal()) {
									TrayNotification.show("Login failed!", false);
									synchronized(callThreadLock) {
										return;
									}
								}

								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
								}
								Logger.e("callThread", "Login is complete.");

								// After login, a free subscription whose stored key is too large
								// gets the purchase or regenerate prompt.
								onLogin();
							}

							Logger.e("callThread", "Processing outgoing calls");
							// Sends the calls once the client is logged in, or when no login is
							// needed on this pass.
							_doCalling();
							Logger.e("callThread", "Done processing calls, going back for more");
						}
					}
				}, "Comms Background Processing Thread");
				callThread.start();
			}
		}
		// Wakes a call thread that is waiting on callQueue, so a newly added call is picked up
		// without waiting out the 3 s idle timeout.
		synchronized(callQueue) {
			callQueue.notify();
		}
	}

	// Walks callingQueue under its lock. It drops calls that are finished and sends each unsent
	// one after raising the busy count. A call whose call() returns false sent nothing and is
	// finished at once as a success with a null response.
	private void _doCalling() {
		synchronized(callingQueue) {
			Iterator<CallData> i = callingQueue.iterator();
			while (i.hasNext()) {
				CallData d = i.next();
				// A retryable answer leaves responded false and clears called, so the call is not
				// removed here and is sent again below.
				if (d.called && d.responded) {
					i.remove();
					continue;
				}
				if (!d.called) {
					try {
						addBusyCount(1);
						Logger.d("Comms", "Calling '" + d.callId + "'...");
						// Marked as sent before it goes out: the answer may come on another thread
						// before call() returns, and a retryable one clears called again.
						d.called = true;
						if (!d.call(client)) {
							d.responded = true;
							d.onSuccess(null, ResponseCode.Ok);
						}
					} catch (Exception e) {
						// A throwing call() leaves the call unsent, so the next pass tries it
						// again; the busy count raised for it is not lowered here.
						d.called = false;
						Logger.e("Comms", "Crash while calling " + d.callId);
						Logger.printException(e);
					}
				}
			}
		}
	}

	// Acts only on the first call after a login, because it clears the flag before dismissing the
	// tray notice.
	private void dismissLoggingInNotification() {
		if (notifyOnFirstNotification) {
			notifyOnFirstNotification = false;
			TrayNotification.dismiss();
		}
	}

	// Runs every listener registered for the notification's exact class and logs any exception,
	// then schedules a UI refresh in every case, even when no listener matched or one threw.
	public void processNotification(Notification n) {
		try {
			dismissLoggingInNotification();

			if (NotificationListeners != null) {
				List<INotificationListener> notificationListeners = NotificationListeners.get(n.getClass());
				if (notificationListeners != null) {
					for (INotificationListener listener : notificationListeners) {
						listener.processNotification(n);
					}
				}
			}
		} catch (Exception e) {
			Logger.printException(e);
			Logger.e("Comms", "Input Notification exception");
			Logger.printException(e);
		}

		// Outside the try block, so the refresh is scheduled even when a listener fails.
		RefreshAllUI(false);
	}

	// Double-checked lazy creation; only the first caller runs the constructor, which also starts
	// the client.
	public static CommunicationManager INSTANCE() {
		if (INSTANCE == null) {
			synchronized (CommunicationManager.class) {
				if (INSTANCE == null)
					INSTANCE = new CommunicationManager();
			}
		}
		return INSTANCE;
	}

	@Override
	public void update(Observable observable, Object data) {
	}
	
	// Finalizes the message at once when the attachment is already stored; otherwise it queues a
	// download. On success the code picks the session key whose hash equals the SHA-1 hex of our
	// RSA public key, decrypts the content with our private key, stores it under the message's
	// local record, finalizes the message and plays the incoming sound. A fatal failure only
	// finalizes the message.
	private void DownloadAttachment(
			final String messageId, 
			final String attachmentId,
			final String fileExtension, 
			final Message mess,
			final SessionKey[] keys) {
		if (DBManager.INSTANCE().hasAttachment(attachmentId)) {
			// Notify that we received the message
			Conversation.finalizeIncomingMessage(mess.getConversationId(), mess.getMessageId());
		} else {
			addCall(new CallData("DownloadAttachment '" + attachmentId + "'") {
				@Override
				public boolean call(Client client) {
					client.getMessageAttachment(messageId, attachmentId, this);
					return true;
				}

				@Override
				public void onSuccess(Response response, ResponseCode code) {
					if (response instanceof GetMessageAttachmentResponse) {
						GetMessageAttachmentResponse resp = (GetMessageAttachmentResponse) response;
						String content = resp.getContentBase64();

						// The sender encrypted one session key per recipient key and labels each
						// with the lowercase hex SHA-1 of that key, so hashing our own public key
						// finds our copy.
						byte[] public_key = CryptPreference.getRsaPublicKey();
						byte[] encrypt_key = null;
						byte[] hash = NativeEnvelope
								.sha1(public_key);
						String hashString = DatabaseSyncManager
								.bytesToHex(hash).toLowerCase();

						// If several keys share the hash, the last one wins; if none matches,
						// encrypt_key stays null and nothing below runs, so the message is not
						// finalized here.
						for (SessionKey sessionKey : keys) {
							if (sessionKey.getPublicKeyHash()
									.equals(hashString)) {
								encrypt_key = Base64.decode(
										sessionKey.getKeyData(), Base64.DEFAULT);
							}
						}

						byte[] values = Base64.decode(content, Base64.DEFAULT);

						if (encrypt_key != null) {
							// A null result means decryption failed and is logged.
							byte[] result = NativeEnvelope.decrypt(
									CryptPreference.getRsaPrivateKey(),
									encrypt_key, values);
							if (result == null) {
								Logger.e("DownloadAttachment", "failed to decrypt attachment " + attachmentId);
							}
							
							Conversation.MessageProxy p = Conversation.getMessageFromAny(messageId);
							if (p == null) {
								Logger.e("DownloadAttachment", "Can't find message " + messageId + " in database, can't add attachment");
							} else {
								DBManager.INSTANCE().addAttachment(attachmentId, result, fileExtension, p.getMessageRecordId());
							}

							// Notify that we received the message
							Conversation.finalizeIncomingMessage(mess.getConversationId(), mess.getMessageId());
							
							playIncomingMessageSound();
						}
					}
				}
				
				@Override
				public void onFailure(Response response, ResponseCode code) {
					// Notify that we received the message
					Conversation.finalizeIncomingMessage(mess.getConversationId(), mess.getMessageId());
				}
			});
		}

	}

	// Send Message
	private void SendMessage(String origtext, long[] contactId, String conversationId, Activity activity, List<AttachmentModel> attachs, long messageLocalID, long attachID, int selfDestructSeconds) {
		// Null or empty text becomes a single space, and the text is always encrypted as data
		// block 0.
		String text = (origtext == null || origtext.isEmpty()) ? " " : origtext;
		List<byte[]> keys = DBManager.INSTANCE().getContactPublicKey(contactId);

		// EnvelopeMessage
		EnvelopeMessage m = new EnvelopeMessage();
		AttachmentModel[] attachmentArray = null;
		if (attachs != null) {
			attachmentArray = attachs.toArray(new AttachmentModel[attachs.size()]);
		}
		
		// Keys of the user's own other devices are appended after the recipients' keys. Example:
		// two recipient keys and one own key give allKeys of length 3, with the own key at index
		// 2.
		byte[][] myOtherDeviceKeys = DBManager.INSTANCE().getMyPublicKeys();
		byte[][] allKeys = new byte[keys.size() + myOtherDeviceKeys.length][];
		for (int i = 0; i != keys.size(); i++) {
			allKeys[i] = keys.get(i);
		}
		System.arraycopy(myOtherDeviceKeys, 0, allKeys, keys.size(), myOtherDeviceKeys.length);
		
		m.setKeys(allKeys);

		Logger.d("sendMessage", "Keys for encryption: " + allKeys.length);
		for (int n = 0; n != allKeys.length; n++) {
			Logger.d("sendMessage", "  " + DatabaseSyncManager.bytesToHex(NativeEnvelope.sha1(allKeys[n])).toLowerCase(Locale.US) + " (" + allKeys[n].length + " bytes)");
		}

		// An empty array rather than null when there are no attachments, so the request always
		// carries an attachment array.
		Attachment[] attachments = new Attachment[] {};
		byte[][] encryptData = null;
		if (attachmentArray != null && attachmentArray.length > 0) {
			attachments = new Attachment[attachmentArray.length];
			// Block 0 holds the text and block i+1 holds attachment i. Example: two attachments
			// give three data blocks, at indexes 0, 1 and 2.
			encryptData = new byte[attachmentArray.length + 1][];
			try {
				encryptData[0] = text.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				Logger.printException(e);
			}
			int index = 1;
			byte[] content;
			SimpleDateFormat df;
			for (int i = 0; i < attachmentArray.length; i++) {
				attachments[i] = new Attachment();
				AttachmentModel temp = attachmentArray[i];
				attachments[i].setFileExtension(temp.getType());
				attachments[i].setFileName("");
				// A new formatter per attachment with the default locale; both dates are set to
				// now.
				df = new SimpleDateFormat(DBManager.ATTACHMENT_DATE_FORMAT);
				attachments[i].setDateCreated(df.format(new Date()));
				attachments[i].setDateModified(df.format(new Date()));
				// Image attachments send their full content, while other types send their byte
				// content; the file size recorded is the length of whichever one is sent.
				if (temp.getType().contentEquals(DBManager.ATTACHMENT_IMAGE_TYPE)) {
					content = temp.getFullContent();	
					attachments[i].setFileSize(String.valueOf(temp.getFullContent().length));
				
				} else {
					content = temp.getByteContent();
					attachments[i].setFileSize(String.valueOf(temp.getByteContent().length));
				}
				encryptData[index] = content;
				index++;
			}
			m.setData(encryptData);
		} else {
			try {
				m.setData(new byte[][] { text.getBytes("utf-8") });
			} catch (UnsupportedEncodingException e) {
				Logger.printException(e);
			}
		}

		// The loop below pairs cryptedKeys[i] with allKeys[i], so it relies on the envelope
		// returning one encrypted session key per input key, in input order.
		EnvelopeMessage cipher = NativeEnvelope.encrypt(m);
		// set attachments
		if (attachments != null && attachments.length > 0) {
			// Cipher block i (i ≥ 1) becomes the Base64 content of attachment i-1, while block 0,
			// the encrypted text, is sent separately as the message content.
			for (int i = 1; i < cipher.getData().length; i++) {
				byte[] encryptedValues = cipher.getData()[i];
				attachments[i - 1].setContentBase64(Base64.encodeToString(encryptedValues, Base64.DEFAULT));
			}
		}

		byte[][] cryptedKeys = cipher.getKeys();
		SessionKey[] sessionKeys = new SessionKey[cryptedKeys.length];

		Logger.d("sendMessage", "Encrypting message to " + allKeys.length + " keys:");
		for (int i = 0; i < cryptedKeys.length; i++) {
			String hexPublicKeyHash = DatabaseSyncManager.bytesToHex(NativeEnvelope.sha1(allKeys[i])).toLowerCase();
			String sessionKeyBody = Base64.encodeToString(cryptedKeys[i], Base64.DEFAULT);
			Logger.d("sendMessage", "  " + hexPublicKeyHash);

			SessionKey key = new SessionKey();
			key.setKeyData(sessionKeyBody);
			key.setPublicKeyHash(hexPublicKeyHash);
			sessionKeys[i] = key;
		}

		// encryptData is non-null only when attachments were encrypted, so it is passed on as the
		// isAttachment flag.
		sendMessageToServer(Base64.encodeToString(cipher.getData()[0], Base64.DEFAULT),
				text, contactId, conversationId, sessionKeys, attachments,
				attachs, messageLocalID, activity, encryptData != null,
				attachID, selfDestructSeconds);
	}
	
	// Queues the send of an encrypted message. On success it links the server id to the local
	// record, marks the message Sent and decrypted, starts its self-destruct countdown, saves it
	// and refreshes the conversation. On any fatal answer it shows the purchase prompt: buying
	// resends with the same arguments, and waiting marks the message NotSent and sets it to
	// self-destruct in a day.
	public void sendMessageToServer(
			final String content, 
			final String text,
			final long[] contactId, 
			final String conversationId,
			final SessionKey[] sessionKeys, 
			final Attachment[] attach,
			final List<AttachmentModel> attachs,
			final long messageRecordID, 
			final Activity activity, 
			final boolean isAttachment,
			final long attachmentId, 
			final int selfDestructSeconds) {

		Logger.d("Comms", "Before sending message record ID " + messageRecordID);
		Logger.e("Comms", "Before sending message to server");
		addCall(new CallData("SendMessageToServer, conversation '" + conversationId + "'") {
			@Override
			public boolean call(Client client) {
				client.sendMessage(content, conversationId, sessionKeys, attach, selfDestructSeconds, this);
				return true;
			}

			@Override
			public void onSuccess(Response response, ResponseCode code) {
				if (response instanceof SendMessageResponse) {
					SendMessageResponse resp = (SendMessageResponse) response;
					StringBuilder rstring = new StringBuilder();
					rstring.append("Response to message recordID ");
					rstring.append(messageRecordID);
					rstring.append(": ");
					rstring.append(code.name());
					rstring.append(" (");
					rstring.append(Integer.toString(resp.getStatusCode()));
					rstring.append(")");
					Logger.e("Comms", rstring.toString());
					Logger.d("Comms", rstring.toString());
					final String messageServerId = resp.getMessageId();

					// The local record id arrives as a long and is narrowed to int for the
					// conversation lookups.
					Conversation.assignServerIdToMessage((int) messageRecordID, messageServerId, conversationId);
					Conversation conv = Conversation.get(conversationId);
					if (conv != null) {
						Conversation.MessageProxy message = Conversation.getMessageFromAny((int) messageRecordID);
						// For an attachment message, the stored attachment is updated with the
						// message now that it has a server id.
						if (isAttachment && message != null) {
							DBManager.INSTANCE().updateMessageContent(attachmentId, message.get());
						}
						if (message != null) {
							Conversation.updateMessageStatus(message.get().id(), com.evronex.models.Message.MessageStatus.Sent);
							Conversation.markMessageDecrypted(message.get().id());
							message.get().setSelfDestructLifespan(selfDestructSeconds);
							message.get().startSelfDestructCountdown(false);
							Conversation.saveMessage(message.get());
						}
						ConversationChange.conversationUpdated(conversationId);
					}
				} else {
					Logger.e("Comms", "Response isn't a SendMessageResponse?!");
				}
			}
			
			@Override
			public void onFailure(Response response, ResponseCode code) {
				Buy.ask(new Buy.OnBuy() {
					@Override
					public void onSuccess() {
						sendMessageToServer(
							content, text, contactId, conversationId, sessionKeys, attach, attachs,
							messageRecordID, activity, isAttachment, attachmentId, selfDestructSeconds);
					}
					
					@Override
					public void onFailure() {
						MessageID id = MessageID.fromRecordID((int) messageRecordID);
						
						Conversation.updateMessageStatus(id, com.evronex.models.Message.MessageStatus.NotSent);
						
						Calendar c = Calendar.getInstance();
						c.setTime(new Date());
						// 24 * 3600 seconds is 86400 s, so the unsent message self-destructs one
						// day from now.
						c.add(Calendar.SECOND, 24 * 3600);
						Conversation.setSelfDestruct(id, c.getTime(), true);
						ConversationChange.conversationUpdated(conversationId);
					}
				}, iCryptApp.getCurrentActivity().getResources().getString(R.string.message_limit_buy), "Buy", "Wait for Reset");
			}
		});
	}

	// Saves the message locally first, then stores each attachment with the server id "0" against
	// the message's record. attachID ends up as the id of the last attachment stored, and -1
	// without attachments. Example: two attachments give the second one's local id.
	public void sendMessageToContact(MessageID id, final String text, final long[] contactId, final Activity activity, final List<AttachmentModel> attachments,
			final int selfDestructSeconds) {
		String timeSent = DBManager.formatDate(new Date(), true);
		Conversation.addMessage(id, null, text, timeSent, null, false, 0, attachments == null ? 0 : attachments.size(), false);
		Logger.e("Comms", "Message added to Database. ID: " + String.valueOf(id.getRecordId()));
		long attachID = -1;
		if (attachments != null) {
			for (AttachmentModel a : attachments) {
				attachID = DBManager.INSTANCE().addAttachment("0", a, id.getRecordId());
			}
		}
		_sendMessageToContact(id, text, contactId, activity, attachments, attachID, selfDestructSeconds);
	}

	// Rebuilds the recipient ids from the conversation participants' user names and re-attaches at
	// most one attachment, the message's own, when its id is above zero; it then sends again with
	// the stored self-destruct lifespan.
	public void resendMessage(com.evronex.models.Message message, Activity activity) {
		Collection<String> participants = Conversation.get(message.id().getConversationId()).getParticipants();
		long[] contactIDs = new long[participants.size()];
		int i = 0;
		for (String p : participants) {
			contactIDs[i++] = DBManager.INSTANCE().getContactIdByUserName(p);
		}
		List<AttachmentModel> attachments = null;
		final long attachID = message.getAttachmentId();
		if (attachID > 0) {
			attachments = new ArrayList<AttachmentModel>();
			attachments.add(DBManager.INSTANCE().getAttachmentByAttachmentLocalId(attachID));
		}
		_sendMessageToContact(message.id(), message.getMessageText().toString(), contactIDs, activity, attachments, attachID, message.getSelfDestructLifespan());
	}

	// Plays the send sound first, then waits for any missing recipient keys before encrypting and
	// sending; exceptions are only logged.
	private void _sendMessageToContact(final MessageID id, final String text, final long[] contactId, final Activity activity, final List<AttachmentModel> attachments, final long attachID,
			final int selfDestructSeconds) {
		try {
			Logger.e("Comms", "Start sending message");
			CommunicationManager.playSound(activity, R.raw.send_message_sound);
			requestMissingKeys(contactId, new OnAllKeysDelivered() {
				public void call() {
					SendMessage(text, contactId, id.getConversationId(), activity, attachments, id.getRecordId(), attachID, selfDestructSeconds);
				}
			});
		} catch (Exception e) {
			Logger.printException(e);
			Logger.e("Comms", "Error updating key for contact before sending");
			Logger.printException(e);
		}
	}

	// Runs fn at once on the caller's thread when every contact already has a stored key.
	// Otherwise a new thread queues one key request per contact without a key and counts the
	// answers; fn runs once, when the last success or fatal failure arrives. Example: three
	// contacts with one missing key give pending = 1, so fn runs after that single answer.
	public void requestMissingKeys(final long[] localContactIds, final OnAllKeysDelivered fn) {
		final List<Long> requests = new ArrayList<Long>();
		for (long id : localContactIds) {
			List<byte[]> keys = DBManager.INSTANCE().getContactPublicKey(id);
			if (keys.isEmpty()) {
				requests.add(id);
			}
		}
		if (requests.isEmpty()) {
			fn.call();
		} else {
			new Thread(new Runnable() {

				// Guards pending because answers may arrive on different threads; a retryable
				// answer is resent rather than counted.
				final Object sync = new Object();
				int pending = requests.size();

				public void run() {
					Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
					for (int i = 0; i < requests.size(); i++) {
						final String id = DBManager.INSTANCE().getContactServerIdByLocalId(requests.get(i));
						addCall(new CallData("GetContactPublicKeys(" + id + ")") {

							@Override
							public boolean call(Client client) {
								client.getContactPublicKeys(id, this);
								return true;
							}

							@Override
							public void onSuccess(Response response, ResponseCode code) {
								PublicKey[] key = ((GetContactsPublicKeysResponse) response).getKeys();
								for (PublicKey aKey : key) {
									byte[] keydata = Base64.decode(aKey.getKeyData(), Base64.DEFAULT);
									// Empty key data is skipped, so the contact may still have no
									// key when fn runs.
									if (keydata.length > 0)
										DBManager.INSTANCE().insertContactPublicKey(DBManager.INSTANCE().getContactRecordIdFromContactId(id), aKey.getDeviceId(), keydata);
								}
								received();
							}

							@Override
							public void onFailure(Response response, ResponseCode code) {
								// A failure also counts as an answer, so fn runs even if this
								// contact's keys could not be fetched.
								received();
							}

							void received() {
								synchronized(sync) {
									--pending;
									if (pending == 0)
										fn.call();
								}
							}
						});
					}
				}
			}, "GetContactPublicKeys").start();
		}
	}

	// Marks a received message as read.
	public void markMessageSeen(com.evronex.models.Message message) {
		markMessageSeenOrUndecryptable(message, false);
	}

	// Builds a Message carrying only the server id and an empty sender, then marks it
	// undecryptable.
	public void markMessageUndecryptable(String messageServerId) {
		com.evronex.models.Message msg = new com.evronex.models.Message(messageServerId);
		msg.setSender("");
		markMessageSeenOrUndecryptable(msg, true);
	}

	// A read mark is skipped for messages already read, while an undecryptable mark always
	// proceeds. Own messages are never marked; otherwise the status changes, the self-destruct
	// countdown starts and a seen request is staged for the server.
	private void markMessageSeenOrUndecryptable(com.evronex.models.Message message, boolean undecryptable) {
		if (undecryptable || !Conversation.isMessageRead(message.id().getServerId())) {
			if (!message.isMine()) {
				Conversation.updateMessageStatus(message.id(), undecryptable ? com.evronex.models.Message.MessageStatus.Undecryptable : com.evronex.models.Message.MessageStatus.Read);
				message.startSelfDestructCountdown(false);
				StagedRequest.markMessageSeen(message.id().getServerId(), undecryptable);
			}
		}
	}

	// Update User Info
	public void updateUserInfo(final String userName, final String firstName, final String lastName, final String email, final String facebookId, final String gplusId,
			final byte[] userImage, final Boolean disableOnlineStatus, final Boolean disableMessageRead, final Boolean disableMessageReceived) {
		// Registers the operation under a new UUID so that a popup appears after 15 s unless
		// success removes the UUID first. A fatal failure leaves the UUID in place. Null arguments
		// are passed on as null, and the Boolean flags are sent as the strings "true" or "false".
		final UUID uuid = INSTANCE().setServerDoingProcessStatus(true);
		addCall(new CallData("UpdateUserInfo") {
			@Override
			public boolean call(Client client) {
				client.editUser(userName, firstName, lastName, email, facebookId, gplusId,
						userImage == null ? null : Base64.encodeToString(userImage, Base64.DEFAULT),
						disableOnlineStatus == null ? null : disableOnlineStatus ? "true" : "false",
								disableMessageRead == null ? null : disableMessageRead ? "true" : "false",
										disableMessageReceived == null ? null : disableMessageReceived ? "true" : "false", this);
				return true;
			}

			@Override
			public void onSuccess(Response response, ResponseCode code) {
				INSTANCE().setServerDoingProcessStatus(false, uuid);
				Logger.e("Comms", "Updated User. Response code:" + code.name());
			}
		});
	}

	/****************************************************************
	 * 
	 * update user info partially (or completely) Param 3 method calls first
	 * with optional (nullable) values
	 * 
	 ****************************************************************/

	public void updatePrivacySettings(
			Boolean userNeedHide,
			Boolean messageSeenNeedHide, 
			Boolean messageDeliverNeedHide) {
		
		// userNeedHide maps to disableOnlineStatus, messageSeenNeedHide to disableMessageRead and
		// messageDeliverNeedHide to disableMessageReceived; all profile fields are null.
		updateUserInfo(null, null, null,
				null, null, null,
				null, userNeedHide, messageSeenNeedHide,
				messageDeliverNeedHide);
	}

	public void updateAvatar(byte[] userImage) {

		// Only the avatar is set; updateUserInfo Base64-encodes it when the call is made.
		updateUserInfo(null, null, null,
				null, null, null,
				userImage, null, null,
				null);
	}
	
	// Queues a rename of one contact; a fatal answer is shown as a toast as well as logged.
	public void updateContactInfo(final String contactServerId, final String newCustomName) {
		addCall(new CallData("UpdateContactInfo(" + contactServerId + ")") {
			@Override
			public boolean call(Client client) {
				client.editContact(contactServerId, newCustomName, this);
				return true;
			}

			@Override
			public void onSuccess(Response response, ResponseCode code) {
				Logger.d("updateContactInfo", "Updated contact custom name to '" + newCustomName + "', response code " + code.name());
				Logger.e("Comms", "Updated contact custom name, response code " + code.name());
			}

			@Override
			public void onFailure(Response response, ResponseCode code) {
				reportError("Updated contact custom name failed, response code " + code.name());
				Logger.e("updateContactInfo", "Updated contact custom name failed, response code " + code.name());
				Logger.e("Comms", "Updated contact custom name failed, response code " + code.name());
			}
		});
	}

	// Debounces UI refreshes. Each call pushes the deadline to now plus 250 ms, and one thread
	// sleeps until the deadline stops moving, then fires a single conversation update. Example:
	// calls at t = 0 and t = 100 ms set the deadline to 350; the thread wakes at 250, sees 350,
	// sleeps 100 ms more and fires once.
	public void RefreshAllUI(boolean refreshConversationActivities) {
		synchronized(delayedRefreshLock) {
			doDelayedRefreshAfter = System.currentTimeMillis() + cRefreshUIDelayInMilliseconds;
			if (refreshConversationActivities)
				delayedRefreshConversationsToo = true;
			if (delayedRefreshThread == null || !delayedRefreshThread.isAlive()) {
				delayedRefreshThread = new Thread(new Runnable() {
					public void run() {
						Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
						long waituntil;
						synchronized(delayedRefreshLock) {
							waituntil = doDelayedRefreshAfter;
						}

						// Wait until the waiting timer has expired.
						long now = System.currentTimeMillis();
						// Re-reads the deadline after each sleep, because RefreshAllUI calls
						// during the sleep move it later.
						while (now < waituntil) {
							try {
								Thread.sleep(waituntil - now);
							} catch (InterruptedException e) {
							}
							synchronized(delayedRefreshLock) {
								waituntil = doDelayedRefreshAfter;
							}
							now = System.currentTimeMillis();
						}
						synchronized(delayedRefreshLock) {
							delayedRefreshConversationsToo = false;
						}
						ConversationChange.conversationUpdated(null);
						synchronized(delayedRefreshLock) {
							// doDelayedRefreshAfter unboxes, so this is a numeric comparison;
							// equal means no request came during the refresh, and the thread ends.
							if (doDelayedRefreshAfter == waituntil)
								return;
						}
						// A request came in during the refresh, so run() starts over with the new
						// deadline on the same thread.
						run();
					}
				}, "RefreshAllUI");
				delayedRefreshThread.start();
			}
		}
	}

	// Clears stored preferences, asks the client to stop (deferred if calls are outstanding),
	// deletes the database and discards staged requests. A forced restart then drops the old
	// client and zeroes the busy count, after which the splash screen opens; exceptions are only
	// logged.
	public void LogOut() {
		try {
			CryptPreference.deleteAllInfo();
			stopClient();

			DBManager dbManager = DBManager.INSTANCE();
			dbManager.deleteDatabase();
			
			StagedRequest.discardAll();
			resumeServerConnection(true);

			Intent startScreen = new Intent(iCryptApp.getCurrentActivity(), DlgSplashScreen.class);
			iCryptApp.getCurrentActivity().startActivity(startScreen);
		} catch (Exception e) {
			Logger.printException(e);
			Logger.e("Comms", "Log out error");
			Logger.printException(e);
		}
	}

	// Queues the account removal; success logs out, and a fatal answer shows a dialog with the
	// code on the given activity's UI thread.
	public void DeleteAccount(final Activity activity, final String password) {
		addCall(new CallData("removeThisAccount") {
			@Override
			public boolean call(Client client) {
				client.removeThisAccount(password, this);
				return true;
			}

			@Override
			public void onSuccess(Response response, ResponseCode code) {
				LogOut();
			}

			@Override
			public void onFailure(Response response, final ResponseCode code) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder b = new AlertDialog.Builder(activity);
						b.setMessage("Failed to delete account! Error code was '" + code.toString() + "'");
						b.setPositiveButton("OK", null);
						b.show();
					}
				});
			}
		});
	}

	// Change Password
	public void ChangePassword(final Activity activity, final String oldPassword, final String newPassword) {
		// Queues the password change and reports either outcome in a dialog on the activity's UI
		// thread.
		addCall(new CallData("changePassword") {

			@Override
			public boolean call(Client client) {
				client.passwordChange(oldPassword, newPassword, this);
				return true;
			}

			@Override
			public void onSuccess(Response response, ResponseCode code) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder b = new AlertDialog.Builder(activity);
						b.setMessage("Account password successfully changed.");
						b.setPositiveButton("OK", null);
						b.show();
					}
				});
			}

			@Override
			public void onFailure(Response response, final ResponseCode code) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder b = new AlertDialog.Builder(activity);
						b.setMessage("Failed to change account password! Error code was '" + code.toString() + "'");
						b.setPositiveButton("OK", null);
						b.show();
					}
				});
			}
		});
	}

	// Silent mode plays nothing and vibrates only if the vibrate preference is on. Vibrate mode
	// always vibrates. Normal mode plays the raw resource, releases the player when playback
	// completes, and vibrates only with the preference on.
	public static void playSound(Context context, int music) {
		try {
			boolean vibrate = false;
			if (CryptPreference.getVibrateStatus()) {
				vibrate = true;
			}
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			switch (am.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				Logger.i("MyApp", "Silent mode");
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				Logger.i("MyApp", "Vibrate mode");
				vibrate = true;
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				MediaPlayer mediaPlayer = MediaPlayer.create(context, music);
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mediaPlayer.start();
				break;
			}
			if (vibrate) {
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				if (v.hasVibrator()) {
					// Pattern: wait 0 ms, vibrate 100 ms, pause 1000 ms; -1 plays it once without
					// repeating.
					long[] pattern = { 0, 100, 1000 };
					v.vibrate(pattern, -1);
				}
			}

		} catch (Exception e) {
			Logger.printException(e);
			Logger.e("Comms", "Playing sound error");
		}
	}

	// Restarts the client only when the status is below Connected, unless forced, and then marks
	// unanswered calls for sending again; exceptions are only logged.
	public void resumeServerConnection(boolean force) {
		try {
			if (clientStatus.ordinal() < ClientStatus.Connected.ordinal() || force) {
				Logger.e("Comms", "Resuming server connection, " + new Date().toString());
				startClient(force);
				restartCalling();
			}
		} catch (Exception e) {
			Logger.printException(e);
			Logger.e("Comms", "resuming server error");
			Logger.printException(e);
		}
	}

	// True for Connected and for LoggedIn.
	public boolean isConnected() {
		return clientStatus.ordinal() >= ClientStatus.Connected.ordinal();
	}

	// Enabling registers the stored push token only when no registration status is saved.
	// Disabling always sends "-" as the token. On a registered answer, a token of length one or
	// less clears the saved status, and a longer one saves "registered". Example: disabling sends
	// "-", whose length is 1, so the status is cleared and a later enable registers again.
	public void registerForPushNotifications(boolean enable) {
		String tokenStatus = CryptPreference.getPushTokenStatus();
		if (tokenStatus == null || !enable) {
			String pushDeviceToken = enable ? CryptPreference.getPushDeviceToken() : "-";
			if (pushDeviceToken != null) {
				final String token = pushDeviceToken;
				addCall(
						new CallData("RegisterForPushNotifications") {
							@Override
							public boolean call(Client client) {
								client.registerCurrentDeviceForPushNotifications(token, this);
								return true;
							}

							@Override
							public void onSuccess(Response response, ResponseCode code) {
								Logger.d("GCM Registration on Crypt Server:", "Status Code: " + code.name());
								if (code == ResponseCode.CurrentDeviceRegisteredForPushNotifications) {
									CryptPreference.setPushTokenStatus(token.length() <= 1 ? null : "registered");
								}
							}
						});
			}
		}
	}

	// True for Stopped and for Disconnected.
	public boolean isServerStopped() {
		return clientStatus.ordinal() <= ClientStatus.Disconnected.ordinal();
	}

	// Sends at most one typing notice per 3 s and ignores null or empty ids. Example: keystrokes
	// at 0, 1000 and 3200 ms queue notices at 0 and 3200 only; because the field starts at 0, the
	// first keystroke always sends.
	public void userIsTyping(final String conversationId) {
		long now = System.currentTimeMillis();
		if (now - lastUserIsTypingSent >= 3000L && conversationId != null && !conversationId.isEmpty()) {
			lastUserIsTypingSent = now;
			addCall(new CallData("UserIsTyping(" + conversationId + ")") {
				@Override
				public boolean call(Client client) {
					client.userIsTypingMessage(conversationId, this);
					return true;
				}
			});
		}
	}

	// Plays only while the app is in the foreground, and then at most once per 3 s.
	public void playIncomingMessageSound() {
		int sound = -1;
		if (!iCryptApp.getInBackground()) {
			sound = R.raw.gentle_reminder;
		}

		if (sound >= 0) {
			long now = System.currentTimeMillis();
			if (now - lastIncomingMessagePlayed > cMinimumMillisecondsBetweenIncomingMessageSounds) {
				lastIncomingMessagePlayed = now;
				playSound(iCryptApp.getCurrentActivity(), sound);
			}
		}
	}

	// Builds the single callback shared by every Client: it tracks connection state, restarts the
	// client after stops, and hands incoming messages and notifications to the sync manager.
	public void initClientCallback() {
		try {
			// Init Client Callback
			clientCallback = new Client.ClientCallback() {

				// A TimerTask can be scheduled only once, and onStopped schedules it only when it
				// first creates restartServerTimer.
				public TimerTask restartServerThread = new
						TimerTask() {
							@Override
							public void run() {
								Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

								// Restarts only a Disconnected client; after stopClient the status
								// is Stopped and the timer leaves it alone.
								if (clientStatus == ClientStatus.Disconnected) {
									try {
										startClient();
										restartCalling();
									} catch (Exception e) {
										Logger.printException(e);
									}
								}
							}
						};

				@Override
				public void onError(int errorType) {
					// Outstanding calls are no longer counted and a deferred stop is dropped; the
					// numeric error type is mapped to a name only for the log.
					clientStatus = ClientStatus.Disconnected;
					synchronized(busyCountLock) {
						busyCount = 0;
						busyCountStopPending = false;
					} // reset whatever we were doing
					dismissLoggingInNotification();
					String errorString;
					switch (errorType) {
					case 0:
						errorString = "ResolveError";
						break;
					case 1:
						errorString = "ConnectError";
						break;
					case 2:
						errorString = "HandshakeError";
						break;
					case 3:
						errorString = "ReadError";
						break;
					case 4:
						errorString = "WriteError";
						break;
					default:
						errorString = "UnknownError";
						break;
					}
					Logger.e("Comms", "NativeClient ERROR (" + errorString + "), connection terminated.");
				}

				@Override
				public void onConnected() {
					// Resets the stop count and the restart period, then starts the call thread,
					// which logs in because the status is now only Connected.
					errorsCount = 0;
					clientStatus = ClientStatus.Connected;
					restartSecondsDelay = 10;
					Logger.d("Comms", "NativeClient connected");
					startCalling();
					iCryptApp.clientStatusChanged("connect");
				}

				@Override
				public void onStopped() {
					CommunicationManager.INSTANCE().clientStatus = ClientStatus.Disconnected;
					Logger.e("Comms", "Native Client Stopped");
					iCryptApp.clientStatusChanged("onstop");
					dismissLoggingInNotification();

					// Example: at the twelfth stop without a connect, the period becomes 60 s;
					// this applies only when the timer is scheduled below, which happens just
					// once.
					errorsCount ++;
					
					// Server stopped - Wait 60 seconds and try again. - This is in case some temp server problem
					if (errorsCount == 12) {
						restartSecondsDelay = 60;
					}

					// Try to restart server
					try {					
						// schedule the timer, to wake up every 10 or 60 seconds
						if (restartServerTimer == null) {
							restartServerTimer = new Timer();
							// Example: with a period of 10, the first restart attempt comes after
							// 10000 ms and then repeats every 10000 ms.
							restartServerTimer.schedule(restartServerThread, restartSecondsDelay * 1000, restartSecondsDelay * 1000);
						}
					} catch (Exception e) {
						Logger.printException(e);
						Logger.e("Comms", "On Stopped thread error");
						Logger.printException(e);
					}

					Logger.e("Comms", "NativeClient Stopped Fully");
				}

				@Override
				public void onNotification(Notification notification) {
					Logger.d("Comms", "New notification, type " + notification.getClass().toString() + ". Time: " + notification.getTimeSent());
					// Notifications are handed to DatabaseSyncManager, which feeds them on to
					// processNotification, and a 100 ms pause follows on this callback thread.
					DatabaseSyncManager.INSTANCE().addNotification(notification);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Logger.printException(e);
					}
				}

				// Each attachment is downloaded on its own, and every download finalizes the
				// message; a message without attachments is finalized at once.
				private void downloadAttachments(Message message) {
					final Attachment[] ats = message.getAttachments();
					if (ats != null && ats.length > 0) {
						for (Attachment at : ats) {
							DownloadAttachment(message.getMessageId(), at.getAttachmentId(), at.getFileExtension(), message, message.getKeys());
						}
					} else {
						Conversation.finalizeIncomingMessage(message.getConversationId(), message.getMessageId());
					}
				}

				// Handles three message kinds. A NewMessage from another user is stored at once if
				// the sender's key is known; otherwise the sender's public keys are fetched first.
				// A YourMessage and a ReadMessage go to processMessage with different flag sets,
				// and every kind then downloads its attachments. Other kinds are ignored.
				public void onMessage(final Message message) {
					final int attachmentCount = message.getAttachments() != null ? message.getAttachments().length : 0;
					if (message instanceof NewMessage) {
						Logger.d("Comms", "NewMessage. Sender: " + message.getSenderUsername() + ", message ID: " + message.getMessageId() + ", time:" + message.getTimeSent());

						final boolean senderKeyKnown = DBManager.INSTANCE().existsKeyForContactByName(message.getSenderUsername());
						if (senderKeyKnown) {
							DatabaseSyncManager.INSTANCE().AddNewMessage(message, null);
							downloadAttachments(message);
						} else {
							// If the key request fails fatally, only the default onFailure runs,
							// so the message is not stored.
							addCall(new CallData("GetUserPublicKeys(" + message.getSenderUsername() + ")") {
								@Override
								public boolean call(Client client) {
									client.getUserPublicKeys(message.getSenderUsername(), this);
									return true;
								}

								@Override
								public void onSuccess(Response response, ResponseCode code) {
									GetUserPublicKeysResponse resp = (GetUserPublicKeysResponse) response;
									DatabaseSyncManager.INSTANCE().AddNewMessage(message, resp.getKeys());
									downloadAttachments(message);
								}
							});
						}
					} else if (message instanceof YourMessage) {
						Logger.d("Comms", "YourMessage. Sender: " + message.getSenderUsername() + ", message ID: " + message.getMessageId() + ", time:" + message.getTimeSent());

						DatabaseSyncManager.INSTANCE().processMessage(message, "", message.getTimeSent(), message.getSelfDestructTime(), message.getMessageId(), message.getConversationId(), true,
								false, false, false, attachmentCount, false);
						downloadAttachments(message);
					} else if (message instanceof ReadMessage) {
						// Mark message as Read
						Logger.d("Comms", "ReadMessage. Sender: " + message.getSenderUsername() + ", message ID: " + message.getMessageId() + ", time:" + message.getTimeSent());

						ReadMessage readMessage = (ReadMessage) message;
						DatabaseSyncManager.INSTANCE().processMessage(readMessage, readMessage.getSenderUsername(), readMessage.getTimeSent(), readMessage.getSelfDestructTime(),
								readMessage.getMessageId(), readMessage.getConversationId(), false, false, false, false, attachmentCount, true);
						downloadAttachments(message);
					}
				}
			};
		} catch (Exception e) {
			Logger.printException(e);
			Logger.e("Comms", "Init Client Callback error");
			Logger.printException(e);
		}
	}

	// Seeds RSA key generation with 1024 bytes from SecureRandom at the app's key size, stores the
	// private key, public key and size in preferences, then stages an upload of the new public
	// key; exceptions are only logged.
	public void generateNewPublicKey() {
		try {
			SecureRandom rnd = new SecureRandom();
			byte[] randomData = new byte[1024];
			rnd.nextBytes(randomData);
			final int bits = iCryptApp.getGenerateKeySize();
			final KeyPair keyPair = NativeEnvelope.generateRSAKey(randomData, bits);
			CryptPreference.setRsaPrivateKey(keyPair.getPrivateKey());
			CryptPreference.setRsaPublicKey(keyPair.getPublicKey());
			CryptPreference.setRsaKeySize(bits);

			StagedRequest.updatePublicKey();
		} catch (Exception e) {
			Logger.printException(e);
			Logger.e("Comms", "Generating new public key error");
			Logger.printException(e);
		}
	}

	// Stages an upload of the public key already stored in preferences.
	public void resendPublicKey() {
		KeyPair keyPair = new KeyPair();
		keyPair.setPrivateKey(CryptPreference.getRsaPrivateKey());
		keyPair.setPublicKey(CryptPreference.getRsaPublicKey());

		StagedRequest.updatePublicKey();
	}

	// Fetches the current user's avatar by canonical username and stores the decoded bytes only
	// when the answer's Base64 string is non-empty; without a stored username it does nothing.
	public void downloadAvatar() {
		String username = CryptPreference.getCanonicalUsername();
		if (username != null) {
			addCall(new CallData("DownloadAvatar") {
				@Override
				public boolean call(Client client) {
					client.getUserAvatar(username, this);
					return true;
				}

				@Override
				public void onSuccess(Response response, ResponseCode code) {
					if (response instanceof GetUserAvatarResponse) {
						GetUserAvatarResponse avatarResponse = (GetUserAvatarResponse) response;
						if (!avatarResponse.getAvatarBase64().isEmpty()) {
							Logger.e("Comms", "BEFORE DECODING BASE64");
							byte[] avatarBytes = Base64.decode(avatarResponse.getAvatarBase64(), Base64.DEFAULT);
							CryptPreference.setAvatar(avatarBytes);
						}
					}
				}
			});
		}
	}

	// Null after stopClient until the next startClient.
	public NativeClient getClient() {
		return client;
	}

	public void deleteMessage(MessageID id, boolean deleteFromServer) {
		deleteMessage(id, deleteFromServer, false);
	}

	// Fills a missing server id from the conversation cache, then always deletes the message
	// locally and refreshes its conversation. A server delete is queued only when asked and only
	// when a server id is known; exceptions are only logged.
	public void deleteMessage(final MessageID id, boolean deleteFromServer, boolean quick) {
		try {
			if (id.getServerId() == null) {
				Logger.e("Comms", "deleteMessage: message contains no server ID?!");
				Conversation.MessageProxy p = Conversation.getMessageFromAny(id);
				if (p != null && p.getServerId() != null) {
					Logger.e("Comms", "deleteMessage: found server ID via Conversation");
					id.setServerId(p.getServerId());
				}
			}
			if (id.getServerId() == null) {
				Logger.d("Deleting message", "RecordID " + Integer.toString(id.getRecordId()));
				Logger.e("Comms", "Deleting Message recordID " + Integer.toString(id.getRecordId()) + ". Delete from server: " + deleteFromServer);
			} else {
				Logger.d("Deleting message", id.getServerId());
				Logger.e("Comms", "Deleting Message: " + id.getServerId() + " . Delete from server: " + deleteFromServer);
			}

			// Local Suppression
			Conversation.deleteMessage(id);
			ConversationChange.conversationUpdated(id.getConversationId());

			if (deleteFromServer) {
				if (id.getServerId() == null) {
					Logger.e("Comms", "deleteMessage: message STILL contains no server ID, can't be deleted from server");
				} else {
					addCall(new CallData("DeleteMessage(" + id.getServerId() + ")") {
						@Override
						public boolean call(Client client) {
							client.removeMessage(id.getServerId(), true, this);
							return true;
						}

						@Override
						public void onSuccess(Response response, ResponseCode code) {
							Logger.d("Removing message" + id.getServerId(), code.name());
							Logger.e("Comms", "Removed message " + id.getServerId() + ". Response code " + code.name());
						}
					});
				}
			}
		} catch (Exception e) {
			Logger.e("Comms", "Removing message error." + "Message Server ID:" + id.getServerId());
			Logger.printException(e);
		}
	}
	
	// Opens a plain TCP connection to the configured server host and port, blocking the calling
	// thread. It returns true only if the connection succeeds and closes the socket right away.
	public boolean isServerWorking()
	{
		Socket socket = null;
		boolean result = false;
		try {
			socket = new Socket(iCryptApp.getServerUrl(), iCryptApp.getServerPort());
			result = true;
		} catch (UnknownHostException e) {
			Logger.printException(e);
		} catch (IOException e) {
			
		} 
		finally
		{
	        if( socket != null)
	           try {
				socket.close();
			} catch (IOException e) {
				Logger.printException(e);
			}
	    }
		return result;
	}

	// Returns a new UUID each time. With true it records the UUID as pending and posts a
	// RunnableUUID due 15 * 1000 = 15000 ms later; with false it only sets the flag, and the UUID
	// is not recorded.
	public UUID setServerDoingProcessStatus(boolean serverDoingProcessStatus) {
		UUID random = UUID.randomUUID();
		Logger.e("Comms", "SETTING SERVER DOING PROCESS STATUS:" + random.toString());
		try {
			isServerDoingProcess = serverDoingProcessStatus;

			if (timerHandler == null)
				timerHandler = new Handler();

			if (serverDoingProcessStatus) {
				if (!isScheduledTimer) {
					doingServerList.put(random, true);
					RunnableUUID runnable = new RunnableUUID(random);
					timerHandler.postDelayed(runnable, serverDoingOperationDelay * 1000);
					isScheduledTimer = true;
				} else // Remove old one
				{
					doingServerList.put(random, true);

					RunnableUUID runnable = new RunnableUUID(random);
					timerHandler.removeCallbacks(runnable);

					timerHandler.postDelayed(runnable, serverDoingOperationDelay * 1000);
					isScheduledTimer = true;
				}
			}
		} catch (Exception e) {
			Logger.printException(e);
			Logger.e("Comms", "Server Doing Process Change Status error");
			Logger.printException(e);
		}
		return random;
	}

	// Acts only when a free subscription holds a stored key larger than the app's key size. After
	// a 2 s pause it shows the purchase prompt; declining shows a progress dialog and generates a
	// new key on a background thread, while buying does nothing further here.
	private void onLogin() {
		if (iCryptApp.getSubscriptionType() == SubscriptionType.Free && CryptPreference.getRsaKeySize() > iCryptApp.getGenerateKeySize()) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				Logger.printException(e1);
			}
			Buy.ask(
				new Buy.OnBuy() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailure() {
						ProgressDialogPrompt.displayDialog(iCryptApp.getCurrentActivity(), "Generating Keys...");
						ProgressDialogPrompt.showDialog();
						Thread newKeyThread = new Thread(new Runnable() {
							public void run() {
								Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

								INSTANCE().generateNewPublicKey();

								ProgressDialogPrompt.dismissDialog();
							}
						}, "newKeyThread");
						newKeyThread.start();
					}
				},
				iCryptApp.getAppContext().getString(R.string.keysize_buy),
				null, null);
		}
	}
	
	// Passing false with the operation's UUID removes it, so its pending RunnableUUID shows no
	// popup.
	public void setServerDoingProcessStatus(boolean serverDoingProcessStatus, UUID guid) {
		try {
			Logger.e("Comms", "CHANGED SERVER DOING PROCESS STATUS:" + guid.toString());
			isServerDoingProcess = serverDoingProcessStatus;
			if (!serverDoingProcessStatus)
				doingServerList.remove(guid);
		} catch (Exception e) {
			Logger.printException(e);
			Logger.e("Comms", "Setting server doing process status error");
		}
	}

	// Stops at once only when no call is outstanding, setting Stopped, which ends the call thread
	// on its next pass. Otherwise it marks the stop as pending, and addBusyCount performs it when
	// the count reaches zero.
	public void stopClient() {
		synchronized(busyCountLock) {
			if (busyCount == 0) {
				try {
					Logger.d("stopClient", "Stopping server connection");
					client.stop();
					client = null;
					clientStatus = ClientStatus.Stopped;
					busyCountStopPending = false;
					Logger.d("stopClient", "Server connection stopped");
				} catch (Exception e) {
					Logger.printException(e);
					Logger.e("Comms", "Stopping server error");
					Logger.printException(e);
				}
			} else {
				busyCountStopPending = true;
			}
		}
	}

	public void startClient() {
		startClient(false);
	}

	public void startClient(boolean force) {
		synchronized(busyCountLock) {
			busyCountStopPending = false;
			// force stops and drops the old client, so a new one is built and started below. A stop
			// that stopClient deferred is done here: the old client answers nothing more, and its
			// unanswered calls are sent again on the new one, so the busy count starts from zero.
			if (force && client != null) {
				client.stop();
				client = null;
				busyCount = 0;
			}
			// A new Client is built when there is none or when the status is Stopped or
			// Disconnected; it starts out Disconnected.
			if (client == null || clientStatus.ordinal() <= ClientStatus.Disconnected.ordinal()) {
				client = new Client();
				client.setClientCallback(clientCallback);
				clientStatus = ClientStatus.Disconnected;
			}
			// Only a Disconnected client is started; Connecting marks the start in progress, so a
			// second call before onConnected does not start it again.
			if (clientStatus == ClientStatus.Disconnected) {
				clientStatus = ClientStatus.Connecting;
				client.start();
			}
		}
		addCall(null); // make sure the call-thread is kicked off
	}

	public boolean isStopPending() {
		synchronized(busyCountLock) {
			return busyCountStopPending;
		}
	}

	// Takes the same lock as stopClient, so a deferred stop happens as soon as the last
	// outstanding answer brings the count to zero.
	public void addBusyCount(int val) {
		synchronized(busyCountLock) {
			busyCount += val;
			if (busyCount == 0 && busyCountStopPending) {
				stopClient();
			}
		}
	}

	// True while any sent call is still unanswered.
	public boolean isBusy() {
		synchronized(busyCountLock) {
			return busyCount != 0;
		}
	}

	// Queues an urgent create call and blocks the calling thread until a Success or fatal answer.
	// It returns the new conversation id, or null after a fatal answer or an interrupt. Calling it
	// on the call thread would wait forever, because that thread is the one that sends the call.
	public String createConversation(Activity activity, final boolean isPrivate, final String[] contactIds) {
		class NewConversation extends CallData {
			public String result;

			NewConversation() {
				super("CreateConversation");
				result = null;
			}

			@Override
			public boolean call(Client client) {
				client.createConversation(isPrivate, contactIds, this);
				return true;
			}

			@Override
			public void onSuccess(Response response, ResponseCode code) {
				final CreateConversationResponse createResponse = (CreateConversationResponse) response;
				result = createResponse.getConversationId();
				// The HashSet drops duplicate contact ids before the conversation is found or
				// created.
				Set<String> participants = new HashSet<>();
				for (int i = 0; i != contactIds.length; i++) {
					participants.add(contactIds[i]);
				}
				Conversation.findOrCreate(participants.toArray(new String[0]), result, isPrivate, true);
			}

			@Override
			public void onFailure(Response response, ResponseCode code) {
				reportError("Conversation could not be created: server returned " + code.name());
			}

			@Override
			public void onResponse(Response response) {
				super.onResponse(response);
				// Wakes createConversation, which waits on this same object, after every answer,
				// also when handling it threw.
				synchronized(this) {
					notify();
				}
			}
		}
		// Waits until the call is answered for good: a retryable answer sends it again. An answer
		// that came before the wait has set responded, so it is not waited for.
		NewConversation data = new NewConversation();
		INSTANCE().addCall(data, true);
		try {
			synchronized(data) {
				// The loop checks responded again after each wake, because a retryable answer also
				// calls notify but leaves responded false while the call is resent.
				while (!data.responded)
					data.wait();
			}
		} catch (InterruptedException e) {
		}
		return data.result;
	}

	// How CallData.onResponse treats an answer: Success and ErrorFatal finish the call, while
	// ErrorCanRetry sends it again.
	public enum ResponseType {
		Success, ErrorCanRetry, ErrorFatal,
	}

	// The ordinal of each constant is the server status number read by getResponseCode, so
	// constants must not be reordered or inserted in the middle.
	public enum ResponseCode {
		UnknownStatusCode,  
		Ok,  
		
		/* Register Responses */
		ErrorMissingArguments,
		ErrorForbiddenAttributeName,
		ErrorRegistrationFailed,
		RegistrationFinalized,
		UserRegistered,
		ErrorUsernameAlreadyExists,
		ErrorForbiddenUserName,
		
		
		/* Edit User Reponses */
		UserUpdated,
		NotificationUsernameIsTaken,
		NotificationUsernameCannotBeModified,
		ErrorUserNotUpdated,
		
		/* Send Message Reponses */
		MessageSentToUsers,
		MessageSentToConversation,
		ErrorMessageHasNotBeenSent,
		ErrorConversationNotFound,
		ErrorRecipientNotFound,
		
		
		/* Remove Message Reponses */
		MessageDeleted,
		ErrorNoSuchMessage,
		ErrorDuringMessageDeletion,
		
		/* Get Messages Reponses */
		AllMessages,
		NoMessages,
		
		/* Get User Reponses */
		UserExists,
		UserDoesNotExist,
		
		/* Add Contacts Reponses */
		ContactAdded,
		ErrorContactAlreadyExists,
		ErrorContactNotFound,
		ErrorContactNotAdded,
		
		/* Remove Contacts Reponses */
		ContactRemoved,
		ErrorNoSuchContactExists,
		ErrorContactNotRemoved,
		
		/* Edit Contacts Reponses */
		ContactUpdated,
		
		/* Change Password Reponses */
		PasswordChanged,
		ErrorIncorrectArguments,
		ErrorPasswordNotChanged,
		
		/* Contact List Responses */
		AllContacts,
		NoContacts,
		
		/* Remove Account Responses */
		UserRemoved,
		ErrorCouldNotRemoveUser,
		
		/* Register Push Token */
		CurrentDeviceRegisteredForPushNotifications,
		ErrorDeviceNotRegistered,
		
		/* Unregister Push Token */
		CurrentDeviceUnregisterdForPushNotifications,
		ErrorDeviceNotUnregestered,
		
		/* Update Public Key Responses */
		PublicKeyUpdated,
		ErrorPublicKeyNotUpdated,
		
		/* Contact list synchronization */
		ContactListSynchronized,
		ErrorDuringSycnhronization,
		
		/* Parsing Errors */
		ErrorErrorInvalidPairs,
		ErrorMsgPackParseFailed,
		ErrorNotLoggedIn,
		ErrorInvalidConversationIdentifier,
		ErrorInvalidConversationMember,
		ErrorInsufficientRights,
		ErrorConversationAlreadyExists,
		ErrorNoMembersToAdd,
		ErrorInvalidUsernameOrPassword,
		ErrorInvalidConversation,
		ErrorConversationMemberNotSaved,
		ErrorInvalidIdentifier,
		ErrorNoConversationParticipants,
		
		/* CryptID Errors */
		ErrorInvalidAuthToken,
		ErrorMustBuy
	}

	// One queued request. A subclass sends it in call(), passing itself as the response callback.
	// called and responded track its life in callingQueue: taken, sent, then answered, or back to
	// unsent after a retryable answer.
	public static abstract class CallData implements NativeClient.ResponseCallback {
		/**
		 * Return true when a request was sent; false means nothing was sent, and _doCalling then
		 * runs onSuccess with a null response.
		 */
		public abstract boolean call(Client c);

		String callId;
		boolean called;
		boolean responded;

		public CallData(String id) {
			called = false;
			responded = false;
			callId = id;
		}

		public void onSuccess(Response response, ResponseCode rcode) {
		}

		/**
		 * By default a fatal answer is shown as a toast only when the app setting for reporting
		 * communication errors is on.
		 */
		public void onFailure(final Response response, ResponseCode rcode) {
			if (iCryptApp.reportCommErrors()) {
				reportError(errorMessage(response));
			}
		}
		
		/**
		 * Only calls returning true here are moved to callingQueue while the client is not logged
		 * in and no auth token is stored.
		 */
		public boolean isInitialLogin() {
			return false;
		}

		/**
		 * Builds a line such as "Response to request 7(UpdateUserInfo): Ok (1, Success)" from the
		 * request id, callId, code name, raw status and type.
		 */
		private String errorMessage(final Response resp) {
			ResponseCode rcode = getResponseCode(resp.getStatusCode());
			ResponseType rtype = CommunicationManager.getResponseType(rcode);
			StringBuilder rstring = new StringBuilder();
			rstring.append("Response to request ");
			rstring.append(resp.getRequestId());
			rstring.append("(");
			rstring.append(callId);
			rstring.append("): ");
			rstring.append(rcode.name());
			rstring.append(" (");
			rstring.append(Integer.toString(resp.getStatusCode()));
			rstring.append(", ");
			rstring.append(rtype.name());
			rstring.append(")");
			return rstring.toString();
		}

		@Override
		public void onResponse(final Response resp) {
			try {
				CommunicationManager.INSTANCE().addBusyCount(-1);
	
				ResponseCode rcode = getResponseCode(resp.getStatusCode());
				ResponseType rtype = CommunicationManager.getResponseType(rcode);
				String msg = errorMessage(resp);
				Logger.e("Comms", msg);
				
				if (rtype == ResponseType.Success) {
					responded = true;
					Logger.d("Comms", msg);
					onSuccess(resp, rcode);
				} else if (rtype == ResponseType.ErrorFatal) {
					responded = true;
					Logger.e("Comms", msg);
					onFailure(resp, rcode);
				} else {
					called = false;
				}
			} catch (Exception e) {
				Logger.e("Comms", "Crash while processing reply for " + callId + ": " + e.getMessage());
				Logger.printException(e);
				Logger.e("Comms", "Crash while processing reply for " + callId + ": " + e.getMessage());
				Logger.printException(e);
			}
		}
	}

	// Inner subclass of NativeClient, so each instance belongs to the manager that created it.
	public class Client extends NativeClient {
	}

	// Listed in the order that the ordinal comparisons across the class rely on.
	private enum ClientStatus {
		Stopped, Disconnected, Connecting, Connected, LoggedIn
	}

	// Run by requestMissingKeys once every missing contact key request has been answered.
	public static abstract class OnAllKeysDelivered {
		public abstract void call();
	}

	// Timeout for one operation started by setServerDoingProcessStatus(true). When it fires, it
	// removes any pending serverDoingOperationRunnable; if its UUID is still present and true, it
	// shows the server-timeout popup and dismisses the progress dialog on the UI thread. The UUID
	// entry is not removed here.
	private class RunnableUUID implements Runnable {

		private UUID uuid;

		public RunnableUUID(UUID uuid) {
			this.uuid = uuid;
		}

		public void run() {
			try {
				Logger.e("Comms", "SERVER DOING PROCESS TIMER:" + uuid.toString());

				Logger.d("Server doing operation", "FALSE");
				timerHandler.removeCallbacks(serverDoingOperationRunnable);
				if (doingServerList.get(uuid) != null && doingServerList.get(uuid)) {
					final Activity context = iCryptApp.getCurrentActivity();
					context.runOnUiThread(new Runnable() {
						public void run() {
							ErrorPopUp.errorPromet(context, context.getResources().getString(R.string.server_timeout));
							ProgressDialogPrompt.dismissDialog();
						}
					});
				}
			} catch (Exception e) {
				Logger.printException(e);
				Logger.e("Comms", "Server Doing Operation Timer Task Error");
				Logger.printException(e);
			}
		}
	}

	// Same popup as RunnableUUID, but it checks only the shared isServerDoingProcess flag rather
	// than a specific operation.
	public Runnable serverDoingOperationRunnable = new Runnable() {
		public void run() {
			try {
				Logger.d("Server doing operation", "FALSE");
				timerHandler.removeCallbacks(serverDoingOperationRunnable);
				if (isServerDoingProcess) {
					final Activity context = iCryptApp.getCurrentActivity();
					context.runOnUiThread(new Runnable() {
						public void run() {
							ErrorPopUp.errorPromet(context, context.getResources().getString(R.string.server_timeout));
							ProgressDialogPrompt.dismissDialog();
						}
					});
				}
			} catch (Exception e) {
				Logger.printException(e);
				Logger.e("Comms", "Server Doing Operation Timer Task Error");
				Logger.printException(e);
			}
		}
	};
}
