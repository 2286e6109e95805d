// Stands in for NativeClient of the maker's native client library, which can't be had: the connection
// to the messaging server (stubs/com/evronex/server).
//
// Wire format: Java serialization over one TCP socket to iCryptApp.getServerUrl():getServerPort(), one
// ObjectOutputStream per direction (each side creates and flushes its output stream first), objects
// written with writeUnshared and followed by reset.
//   client -> server: Object[]{Integer requestId, String method, Object[] args}
//                     method = the request method's name, args = its arguments without the callback
//   server -> client: Object[]{Integer requestId, Response}  the answer to that request
//                     Object[]{null, Notification}           a push, handed to onNotification
//                     Object[]{null, Message}                a message, handed to onMessage
// Callbacks run on the client's own thread. A request made while not connected is answered there with
// ErrorDuringSycnhronization, so the queue sends it again after reconnecting.
package com.evronex.client;

import com.evronex.common.CommunicationManager;
import com.evronex.icrypt.iCryptApp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class NativeClient {
    public interface ResponseCallback {
        void onResponse(Response r);
    }

    public interface ClientCallback {
        void onError(int errorType);

        void onConnected();

        void onStopped();

        void onNotification(Notification n);

        void onMessage(Message m);
    }

    private static final int CONNECT_ERROR = 1;
    private static final int READ_ERROR = 3;

    private ClientCallback callback;
    private Socket socket;
    private ObjectOutputStream out;
    private volatile boolean stopped;
    private int lastRequestId;
    private final Map<Integer, ResponseCallback> pending = new HashMap<>();

    public void setClientCallback(ClientCallback cb) {
        callback = cb;
    }

    public void setUpBreakpad(String dumpDir) {
        // no native code, so no native crash dumps
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead();
            }
        }, "NativeClient").start();
    }

    public synchronized void stop() {
        stopped = true;
        close();
    }

    private synchronized void close() {
        out = null;
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            Logger.printException(e);
        }
    }

    private void connectAndRead() {
        ObjectInputStream in;
        try {
            Socket s = new Socket(iCryptApp.getServerUrl(), iCryptApp.getServerPort());
            synchronized (this) {
                socket = s;
                if (stopped) {
                    close();
                    return;
                }
                out = new ObjectOutputStream(s.getOutputStream());
                out.flush();
            }
            in = new ObjectInputStream(s.getInputStream());
        } catch (IOException e) {
            Logger.e("NativeClient", "Cannot connect: " + e.getMessage());
            close();
            if (!stopped) {
                callback.onError(CONNECT_ERROR);
                callback.onStopped();
            }
            return;
        }
        callback.onConnected();
        try {
            while (true) {
                Object[] frame = (Object[]) in.readObject();
                if (frame[0] != null) {
                    ResponseCallback cb;
                    synchronized (this) {
                        cb = pending.remove(frame[0]);
                    }
                    Response r = (Response) frame[1];
                    r.setRequestId((Integer) frame[0]);
                    if (cb != null)
                        cb.onResponse(r);
                } else if (frame[1] instanceof Message) {
                    callback.onMessage((Message) frame[1]);
                } else {
                    callback.onNotification((Notification) frame[1]);
                }
            }
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            close();
            if (!stopped) {
                Logger.e("NativeClient", "Connection closed: " + e);
                callback.onError(READ_ERROR);
                callback.onStopped();
            }
        }
    }

    private synchronized void request(final ResponseCallback cb, String method, Object... args) {
        final int id = ++lastRequestId;
        if (out != null) {
            pending.put(id, cb);
            try {
                out.writeUnshared(new Object[] { id, method, args });
                out.reset();
                out.flush();
            } catch (IOException e) {
                // the reader thread sees the closed socket and reports the error
                Logger.e("NativeClient", "Cannot send " + method + ": " + e.getMessage());
                close();
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response r = new Response();
                r.setRequestId(id);
                r.setStatusCode(CommunicationManager.ResponseCode.ErrorDuringSycnhronization.ordinal());
                cb.onResponse(r);
            }
        }, "NativeClient").start();
    }

    public void loginViaAuthToken(String authToken, ResponseCallback cb) {
        request(cb, "loginViaAuthToken", authToken);
    }

    public void registerWithUsername(String deviceId, String platform, String pushToken, String username, String password, ResponseCallback cb) {
        request(cb, "registerWithUsername", deviceId, platform, pushToken, username, password);
    }

    public void loginWithUsername(String deviceId, String platform, String pushToken, String username, String password, ResponseCallback cb) {
        request(cb, "loginWithUsername", deviceId, platform, pushToken, username, password);
    }

    public void startRegistrationWithPhoneNumber(String deviceId, String platform, String pushToken, String phoneNumber, boolean verified, ResponseCallback cb) {
        request(cb, "startRegistrationWithPhoneNumber", deviceId, platform, pushToken, phoneNumber, verified);
    }

    public void finishRegistrationWithPhoneNumber(String registrationTicket, String smsCode, ResponseCallback cb) {
        request(cb, "finishRegistrationWithPhoneNumber", registrationTicket, smsCode);
    }

    public void sendMessage(String contentBase64, String conversationId, SessionKey[] sessionKeys, Attachment[] attachments, int selfDestructSeconds, ResponseCallback cb) {
        request(cb, "sendMessage", contentBase64, conversationId, sessionKeys, attachments, selfDestructSeconds);
    }

    public void getMessageAttachment(String messageId, String attachmentId, ResponseCallback cb) {
        request(cb, "getMessageAttachment", messageId, attachmentId);
    }

    public void setMessageAsSeen(String messageId, boolean undecryptable, ResponseCallback cb) {
        request(cb, "setMessageAsSeen", messageId, undecryptable);
    }

    public void removeMessage(String messageId, boolean forEveryone, ResponseCallback cb) {
        request(cb, "removeMessage", messageId, forEveryone);
    }

    public void removeAllMessagesFromUser(ResponseCallback cb) {
        request(cb, "removeAllMessagesFromUser");
    }

    public void redownloadMessagesForCurrentDevice(ResponseCallback cb) {
        request(cb, "redownloadMessagesForCurrentDevice");
    }

    public void createConversation(boolean isPrivate, String[] usernames, ResponseCallback cb) {
        request(cb, "createConversation", isPrivate, usernames);
    }

    public void getConversationDetails(String conversationId, ResponseCallback cb) {
        request(cb, "getConversationDetails", conversationId);
    }

    public void changeConversationName(String conversationId, String name, ResponseCallback cb) {
        request(cb, "changeConversationName", conversationId, name);
    }

    public void changeConversationAvatar(String conversationId, String avatarBase64, ResponseCallback cb) {
        request(cb, "changeConversationAvatar", conversationId, avatarBase64);
    }

    public void addToConversation(String conversationId, String[] contactIds, ResponseCallback cb) {
        request(cb, "addToConversation", conversationId, contactIds);
    }

    public void removeFromConversation(String conversationId, String[] usernames, ResponseCallback cb) {
        request(cb, "removeFromConversation", conversationId, usernames);
    }

    public void leaveConversation(String conversationId, ResponseCallback cb) {
        request(cb, "leaveConversation", conversationId);
    }

    public void userIsTypingMessage(String conversationId, ResponseCallback cb) {
        request(cb, "userIsTypingMessage", conversationId);
    }

    public void addContactByUsername(String username, String customName, ResponseCallback cb) {
        request(cb, "addContactByUsername", username, customName);
    }

    public void getEntireContactList(ResponseCallback cb) {
        request(cb, "getEntireContactList");
    }

    public void getContactDetails(String contactId, ResponseCallback cb) {
        request(cb, "getContactDetails", contactId);
    }

    public void getContactPublicKeys(String contactId, ResponseCallback cb) {
        request(cb, "getContactPublicKeys", contactId);
    }

    public void getUserPublicKeys(String username, ResponseCallback cb) {
        request(cb, "getUserPublicKeys", username);
    }

    public void getUserAvatar(String username, ResponseCallback cb) {
        request(cb, "getUserAvatar", username);
    }

    public void editContact(String contactId, String customName, ResponseCallback cb) {
        request(cb, "editContact", contactId, customName);
    }

    public void blockContact(String username, boolean block, ResponseCallback cb) {
        request(cb, "blockContact", username, block);
    }

    public void doesUserExist(String username, ResponseCallback cb) {
        request(cb, "doesUserExist", username);
    }

    public void editUser(String userName, String firstName, String lastName, String email, String facebookId, String gplusId, String avatarBase64,
            String disableOnlineStatus, String disableMessageRead, String disableMessageReceived, ResponseCallback cb) {
        request(cb, "editUser", userName, firstName, lastName, email, facebookId, gplusId, avatarBase64,
                disableOnlineStatus, disableMessageRead, disableMessageReceived);
    }

    public void changeUsername(String newName, ResponseCallback cb) {
        request(cb, "changeUsername", newName);
    }

    public void passwordChange(String oldPassword, String newPassword, ResponseCallback cb) {
        request(cb, "passwordChange", oldPassword, newPassword);
    }

    public void removeThisAccount(String password, ResponseCallback cb) {
        request(cb, "removeThisAccount", password);
    }

    public void removeDevice(String deviceId, ResponseCallback cb) {
        request(cb, "removeDevice", deviceId);
    }

    public void updatePublicKeyForCurrentDevice(String publicKeyBase64, ResponseCallback cb) {
        request(cb, "updatePublicKeyForCurrentDevice", publicKeyBase64);
    }

    public void registerCurrentDeviceForPushNotifications(String pushToken, ResponseCallback cb) {
        request(cb, "registerCurrentDeviceForPushNotifications", pushToken);
    }

    public void unlimitedSubscriptionRequest(String signature, String purchaseJson, ResponseCallback cb) {
        request(cb, "unlimitedSubscriptionRequest", signature, purchaseJson);
    }
}
