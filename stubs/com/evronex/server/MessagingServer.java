// Stands in for the maker's messaging server, which can't be had: a small server on localhost that keeps
// accounts, devices and their public keys, contact lists, conversations and messages in memory and
// serves the requests of stubs/com/evronex/client/NativeClient over its wire format (Java serialization
// over one TCP socket; see NativeClient). Where the real server would send an SMS, it prints the number
// and the code on stdout.
// Run by itself: java -cp target/classes com.evronex.server.MessagingServer [port]   (default 17345)
package com.evronex.server;

import com.evronex.client.*;
import com.evronex.common.CommunicationManager.ResponseCode;
import com.evronex.icrypt.SubscriptionType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;

import static com.evronex.common.CommunicationManager.ResponseCode.*;

public class MessagingServer {
    private static final String[] PROFILE = { "userName", "firstName", "lastName", "email", "facebookId", "gplusId" };

    private final ServerSocket serverSocket;
    private final SecureRandom random = new SecureRandom();
    private final List<Conn> conns = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();     // by canonical username
    private final Map<String, Device> tokens = new HashMap<>();        // by auth token
    private final Map<String, Ticket> tickets = new HashMap<>();       // phone registrations waiting for their code
    private final Map<String, Conv> convs = new LinkedHashMap<>();
    private final Map<String, Msg> msgs = new LinkedHashMap<>();

    private static class User {
        final String id = uuid();
        String name, display, phone, password, avatar = "";
        boolean hideOnline, hideRead, hideDelivered;
        long created = System.currentTimeMillis(), lastActivity = created;
        final Map<String, String> profile = new HashMap<>();
        final Map<String, Entry> contacts = new LinkedHashMap<>();     // by the contact's user id
        final List<Device> devices = new ArrayList<>();
    }

    private static class Entry {
        String customName;
        boolean blocked;
    }

    private static class Device {
        final String id = uuid(), pollingToken = uuid();
        String clientId, name, token, pushToken, key;
        User user;
        Conn conn;
        final List<Object> pending = new ArrayList<>();                 // notifications and Msgs kept until the next login
    }

    private static class Ticket {
        String clientId, platform, pushToken, phone, code;
    }

    private static class Conv {
        final String id = uuid();
        boolean isPrivate;
        User owner;
        String name, avatar;
        final List<User> members = new ArrayList<>();
    }

    private static class Msg {
        final String id = uuid();
        Conv conv;
        User sender;
        String content, sent;
        SessionKey[] keys;
        Attachment[] atts;
        int lifespan;
        long destructAt;
        boolean deleted;
        final Set<User> seen = new HashSet<>(), delivered = new HashSet<>(), hidden = new HashSet<>();
    }

    private MessagingServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    public static void main(String[] args) throws InterruptedException {
        MessagingServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 17345);
        System.out.println("Messaging server listening on localhost:" + s.serverSocket.getLocalPort());
        Thread.sleep(Long.MAX_VALUE);
    }

    public static MessagingServer start(int port) {
        try {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            MessagingServer s = new MessagingServer(ss);
            daemon(s::accept, "MessagingServer");
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (this) {
            for (Conn c : new ArrayList<>(conns))
                c.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Conn c = new Conn(serverSocket.accept());
                synchronized (this) {
                    conns.add(c);
                }
                daemon(c::read, "MessagingServer connection");
            }
        } catch (IOException e) {
            // the server socket was closed by stop()
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    // One client connection: a reader that answers requests in order and a writer thread that sends the
    // answers and pushes, so that a slow client never blocks the server.
    private class Conn {
        final Socket socket;
        final LinkedBlockingQueue<Object[]> outbox = new LinkedBlockingQueue<>();
        List<Object> held;       // pushes made while a request of this connection is handled go after its answer
        Device device;

        Conn(Socket socket) {
            this.socket = socket;
        }

        void send(Integer requestId, Object o) {
            if (requestId == null && held != null)
                held.add(o);
            else
                outbox.add(new Object[] { requestId, o });
        }

        void read() {
            try {
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.flush();
                daemon(() -> write(out), "MessagingServer writer");
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                while (true) {
                    Object[] req = (Object[]) in.readObject();
                    synchronized (MessagingServer.this) {
                        held = new ArrayList<>();
                        Response r;
                        try {
                            r = handle(this, (String) req[1], (Object[]) req[2]);
                        } catch (RuntimeException e) {
                            r = code(ErrorIncorrectArguments);
                        }
                        r.setRequestId((Integer) req[0]);
                        send((Integer) req[0], r);
                        List<Object> later = held;
                        held = null;
                        for (Object o : later)
                            send(null, o);
                        if (device != null && device.conn == this)
                            flush(device);
                    }
                }
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                // the client went away or sent something that is not a request
            } finally {
                closed(this);
            }
        }

        void write(ObjectOutputStream out) {
            try {
                while (true) {
                    Object[] frame = outbox.take();
                    if (frame.length == 0)
                        break;
                    out.writeUnshared(frame);
                    out.reset();
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the connection is gone
            }
            close();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private synchronized void closed(Conn c) {
        conns.remove(c);
        c.outbox.add(new Object[0]);
        c.close();
        if (c.device != null && c.device.conn == c) {
            c.device.conn = null;
            User u = c.device.user;
            u.lastActivity = System.currentTimeMillis();
            if (!online(u))
                onlineStatus(u, false);
        }
    }

    private Response handle(Conn c, String method, Object[] a) {
        switch (method) {
            case "loginViaAuthToken": return loginViaAuthToken(c, (String) a[0]);
            case "startRegistrationWithPhoneNumber": return startRegistrationWithPhoneNumber((String) a[0], (String) a[1], (String) a[2], (String) a[3]);
            case "finishRegistrationWithPhoneNumber": return finishRegistrationWithPhoneNumber((String) a[0], (String) a[1]);
            case "registerWithUsername": return registerWithUsername((String) a[0], (String) a[1], (String) a[2], (String) a[3], (String) a[4]);
            case "loginWithUsername": return loginWithUsername((String) a[0], (String) a[1], (String) a[2], (String) a[3], (String) a[4]);
        }
        Device d = c.device;
        if (d == null || tokens.get(d.token) != d)
            return code(ErrorNotLoggedIn);
        User u = d.user;
        u.lastActivity = System.currentTimeMillis();
        switch (method) {
            case "editUser": return editUser(d, a);
            case "changeUsername": return changeUsername(d, (String) a[0]);
            case "passwordChange": return passwordChange(u, (String) a[0], (String) a[1]);
            case "removeThisAccount": return removeThisAccount(d, (String) a[0]);
            case "doesUserExist": return doesUserExist((String) a[0]);
            case "registerCurrentDeviceForPushNotifications": return registerPush(d, (String) a[0]);
            case "unlimitedSubscriptionRequest": return code(ErrorMustBuy); // no store purchase can be verified here
            case "updatePublicKeyForCurrentDevice": return updatePublicKey(d, (String) a[0]);
            case "getUserPublicKeys": return keys(new GetUserPublicKeysResponse(), user((String) a[0]), UserDoesNotExist);
            case "getContactPublicKeys": return keys(new GetContactsPublicKeysResponse(), byId((String) a[0]), ErrorContactNotFound);
            case "removeDevice": return removeDevice(u, (String) a[0]);
            case "addContactByUsername": return addContactByUsername(d, (String) a[0]);
            case "getEntireContactList": return getEntireContactList(u);
            case "getContactDetails": return getContactDetails((String) a[0]);
            case "editContact": return editContact(u, (String) a[0], (String) a[1]);
            case "blockContact": return blockContact(u, (String) a[0], (Boolean) a[1]);
            case "getUserAvatar": return getUserAvatar((String) a[0]);
            case "createConversation": return createConversation(d, (Boolean) a[0], (String[]) a[1]);
            case "getConversationDetails": return getConversationDetails(u, (String) a[0]);
            case "changeConversationName": return changeConversation(d, (String) a[0], "updateConversationName", (String) a[1]);
            case "changeConversationAvatar": return changeConversation(d, (String) a[0], "updateConversationAvatar", (String) a[1]);
            case "addToConversation": return addToConversation(u, (String) a[0], (String[]) a[1]);
            case "removeFromConversation": return removeFromConversation(d, (String) a[0], (String[]) a[1]);
            case "leaveConversation": return leaveConversation(d, (String) a[0]);
            case "userIsTypingMessage": return userIsTyping(u, (String) a[0]);
            case "sendMessage": return sendMessage(d, (String) a[0], (String) a[1], (SessionKey[]) a[2], (Attachment[]) a[3], (Integer) a[4]);
            case "setMessageAsSeen": return setMessageAsSeen(d, (String) a[0], (Boolean) a[1]);
            case "getMessageAttachment": return getMessageAttachment(u, (String) a[0], (String) a[1]);
            case "removeMessage": return removeMessage(d, (String) a[0]);
            case "removeAllMessagesFromUser": return removeAllMessagesFromUser(d);
            case "redownloadMessagesForCurrentDevice": return redownload(u);
            default: return code(UnknownStatusCode);
        }
    }

    // ---- accounts

    private Response startRegistrationWithPhoneNumber(String clientId, String platform, String pushToken, String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        if (digits.isEmpty())
            return code(ErrorMissingArguments);
        Ticket t = new Ticket();
        t.clientId = clientId;
        t.platform = platform;
        t.pushToken = pushToken;
        t.phone = digits;
        t.code = String.format(Locale.US, "%04d", random.nextInt(10000));
        String ticket = uuid();
        tickets.put(ticket, t);
        System.out.println("SMS to +" + digits + ": your verification code is " + t.code);
        StartRegistrationWithPhoneNumberResponse r = new StartRegistrationWithPhoneNumberResponse();
        r.setRegistrationTicket(ticket);
        return answer(r, Ok);
    }

    private Response finishRegistrationWithPhoneNumber(String ticket, String smsCode) {
        Ticket t = ticket == null ? null : tickets.get(ticket);
        if (t == null)
            return code(ErrorRegistrationFailed);
        // A wrong code gets no token; the SMS screen answers any success code but Ok with its own
        // "enter a valid code" message, and the ticket stays open for another try.
        if (!t.code.equals(smsCode))
            return code(RegistrationFinalized);
        tickets.remove(ticket);
        User u = users.get(t.phone);
        if (u == null)
            u = newUser(t.phone, t.phone);
        u.phone = t.phone;
        FinishRegistrationWithPhoneNumberResponse r = new FinishRegistrationWithPhoneNumberResponse();
        r.setAuthToken(newDevice(u, t.clientId, t.platform, t.pushToken).token);
        return answer(r, Ok);
    }

    private Response registerWithUsername(String clientId, String platform, String pushToken, String username, String password) {
        String display = username == null ? "" : username.trim();
        String name = display.toLowerCase(Locale.ROOT);
        if (password == null || password.isEmpty())
            return code(ErrorMissingArguments);
        if (!name.matches("[a-z0-9_]+"))
            return code(ErrorForbiddenUserName);
        if (users.containsKey(name))
            return code(ErrorUsernameAlreadyExists);
        User u = newUser(name, display);
        u.password = password;
        RegisterWithUsernameResponse r = new RegisterWithUsernameResponse();
        r.setAuthToken(newDevice(u, clientId, platform, pushToken).token);
        return answer(r, UserRegistered);
    }

    private Response loginWithUsername(String clientId, String platform, String pushToken, String username, String password) {
        User u = user(username);
        if (u == null || u.password == null || !u.password.equals(password))
            return code(ErrorInvalidUsernameOrPassword);
        LoginWithUsernameResponse r = new LoginWithUsernameResponse();
        r.setAuthToken(newDevice(u, clientId, platform, pushToken).token);
        return answer(r, Ok);
    }

    private User newUser(String name, String display) {
        User u = new User();
        u.name = name;
        u.display = display;
        users.put(name, u);
        return u;
    }

    // The same install registering again keeps its device entry and gets a new token.
    private Device newDevice(User u, String clientId, String platform, String pushToken) {
        Device d = null;
        for (Device x : u.devices)
            if (x.clientId != null && x.clientId.equals(clientId))
                d = x;
        if (d == null) {
            d = new Device();
            d.user = u;
            d.clientId = clientId;
            u.devices.add(d);
        } else {
            tokens.remove(d.token);
        }
        d.name = platform;
        d.pushToken = pushToken;
        d.token = uuid();
        tokens.put(d.token, d);
        return d;
    }

    private Response loginViaAuthToken(Conn c, String token) {
        Device d = token == null ? null : tokens.get(token);
        if (d == null)
            return code(ErrorInvalidAuthToken);
        User u = d.user;
        boolean wasOnline = online(u);
        c.device = d;
        d.conn = c;
        u.lastActivity = System.currentTimeMillis();
        if (!wasOnline)
            onlineStatus(u, true);
        LoginViaAuthTokenResponse r = new LoginViaAuthTokenResponse();
        r.setUserId(u.id);
        r.setDeviceId(d.id);
        r.setPollingToken(d.pollingToken);
        r.setSubscriptionType(SubscriptionType.Free);
        r.setPurchaseDate(new Date(u.created));
        r.setUsername(u.name);
        push(d, note(new NoOpNotification())); // sent after this answer: the app's first push after a login
        return answer(r, Ok);
    }

    private Response editUser(Device d, Object[] a) {
        User u = d.user;
        for (int i = 0; i < PROFILE.length; i++)
            if (a[i] != null)
                u.profile.put(PROFILE[i], (String) a[i]);
        if (a[6] != null) {
            u.avatar = (String) a[6];
            NewAvatarNotification n = note(new NewAvatarNotification());
            n.setContactId(u.id);
            n.setAvatarBase64(u.avatar);
            toPeers(d, n, n);
        }
        if (a[7] != null)
            u.hideOnline = "true".equals(a[7]);
        if (a[8] != null)
            u.hideRead = "true".equals(a[8]);
        if (a[9] != null)
            u.hideDelivered = "true".equals(a[9]);
        return code(UserUpdated);
    }

    private Response changeUsername(Device d, String newName) {
        User u = d.user;
        String display = newName == null ? "" : newName.trim();
        if (!display.toLowerCase(Locale.ROOT).matches("[a-z0-9_]+"))
            return code(NotificationUsernameCannotBeModified);
        for (User o : users.values())
            if (o != u && (o.name.equalsIgnoreCase(display) || o.display.equalsIgnoreCase(display)))
                return code(NotificationUsernameIsTaken);
        u.display = display;
        toPeers(d, generic("user_name_changed", u.name, display), generic("user_name_changed", "", display));
        return code(UserUpdated);
    }

    private Response passwordChange(User u, String oldPassword, String newPassword) {
        if (!passwordOk(u, oldPassword) || newPassword == null || newPassword.isEmpty())
            return code(ErrorPasswordNotChanged);
        u.password = newPassword;
        return code(PasswordChanged);
    }

    private Response removeThisAccount(Device d, String password) {
        User u = d.user;
        if (!passwordOk(u, password))
            return code(ErrorCouldNotRemoveUser);
        for (Device x : u.devices) {
            tokens.remove(x.token);
            if (x != d)
                push(x, note(new WipeThisDeviceNotification()));
        }
        for (Conv c : convs.values())
            if (c.members.remove(u))
                toMembers(c, left(c, u.name), null);
        ContactRemovedNotification n = note(new ContactRemovedNotification());
        n.setId(u.id);
        for (User o : users.values())
            if (o.contacts.remove(u.id) != null)
                toUser(o, n, null);
        users.remove(u.name);
        return code(UserRemoved);
    }

    private static boolean passwordOk(User u, String password) {
        return (u.password == null ? "" : u.password).equals(password == null ? "" : password);
    }

    private Response doesUserExist(String username) {
        User u = user(username);
        if (u == null)
            return code(UserDoesNotExist);
        DoesUserExistResponse r = new DoesUserExistResponse();
        r.setShareOnlineStatus(!u.hideOnline);
        r.setSendReadStatus(!u.hideRead);
        r.setSendDeliveredStatus(!u.hideDelivered);
        return answer(r, UserExists);
    }

    private Response registerPush(Device d, String token) {
        d.pushToken = token == null || token.length() <= 1 ? null : token; // "-" turns push off
        return code(CurrentDeviceRegisteredForPushNotifications);
    }

    // ---- devices and keys

    private Response updatePublicKey(Device d, String keyBase64) {
        d.key = keyBase64;
        NewPublicKeyNotification toOthers = note(new NewPublicKeyNotification()), toMine = note(new NewPublicKeyNotification());
        for (NewPublicKeyNotification n : new NewPublicKeyNotification[] { toOthers, toMine }) {
            n.setDeviceId(d.id);
            n.setPublicKeyBase64(keyBase64);
            n.setDeviceName(d.name);
            n.setUsername(n == toMine ? "" : d.user.name);
        }
        toPeers(d, toOthers, toMine);
        return code(PublicKeyUpdated);
    }

    private Response keys(Response r, User u, ResponseCode unknown) {
        if (u == null)
            return code(unknown);
        List<PublicKey> keys = new ArrayList<>();
        for (Device d : u.devices) {
            if (d.key != null) {
                PublicKey k = new PublicKey();
                k.setKeyData(d.key);
                k.setDeviceId(d.id);
                k.setDeviceName(d.name);
                keys.add(k);
            }
        }
        PublicKey[] array = keys.toArray(new PublicKey[0]);
        if (r instanceof GetUserPublicKeysResponse)
            ((GetUserPublicKeysResponse) r).setKeys(array);
        else
            ((GetContactsPublicKeysResponse) r).setKeys(array);
        return answer(r, Ok);
    }

    private Response removeDevice(User u, String deviceId) {
        for (Device x : u.devices) {
            if (x.id.equals(deviceId)) {
                u.devices.remove(x);
                tokens.remove(x.token);
                x.pending.clear();
                push(x, note(new WipeThisDeviceNotification()));
                return code(Ok);
            }
        }
        return code(ErrorInvalidIdentifier);
    }

    // ---- contacts

    private Response addContactByUsername(Device d, String username) {
        User u = d.user, o = user(username);
        if (o == null)
            return code(UserDoesNotExist);
        if (o == u)
            return code(ErrorContactNotAdded);
        AddContactByUsernameResponse r = new AddContactByUsernameResponse();
        r.setContactId(o.id);
        r.setCanonicalUsername(o.name);
        r.setDisplayUsername(o.display);
        if (u.contacts.containsKey(o.id))
            return answer(r, ErrorContactAlreadyExists);
        Entry e = new Entry();
        e.customName = o.display;
        u.contacts.put(o.id, e);
        NewContactNotification n = note(new NewContactNotification());
        n.setId(o.id);
        n.setUsername(o.name);
        n.setAltUsername(o.display);
        toUser(u, n, d);
        return answer(r, ContactAdded);
    }

    private Response getEntireContactList(User u) {
        List<Contact> list = new ArrayList<>();
        for (Map.Entry<String, Entry> e : u.contacts.entrySet()) {
            User o = byId(e.getKey());
            Contact c = new Contact();
            c.setContactId(o.id);
            c.setCustomName(e.getValue().customName);
            c.setUserName(o.name);
            c.setAltUserName(o.display);
            c.setLastActivity(fmt(o.lastActivity));
            c.setBlocked(e.getValue().blocked);
            c.setPhoneNumber(o.phone);
            list.add(c);
        }
        GetEntireContactListResponse r = new GetEntireContactListResponse();
        r.setContacts(list.toArray(new Contact[0]));
        return answer(r, list.isEmpty() ? NoContacts : AllContacts);
    }

    private Response getContactDetails(String contactId) {
        User o = byId(contactId);
        if (o == null)
            return code(ErrorContactNotFound);
        GetContactDetailsResponse r = new GetContactDetailsResponse();
        r.setUserName(o.name);
        r.setAvatarBase64(o.avatar);
        return answer(r, Ok);
    }

    private Response editContact(User u, String contactId, String customName) {
        Entry e = contactId == null ? null : u.contacts.get(contactId);
        if (e == null)
            return code(ErrorNoSuchContactExists);
        e.customName = customName;
        return code(ContactUpdated);
    }

    // Blocking someone not yet in the list (an unknown sender) adds them as a blocked contact.
    private Response blockContact(User u, String username, boolean block) {
        User o = user(username);
        if (o == null)
            return code(UserDoesNotExist);
        Entry e = u.contacts.get(o.id);
        if (e == null) {
            e = new Entry();
            e.customName = o.display;
            u.contacts.put(o.id, e);
        }
        e.blocked = block;
        return code(ContactUpdated);
    }

    private Response getUserAvatar(String username) {
        User o = user(username);
        if (o == null)
            return code(UserDoesNotExist);
        GetUserAvatarResponse r = new GetUserAvatarResponse();
        r.setAvatarBase64(o.avatar);
        return answer(r, Ok);
    }

    // ---- conversations

    private Response createConversation(Device d, boolean isPrivate, String[] usernames) {
        User u = d.user;
        List<User> members = new ArrayList<>();
        members.add(u);
        for (String name : usernames == null ? new String[0] : usernames) {
            User o = user(name);
            if (o == null)
                return code(ErrorRecipientNotFound);
            if (!members.contains(o))
                members.add(o);
        }
        if (members.size() < 2)
            return code(ErrorMissingArguments);
        CreateConversationResponse r = new CreateConversationResponse();
        if (isPrivate) {
            for (Conv c : convs.values()) {
                if (c.isPrivate && c.members.size() == members.size() && c.members.containsAll(members)) {
                    r.setConversationId(c.id);
                    return answer(r, ErrorConversationAlreadyExists);
                }
            }
        }
        Conv c = new Conv();
        c.isPrivate = isPrivate;
        c.owner = u;
        c.members.addAll(members);
        convs.put(c.id, c);
        for (User m : members)
            toUser(m, added(c, m), d);
        r.setConversationId(c.id);
        return answer(r, Ok);
    }

    private Response getConversationDetails(User u, String conversationId) {
        Conv c = conv(conversationId, u);
        if (c == null)
            return code(ErrorInvalidConversationIdentifier);
        GetConversationDetailsResponse r = new GetConversationDetailsResponse();
        r.setConversation(details(c, u));
        return answer(r, Ok);
    }

    private Response changeConversation(Device d, String conversationId, String subtype, String value) {
        Conv c = conv(conversationId, d.user);
        if (c == null)
            return code(ErrorInvalidConversationIdentifier);
        if (subtype.equals("updateConversationName"))
            c.name = value;
        else
            c.avatar = value;
        toMembers(c, generic(subtype, c.id, value), d);
        return code(Ok);
    }

    private Response addToConversation(User u, String conversationId, String[] contactIds) {
        Conv c = conv(conversationId, u);
        if (c == null)
            return code(ErrorInvalidConversationIdentifier);
        if (c.owner != u)
            return code(ErrorInsufficientRights);
        List<User> added = new ArrayList<>();
        for (String id : contactIds == null ? new String[0] : contactIds) {
            User o = byId(id);
            if (o == null)
                return code(ErrorInvalidConversationMember);
            if (!c.members.contains(o) && !added.contains(o))
                added.add(o);
        }
        if (added.isEmpty())
            return code(ErrorNoMembersToAdd);
        c.members.addAll(added);
        for (User o : added)
            toUser(o, added(c, o), null);
        return code(Ok);
    }

    private Response removeFromConversation(Device d, String conversationId, String[] usernames) {
        Conv c = conv(conversationId, d.user);
        if (c == null)
            return code(ErrorInvalidConversationIdentifier);
        if (c.owner != d.user)
            return code(ErrorInsufficientRights);
        for (String name : usernames == null ? new String[0] : usernames) {
            User o = user(name);
            if (o == null || !c.members.remove(o))
                return code(ErrorInvalidConversationMember);
            toUser(o, left(c, null), null);
            toMembers(c, left(c, o.name), d);
        }
        return code(Ok);
    }

    private Response leaveConversation(Device d, String conversationId) {
        Conv c = conv(conversationId, d.user);
        if (c == null)
            return code(ErrorInvalidConversationIdentifier);
        c.members.remove(d.user);
        toUser(d.user, left(c, null), d);
        toMembers(c, left(c, d.user.name), null);
        if (c.members.isEmpty()) {
            convs.remove(c.id);
            msgs.values().removeIf(m -> m.conv == c);
        }
        return code(Ok);
    }

    private Response userIsTyping(User u, String conversationId) {
        Conv c = conv(conversationId, u);
        if (c == null)
            return code(ErrorInvalidConversationIdentifier);
        UserIsTypingNotification n = note(new UserIsTypingNotification());
        n.setConversationId(c.id);
        n.setUserName(u.name);
        for (User m : c.members)
            if (m != u)
                for (Device x : m.devices)
                    if (x.conn != null)
                        x.conn.send(null, n);
        return code(Ok);
    }

    private ConversationDetails details(Conv c, User forUser) {
        List<String> others = new ArrayList<>();
        for (User m : c.members)
            if (m != forUser)
                others.add(m.name);
        ConversationDetails cd = new ConversationDetails();
        cd.setUsernames(others.toArray(new String[0]));
        cd.setConversationId(c.id);
        cd.setIsPrivate(c.isPrivate);
        cd.setOwnerUsername(c.owner.name);
        return cd;
    }

    private Notification added(Conv c, User u) {
        YouWereAddedToConversationNotification n = note(new YouWereAddedToConversationNotification());
        n.setConversation(details(c, u));
        return n;
    }

    // A null username tells the receiver that the conversation is gone for them.
    private static Notification left(Conv c, String username) {
        SomeoneLeftConversationNotification n = note(new SomeoneLeftConversationNotification());
        n.setConversationId(c.id);
        n.setUsername(username);
        return n;
    }

    // ---- messages

    private Response sendMessage(Device d, String content, String conversationId, SessionKey[] keys, Attachment[] atts, int selfDestructSeconds) {
        Conv c = conv(conversationId, d.user);
        if (c == null)
            return code(ErrorConversationNotFound);
        Msg m = new Msg();
        m.conv = c;
        m.sender = d.user;
        m.content = content;
        m.keys = keys;
        m.atts = atts == null ? new Attachment[0] : atts;
        m.lifespan = selfDestructSeconds;
        m.sent = fmt(System.currentTimeMillis());
        for (Attachment at : m.atts)
            at.setAttachmentId(uuid());
        msgs.put(m.id, m);
        for (User member : c.members)
            for (Device x : member.devices)
                if (x != d)
                    push(x, m);
        SendMessageResponse r = new SendMessageResponse();
        r.setMessageId(m.id);
        return answer(r, MessageSentToConversation);
    }

    // What one user gets of a stored message: their own (sent from another device), one they already
    // saw, or a new one; nothing once deleted, hidden for them, expired, or from someone they block.
    private Message view(Msg m, User u) {
        Entry block = u.contacts.get(m.sender.id);
        if (m.deleted || m.hidden.contains(u) || (block != null && block.blocked)
                || (m.destructAt != 0 && m.destructAt < System.currentTimeMillis()))
            return null;
        Message x = m.sender == u ? new YourMessage() : m.seen.contains(u) ? new ReadMessage() : new NewMessage();
        x.setMessageId(m.id);
        x.setConversationId(m.conv.id);
        x.setSenderUsername(m.sender.name);
        x.setTimeSent(m.sent);
        x.setSelfDestructTime(m.destructAt == 0 ? null : fmt(m.destructAt));
        x.setSelfDestructLifespan(m.lifespan);
        x.setContent(m.content);
        x.setKeys(m.keys);
        Attachment[] atts = new Attachment[m.atts.length];
        for (int i = 0; i < atts.length; i++) {
            // the content is fetched with getMessageAttachment
            Attachment s = m.atts[i], t = new Attachment();
            t.setAttachmentId(s.getAttachmentId());
            t.setFileExtension(s.getFileExtension());
            t.setFileName(s.getFileName());
            t.setDateCreated(s.getDateCreated());
            t.setDateModified(s.getDateModified());
            t.setFileSize(s.getFileSize());
            atts[i] = t;
        }
        x.setAttachments(atts);
        return x;
    }

    private Response setMessageAsSeen(Device d, String messageId, boolean undecryptable) {
        User u = d.user;
        Msg m = messageId == null ? null : msgs.get(messageId);
        if (m == null || !m.conv.members.contains(u))
            return code(ErrorNoSuchMessage);
        if (undecryptable) {
            MessageUndecryptableNotification n = note(new MessageUndecryptableNotification());
            n.setMessageId(m.id);
            n.setUserName(u.name);
            toUser(m.sender, n, null);
        } else if (m.sender != u && m.seen.add(u)) {
            if (m.lifespan > 0 && m.destructAt == 0) {
                // the self-destruct countdown starts when the message is first seen
                m.destructAt = System.currentTimeMillis() + m.lifespan * 1000L;
                SelfDestructSetNotification n = note(new SelfDestructSetNotification());
                n.setMessageIdentifier(m.id);
                n.setSelfDestructTime(fmt(m.destructAt));
                toMembers(m.conv, n, d);
            }
            if (!u.hideRead) {
                MessageSeenNotification n = note(new MessageSeenNotification());
                n.setMessageId(m.id);
                n.setUserName(u.name);
                toUser(m.sender, n, null);
            }
        }
        return code(Ok);
    }

    private Response getMessageAttachment(User u, String messageId, String attachmentId) {
        Msg m = messageId == null ? null : msgs.get(messageId);
        if (m != null && view(m, u) != null && (m.conv.members.contains(u) || m.sender == u)) {
            for (Attachment at : m.atts) {
                if (at.getAttachmentId().equals(attachmentId)) {
                    GetMessageAttachmentResponse r = new GetMessageAttachmentResponse();
                    r.setContentBase64(at.getContentBase64());
                    return answer(r, Ok);
                }
            }
        }
        return code(ErrorNoSuchMessage);
    }

    // The sender deletes a message for everyone; anyone else only removes it from their own view.
    private Response removeMessage(Device d, String messageId) {
        User u = d.user;
        Msg m = messageId == null ? null : msgs.get(messageId);
        if (m == null || m.deleted || (m.sender != u && !m.conv.members.contains(u)))
            return code(ErrorNoSuchMessage);
        MessageDeletedNotification n = note(new MessageDeletedNotification());
        n.setMessageId(m.id);
        if (m.sender == u) {
            m.deleted = true;
            toMembers(m.conv, n, d);
        } else {
            m.hidden.add(u);
            toUser(u, n, d);
        }
        return code(MessageDeleted);
    }

    // Deletes the user's sent messages for everyone and empties the user's own view of all messages.
    private Response removeAllMessagesFromUser(Device d) {
        User u = d.user;
        for (Msg m : msgs.values()) {
            if (m.sender == u)
                m.deleted = true;
            m.hidden.add(u);
        }
        RemoveAllMessagesFromUserNotification toOthers = note(new RemoveAllMessagesFromUserNotification());
        toOthers.setUserName(u.name);
        RemoveAllMessagesFromUserNotification toMine = note(new RemoveAllMessagesFromUserNotification());
        toMine.setUserName("");
        toPeers(d, toOthers, toMine);
        return code(MessageDeleted);
    }

    private Response redownload(User u) {
        List<Message> list = new ArrayList<>();
        for (Msg m : msgs.values()) {
            Message x = m.conv.members.contains(u) ? view(m, u) : null;
            if (x != null)
                list.add(x);
        }
        RedownloadMessagesForCurrentDeviceResponse r = new RedownloadMessagesForCurrentDeviceResponse();
        r.setMessages(list.toArray(new Message[0]));
        return answer(r, list.isEmpty() ? NoMessages : AllMessages);
    }

    // ---- delivery

    // Sends a notification or a stored message to a device now, or keeps it for the device's next login.
    // A new message reaching a device of another user counts as delivered to that user.
    private void push(Device d, Object item) {
        if (d.conn == null) {
            d.pending.add(item);
        } else if (!(item instanceof Msg)) {
            d.conn.send(null, item);
        } else {
            Msg m = (Msg) item;
            User u = d.user;
            Message x = view(m, u);
            if (x == null)
                return;
            d.conn.send(null, x);
            if (x instanceof NewMessage && m.delivered.add(u) && !u.hideDelivered) {
                MessageDeliveredNotification n = note(new MessageDeliveredNotification());
                n.setMessageId(m.id);
                n.setUserName(u.name);
                toUser(m.sender, n, null);
            }
        }
    }

    private void flush(Device d) {
        List<Object> items = new ArrayList<>(d.pending);
        d.pending.clear();
        for (Object o : items)
            push(d, o);
    }

    private void toUser(User u, Notification n, Device except) {
        for (Device d : new ArrayList<>(u.devices))
            if (d != except)
                push(d, n);
    }

    private void toMembers(Conv c, Notification n, Device except) {
        for (User m : c.members)
            toUser(m, n, except);
    }

    // Tells everyone who has the user as a contact or shares a conversation with them, and the user's
    // other devices.
    private void toPeers(Device from, Notification toOthers, Notification toMine) {
        for (User p : peers(from.user))
            toUser(p, toOthers, null);
        toUser(from.user, toMine, from);
    }

    private Set<User> peers(User u) {
        Set<User> s = new LinkedHashSet<>();
        for (User o : users.values())
            if (o.contacts.containsKey(u.id))
                s.add(o);
        for (Conv c : convs.values())
            if (c.members.contains(u))
                s.addAll(c.members);
        s.remove(u);
        return s;
    }

    private static boolean online(User u) {
        for (Device d : u.devices)
            if (d.conn != null)
                return true;
        return false;
    }

    private void onlineStatus(User u, boolean online) {
        if (u.hideOnline)
            return;
        OnlineStatusNotification n = note(new OnlineStatusNotification());
        n.setContactId(u.id);
        n.setLastUserActivity(fmt(u.lastActivity));
        n.setOnline(online);
        for (User p : peers(u))
            for (Device d : p.devices)
                if (d.conn != null)
                    d.conn.send(null, n);
    }

    // ---- small helpers

    private User user(String username) {
        return username == null ? null : users.get(username.trim().toLowerCase(Locale.ROOT));
    }

    private User byId(String id) {
        for (User u : users.values())
            if (u.id.equals(id))
                return u;
        return null;
    }

    private Conv conv(String id, User member) {
        Conv c = id == null ? null : convs.get(id);
        return c != null && c.members.contains(member) ? c : null;
    }

    private static GenericNotification generic(String subtype, String... data) {
        GenericNotification n = note(new GenericNotification());
        n.setSubtype(subtype);
        n.setData(data);
        return n;
    }

    private static <N extends Notification> N note(N n) {
        n.setTimeSent(fmt(System.currentTimeMillis()));
        return n;
    }

    private static <R extends Response> R answer(R r, ResponseCode code) {
        r.setStatusCode(code.ordinal());
        return r;
    }

    private static Response code(ResponseCode code) {
        return answer(new Response(), code);
    }

    // DBManager.DATE_FORMAT in UTC
    private static String fmt(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    private static String uuid() {
        return UUID.randomUUID().toString();
    }
}
