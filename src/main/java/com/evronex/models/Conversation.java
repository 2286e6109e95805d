/*
 * Keeps conversations and their message index in memory, on top of three tables in an SQLCipher
 * database: conversations, messageProxies and messages. A static cache of Conversation objects is
 * filled from the conversations table on first use. Each conversation then loads its MessageProxy
 * rows lazily, and each proxy loads its full Message row only when get() is called. Most public
 * entry points take the Conversation.class lock, and the nested calls between them re-enter it.
 * Changes the UI should see are queued by id and passed to ConversationChange on a background
 * thread that runs only while the queues hold work.
 */
package com.evronex.models;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.text.SpannableString;

import com.evronex.client.Logger;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.common.DatabaseSyncManager;
import com.evronex.common.ExceptionHandler;
import com.evronex.icrypt.iCryptApp;
import com.evronex.listeners.ConversationChange;
import com.evronex.models.Message.MessageStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class Conversation {
    /**
     * The order of columns in each field list must match the order in which the cursor reads them
     * by incrementing index, as _loadMessage does for this list.
     */
    private static final String cMessageFields = "sender, content, error, selfdestruct, hasAttachments, attachmentRecordId";
    private static final String cMessageTable = "messages";

    /**
     * Read in _loadMessageProxies; conversationRecordId is not selected because the query already
     * filters on it.
     */
    private static final String cProxyFields = "recordId, messageRecordId, messageLocalId, messageServerId, messageSent, messageState, messageDecrypted";
    private static final String cProxyTable = "messageProxies";

    /**
     * Read in this order by getConversationCache; name is the column that createTablesIfNeeded
     * adds with ALTER TABLE.
     */
    private static final String cFields = "recordId, server_id, is_private, owner, hidden, last_changed, participants, name";
    private static final String cTable = "conversations";

    /**
     * While false, log() discards every message, though the callers still build their strings.
     */
    private static final boolean cEnableLogging = false;

    /**
     * Index entry for one message, one row of messageProxies, holding what lists, counts and
     * status checks need without loading the message text. As an inner class it reaches the
     * enclosing conversation's serverId and _saveMessageProxy. The full Message is read from the
     * messages table on the first get() and then kept.
     */
    public class MessageProxy implements Comparable<MessageProxy> {
        /**
         * recordId of the owning conversation; deleteMessage and updateMessageStatus use it to
         * find the conversation again through the cache.
         */
        private int conversationRecordId;
        private int messageRecordId;
        private String messageLocalId;
        private String messageServerId;
        private Date messageSent;
        private MessageStatus messageStatus;
        private boolean messageDecrypted;
        /**
         * 0 until _saveMessageProxy inserts the row; after that it is the row id used for updates
         * and deletion.
         */
        private int proxyRecordId;
        /**
         * Filled by get() on first use, or directly by saveMessage for a message it has just
         * stored.
         */
        private Message cachedMessage = null;

        private MessageProxy(int proxyRecordId, int convId, int recordId, String localId, String serverId, Date d, MessageStatus state, boolean decrypted) {
            this.proxyRecordId = proxyRecordId;
            conversationRecordId = convId;
            messageRecordId = recordId;
            messageLocalId = localId;
            messageServerId = serverId;
            messageSent = d;
            messageStatus = state;
            messageDecrypted = decrypted;
        }

        public int getMessageRecordId() {
            return messageRecordId;
        }
        public String getServerId() {
            return messageServerId;
        }
        public boolean isDecrypted() {
            return messageDecrypted;
        }
        public Date getSent() {
            return messageSent;
        }

        /**
         * Persists right away, unlike setMessageStatus, which changes only the in-memory value
         * until something else saves the proxy.
         */
        public void setDecrypted() {
            if (!messageDecrypted) {
                messageDecrypted = true;
                _saveMessageProxy(this);
            }
        }

        public void setMessageStatus(MessageStatus s) {
            messageStatus = s;
        }
        public MessageStatus getMessageStatus() {
            return messageStatus;
        }

        /**
         * When the messages row is missing, _loadMessage returns null, nothing is cached, and
         * every later call queries the database again.
         */
        public Message get() {
            if (cachedMessage == null) {
                _set(_loadMessage(this));
            }
            return cachedMessage;
        }

        /**
         * Hands this proxy to the message through setProxy before caching it; a null message is
         * cached as null.
         */
        private void _set(Message m) {
            if (m != null) {
                m.setProxy(this);
            }
            cachedMessage = m;
        }

        /**
         * serverId here is the enclosing conversation's server id, while messageServerId is the
         * message's own.
         */
        private MessageID createId() {
            return new MessageID(messageLocalId, serverId, messageServerId, messageRecordId);
        }

        /**
         * Orders by conversationRecordId descending, then sent time ascending, then
         * messageRecordId descending. Inside one conversation only the last two apply, so messages
         * sent at 5 s and 9 s iterate as 5 then 9, and descendingSet yields newest first. Proxies
         * with equal time and record id compare as 0, so the TreeSet keeps only the first.
         */
        public int compareTo(final MessageProxy other) {
            int r = other.conversationRecordId - this.conversationRecordId;
            if (r == 0) {
                r = this.messageSent.compareTo(other.messageSent);
                if (r == 0) {
                    r = other.messageRecordId - this.messageRecordId;
                }
            }
            return r;
        }
    }

    /**
     * null until getConversationCache loads it; discardAllData sets it back to null so the next
     * access reloads. Conversation does not override equals or hashCode, so set membership is by
     * object identity.
     */
    private static Set<Conversation> sConversationCache = null;
    /**
     * Server ids of incoming messages finalized before addMessage stored them; addMessage removes
     * the id and stores that message as Delivered.
     */
    private static Set<String> sPrefinalized = new HashSet<>();

    /**
     * 0 means the conversation has no row yet; save then inserts and stores the new row id here.
     */
    private int recordId = 0;
    private String serverId;
    private boolean isPrivate;
    private boolean userIsOwner;
    private boolean isHidden;
    /**
     * Stored in whole seconds, so milliseconds are lost on a round trip; saveMessage only ever
     * moves it forward.
     */
    private Date lastChanged = new Date(0);
    /**
     * A TreeSet keeps the names sorted and unique, which fixes the order in which save joins them.
     */
    private Set<String> otherParticipants = new TreeSet<>();
    private String conversationName = null;
    /**
     * Held only in memory here; DBManager stores the avatar under serverId, and
     * getConversationCache fills this field after loading.
     */
    private Bitmap avatar = null;

    /**
     * The three proxy indexes are created together by _loadMessageProxies; reach them through
     * allProxies, localProxies and serverProxies so that they are loaded first.
     */
    private TreeSet<MessageProxy> mAllProxies = null;
    private Map<String, MessageProxy> mLocalProxies = null;
    private Map<String, MessageProxy> mServerProxies = null;

    private Conversation(int recordId, String serverId, boolean isPrivate, boolean userIsOwner, boolean isHidden, Date lastChanged,
                         Collection<String> otherParticipants, String conversationName) {
        this.recordId = recordId;
        this.serverId = serverId;
        this.isPrivate = isPrivate;
        this.userIsOwner = userIsOwner;
        this.isHidden = isHidden;
        this.lastChanged = lastChanged;
        // Empty names are skipped because an empty participants column splits into a single empty
        // string.
        if (otherParticipants != null) {
            for (String p : otherParticipants) {
                if (!p.isEmpty()) {
                    this.otherParticipants.add(p);
                }
            }
        }
        setConversationName(conversationName);
    }

    /**
     * Replaces each participant for which DBManager.getContactNameById returns a non-empty name
     * and saves only when at least one was replaced. It runs on every getParticipants call, so
     * each call costs one lookup per participant.
     */
    private void fixParticipants() {
        Set<String> fixed = new TreeSet<>();
        boolean changed = false;

        for (String p : otherParticipants) {
            String newname = DBManager.INSTANCE().getContactNameById(p);
            if (newname == null || newname.isEmpty()) {
                fixed.add(p);
            } else {
                fixed.add(newname);
                changed = true;
            }
        }
        if (changed) {
            otherParticipants = fixed;
            save();
        }
    }

    public int getRecordId() {
        return recordId;
    }
    public String getServerId() {
        return serverId;
    }
    public boolean getIsPrivate() {
        return isPrivate;
    }
    public boolean getIsOwner() {
        return userIsOwner;
    }
    public String getConversationName() {
        return conversationName;
    }
    public Bitmap getAvatar() {
        return avatar;
    }
    /**
     * Saves and queues a conversation notification only when the flag really changes, so a
     * repeated call with the same value does no database work.
     */
    public void setIsHidden(boolean setTo) {
        if (isHidden != setTo) {
            isHidden = setTo;
            save();
            conversationUpdated(getServerId());
        }
    }
    /**
     * Empty names become null, so save writes NULL into the name column instead of an empty
     * string.
     */
    public void setConversationName(String name) {
        if (name == null || name.length() == 0) {
            conversationName = null;
        } else {
            conversationName = name;
        }
    }
    /**
     * The notification goes straight to ConversationChange with a null id on the caller's thread,
     * not through the background queue; the avatar variants below do the same.
     */
    public void setConversationNameAndNotify(String name) {
        setConversationName(name);
        save();
        ConversationChange.conversationUpdated(null);
    }
    /**
     * The bitmap is stored through DBManager under serverId, not through save().
     */
    public void setAvatar(Bitmap bitmap) {
        avatar = bitmap;
        DBManager.INSTANCE().setConversationAvatar(serverId, bitmap);
    }
    /**
     * The bitmap that DBManager returns for the given data becomes the cached avatar.
     */
    public void setAvatar(String base64BitmapData) {
        avatar = DBManager.INSTANCE().setConversationAvatar(serverId, base64BitmapData);
    }
    public void setAvatarAndNotify(Bitmap bitmap) {
        setAvatar(bitmap);
        ConversationChange.conversationUpdated(null);
    }
    public void setAvatarAndNotify(String base64BitmapData) {
        setAvatar(base64BitmapData);
        ConversationChange.conversationUpdated(null);
    }

    public Collection<String> getParticipants() {
        fixParticipants();
        return otherParticipants;
    }
    /**
     * Saves right away, so removing a name that is not a participant still rewrites the row.
     */
    public void removeParticipant(String username) {
        otherParticipants.remove(username);
        save();
    }

    /**
     * Only the first processing thread ever started waits before its first pass; threads started
     * later begin at once.
     */
    private static boolean processingThreadFirstRun = true;
    /**
     * null or dead when no thread is running; it is read and replaced only under
     * processingThreadLock.
     */
    private static Thread processingThread = null;
    /**
     * Ids waiting for a notification; being sets, they merge repeated updates of one id between
     * two passes into a single call.
     */
    private static final Set<String> sMessageAddedOrUpdatedQueue = new HashSet<>();
    private static final Set<String> sConversationUpdatedQueue = new HashSet<>();
    private static final Object processingThreadLock = new Object();

    /**
     * Enqueuers call this while holding their queue lock, so the lock order is queue lock, then
     * processingThreadLock, the same order that the exit check in run() uses.
     */
    private static void startProcessingThread() {
        synchronized (processingThreadLock) {
            if (processingThread == null || !processingThread.isAlive()) {
                processingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Thread.setDefaultUncaughtExceptionHandler sets the default for every
                        // thread of the process, not only for this one.
                        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        if (processingThreadFirstRun) {
                            processingThreadFirstRun = false;
                            /* Wait a second before the first pass over the queues. */
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ignore) {
                            }
                        }
                        // Each pass drains both queues into local copies under their locks and
                        // sends the notifications after releasing them, so listeners do not run
                        // while a queue lock is held.
                        while(true) {
                            Set<String> messagesAdded = new HashSet<>();
                            synchronized (sMessageAddedOrUpdatedQueue) {
                                messagesAdded.addAll(sMessageAddedOrUpdatedQueue);
                                sMessageAddedOrUpdatedQueue.clear();
                            }
                            Set<String> conversationsUpdated = new HashSet<>();
                            synchronized (sConversationUpdatedQueue) {
                                conversationsUpdated.addAll(sConversationUpdatedQueue);
                                sConversationUpdatedQueue.clear();
                            }
                            // The thread exits only after a pass that found both queues empty and
                            // they are still empty. It holds both queue locks, as an enqueuer does
                            // when it calls startProcessingThread, and clears processingThread
                            // under the same lock that startProcessingThread checks.
                            synchronized (sMessageAddedOrUpdatedQueue) {
                                synchronized (sConversationUpdatedQueue) {
                                    synchronized (processingThreadLock) {
                                        if (messagesAdded.isEmpty() && conversationsUpdated.isEmpty()
                                                && sMessageAddedOrUpdatedQueue.isEmpty() && sConversationUpdatedQueue.isEmpty()) {
                                            processingThread = null;
                                            return;
                                        }
                                    }
                                }
                            }
                            // Within a pass, message notifications are sent before conversation
                            // notifications.
                            for (String m : messagesAdded) {
                                ConversationChange.messageAddedOrUpdated(m);
                            }
                            for (String m : conversationsUpdated) {
                                ConversationChange.conversationUpdated(m);
                            }
                        }
                    }
                },"ConversationUpdateQueue");
                processingThread.start();
            }
        }
    }

    /**
     * An id already waiting is not added again, and startProcessingThread is called only when a
     * new id arrives.
     */
    private static void conversationUpdated(String id) {
        synchronized (sConversationUpdatedQueue) {
            if (!sConversationUpdatedQueue.contains(id)) {
                sConversationUpdatedQueue.add(id);
                startProcessingThread();
            }
        }
    }
    /**
     * Same pattern as conversationUpdated, for the message queue.
     */
    private static void messageAddedOrUpdated(String id) {
        synchronized (sMessageAddedOrUpdatedQueue) {
            if (!sMessageAddedOrUpdatedQueue.contains(id)) {
                sMessageAddedOrUpdatedQueue.add(id);
                startProcessingThread();
            }
        }
    }

    /**
     * The check is repeated inside the Conversation.class lock, so two threads racing here load
     * the table only once. Most callers already hold that lock, and the outer null check lets
     * later calls return without entering it.
     */
    private static Set<Conversation> getConversationCache() {
        if (sConversationCache == null) {
            log("Conversation.getConversationCache", "Waiting for Conversation.class");
            synchronized (Conversation.class) {
                log("Conversation.getConversationCache", "Now owns Conversation.class");
                if (sConversationCache == null) {
                    sConversationCache = new HashSet<>();
                    SQLiteDatabase db = DBManager.INSTANCE().getDatabaseForConversations();
                    Cursor c = db.rawQuery("SELECT " + cFields + " FROM " + cTable, null);
                    // An empty table leaves an empty set that is kept, so the table is not queried
                    // again until discardAllData.
                    if (c.moveToFirst()) {
                        do {
                            int index = 0;
                            int recordId = c.getInt(index++);
                            String serverId = c.getString(index++);
                            boolean isPrivate = c.getInt(index++) != 0;
                            boolean userIsOwner = c.getInt(index++) != 0;
                            boolean hidden = c.getInt(index++) != 0;
                            // last_changed is stored in seconds; a stored 1700 becomes 1700000 ms.
                            Date lastChanged = new Date(c.getLong(index++) * 1000);
                            // Participants are one newline-joined string as written by save; the
                            // text a, newline, b splits into [a, b].
                            String[] participants = c.getString(index++).split("\\n");
                            String conversationName = c.getString(index++);
                            Set<String> p = new TreeSet<>();
                            p.addAll(Arrays.asList(participants));
                            sConversationCache.add(new Conversation(recordId, serverId, isPrivate, userIsOwner, hidden, lastChanged, p, conversationName));
                        } while (c.moveToNext());
                    }
                    c.close();
                    // Avatars are fetched after the cursor is closed, with one DBManager call per
                    // conversation.
                    for (Conversation conv : sConversationCache) {
                        conv.avatar = DBManager.INSTANCE().getConversationAvatar(conv.serverId);
                    }
                }
                log("Conversation.getConversationCache", "Releasing Conversation.class");
            }
        }
        return sConversationCache;
    }

    /**
     * Drops only the in-memory cache; the database is left as it is and is read again on the next
     * access. Conversation objects held elsewhere keep their loaded proxies but are no longer in
     * the cache.
     */
    public static void discardAllData() {
        log("Conversation.discardAllData", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.discardAllData", "Now owns Conversation.class");
            sConversationCache = null;
            log("Conversation.discardAllData", "Releasing Conversation.class");
        }
    }

    /**
     * Returns a new set of the conversations that are not hidden, so callers can iterate it
     * outside the lock.
     */
    public static Collection<Conversation> all() {
        log("Conversation.all", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.all", "Now owns Conversation.class");
            Set<Conversation> r = new HashSet<>();
            for (Conversation c : getConversationCache()) {
                if (!c.isHidden) {
                    r.add(c);
                }
            }
            log("Conversation.all", "Releasing Conversation.class");
            return r;
        }
    }

    /**
     * Linear scan of the cache that compares server ids exactly; a null id returns null without
     * loading the cache.
     */
    public static Conversation get(String serverId) {
        if (serverId != null) {
            log("Conversation.get", "Waiting for Conversation.class");
            synchronized (Conversation.class) {
                log("Conversation.get", "Now owns Conversation.class");
                for (Conversation c : getConversationCache()) {
                    if (c.serverId.contentEquals(serverId)) {
                        log("Conversation.get", "Releasing Conversation.class (success)");
                        return c;
                    }
                }
            }
        }
        log("Conversation.get", "Releasing Conversation.class (failure)");
        return null;
    }

    /**
     * Linear scan by database row id; a conversation not yet saved has record id 0.
     */
    public static Conversation get(int recordId) {
        log("Conversation.get(recordId)", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.get(recordId)", "Now owns Conversation.class");
            for (Conversation c : getConversationCache()) {
                if (c.recordId == recordId) {
                    log("Conversation.get(recordId)", "Releasing Conversation.class (success)");
                    return c;
                }
            }
            log("Conversation.get(recordId)", "Releasing Conversation.class (failure)");
            return null;
        }
    }

    /**
     * A null username adds no participant, but the conversation is still created when missing.
     */
    public static boolean ensureConversationExists(String conversationId, String username) {
        Set<String> names = new HashSet<>();
        if (username != null) {
            names.add(username);
        }
        return ensureConversationExists(conversationId, names);
    }

    /**
     * Returns true only when this call created the conversation. A new one starts private, not
     * owned, visible and changed now, and is put in the cache before save, which finds, replaces
     * and inserts it. The row is written only when something changed, so an existing conversation
     * that already has every name costs no write.
     */
    public static boolean ensureConversationExists(String conversationId, Collection<String> usernames) {
        log("Conversation.ensureConversationExists", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.ensureConversationExists", "Now owns Conversation.class");
            boolean needToSave = false;
            boolean created = false;
            Conversation c = get(conversationId);
            if (c == null) {
                c = new Conversation(0, conversationId, true, false, false, new Date(), null, null);
                getConversationCache().add(c);
                needToSave = true;
                created = true;
            }
            if (usernames != null) {
                for (String name : usernames) {
                    if (!c.otherParticipants.contains(name)) {
                        c.otherParticipants.add(name);
                        needToSave = true;
                    }
                }
            }
            if (needToSave) {
                c.save();
            }
            log("Conversation.ensureConversationExists", "Releasing Conversation.class");
            return created;
        }
    }

    /**
     * Unlike ensureConversationExists, this always overwrites isPrivate and the owner flag on an
     * existing conversation and always saves. A new conversation reaches the cache only through
     * save, which also inserts it and sets the record id returned here.
     */
    public static int findOrCreate(String[] usernames, String serverId, boolean isPrivate, boolean thisUserIsOwner) {
        log("Conversation.findOrCreate", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.findOrCreate", "Now owns Conversation.class");
            Conversation c = Conversation.get(serverId);
            if (c == null) {
                List<String> participants = new ArrayList<>();
                if (usernames != null) {
                    for (int i = 0; i != usernames.length; i++) {
                        participants.add(usernames[i]);
                    }
                }
                c = new Conversation(0, serverId, isPrivate, thisUserIsOwner, false, new Date(), participants, null);
            } else {
                if (usernames != null) {
                    for (int i = 0; i != usernames.length; i++) {
                        if (!c.otherParticipants.contains(usernames[i])) {
                            c.otherParticipants.add(usernames[i]);
                        }
                    }
                }
                c.isPrivate = isPrivate;
                c.userIsOwner = thisUserIsOwner;
            }
            c.save();
            log("Conversation.findOrCreate", "Releasing Conversation.class");
            return c.getRecordId();
        }
    }

    /**
     * Participants are merged in either case, but privacy and ownership are set only on a
     * conversation this call created; an existing one keeps its flags.
     */
    public static void updateConversationAndMembers(final String conversationId, final boolean isPrivate, final String username) {
        log("Conversation.updateConversationAndMembers", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.updateConversationAndMembers", "Now owns Conversation.class");
            boolean created = ensureConversationExists(conversationId, username);
            Conversation c = get(conversationId);
            if (c != null) {
                if (created) {
                    c.isPrivate = isPrivate;
                    c.userIsOwner = false;
                    c.save();
                }
            }
            log("Conversation.updateConversationAndMembers", "Releasing Conversation.class");
        }
    }

    /**
     * Unknown conversation ids give false here and 0 from getRecordId.
     */
    public static boolean getIsPrivate(String conversationId) {
        Conversation c = get(conversationId);
        return c != null ? c.getIsPrivate() : false;
    }
    public static int getRecordId(String conversationServerId) {
        Conversation c = get(conversationServerId);
        return c != null ? c.getRecordId() : 0;
    }

    /**
     * A conversation counts as empty when all its messages are NotYetShown, or when it has no
     * messages. This loads the message index of every cached conversation. It walks a copy of the
     * cache, because setIsHidden saves, which removes and re-adds the conversation.
     */
    public static void hideEmptyConversations() {
        log("Conversation.hideEmptyConversations", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.hideEmptyConversations", "Now owns Conversation.class");
            // Proxies loaded for the first time here already had NotYetShown turned into Delivered
            // by _loadMessageProxies, so for those conversations only one without messages counts
            // as empty.
            for (Conversation c : new ArrayList<>(getConversationCache())) {
                boolean empty = true;
                for (MessageProxy p : c.allProxies()) {
                    if (p.messageStatus != MessageStatus.NotYetShown) {
                        empty = false;
                        break;
                    }
                }
                if (empty) {
                    c.setIsHidden(true);
                }
            }
            log("Conversation.hideEmptyConversations", "Releasing Conversation.class");
        }
    }

    public static void createTablesIfNeeded(SQLiteDatabase db) {
        log("Conversation.createTablesIfNeeded", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.createTablesIfNeeded", "Now owns Conversation.class");
            // Booleans are stored as 0 or 1 and last_changed as seconds; server_id is unique,
            // which matches save's rule of one cached object per server id.
            db.execSQL("create table if not exists " + cTable + " "
                    + "(recordId INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "server_id VARCHAR(255) NOT NULL UNIQUE,"
                    + "is_private BOOLEAN NOT NULL,"
                    + "owner BOOLEAN NOT NULL,"
                    + "hidden BOOLEAN NOT NULL DEFAULT 0,"
                    + "last_changed LONGINT DEFAULT 0,"
                    + "participants VARCHAR NOT NULL)"
                    );

            // SQLite rejects adding a column that already exists, so on databases that have name
            // this throws and the exception is ignored.
            try {
                db.execSQL("alter table " + cTable + " add column name VARCHAR");
            } catch (Exception e) {
            }

            // One row per message per conversation, carrying the fields that MessageProxy keeps in
            // memory; messageState holds the enum name.
            db.execSQL("create table if not exists " + cProxyTable + " "
                    + "(recordId INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "conversationRecordId INTEGER NOT NULL,"
                    + "messageRecordId INTEGER NOT NULL,"
                    + "messageLocalId VARCHAR(255) NOT NULL,"
                    + "messageServerId VARCHAR(255),"
                    + "messageState VARCHAR(255),"
                    + "messageSent LONGINT NOT NULL,"
                    + "messageDecrypted INTEGER NOT NULL)"
            );

            // At most one proxy for a given message within one conversation.
            db.execSQL("create unique index if not exists messageProxiesIndex1 on " + cProxyTable + " (conversationRecordId, messageRecordId)");

            // Messages carry no conversation id; a message is reached only through its proxy row.
            db.execSQL("create table if not exists " + cMessageTable + " "
                    + "(recordId INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "sender VARCHAR(255),"
                    + "content TEXT NOT NULL,"
                    + "error INTEGER NOT NULL DEFAULT 0,"
                    + "selfdestruct LONGINT,"
                    + "hasAttachments INTEGER DEFAULT 0,"
                    + "attachmentRecordId LONGINT DEFAULT 0)"
            );
            log("Conversation.createTablesIfNeeded", "Releasing Conversation.class");
        }
    }

    /**
     * Removes whichever cached object has this server id and adds this one, so after save the
     * cache holds this instance for the id even if another object was cached before. A
     * conversation with recordId 0 is inserted, any other is updated by recordId.
     */
    public void save() {
        log("Conversation.save", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.save", "Now owns Conversation.class");
            Conversation old = get(serverId);
            if (old != null) {
                getConversationCache().remove(old);
            }

            ContentValues cv = new ContentValues();
            cv.put("server_id", serverId);
            cv.put("is_private", isPrivate ? 1 : 0);
            cv.put("owner", userIsOwner ? 1 : 0);
            cv.put("hidden", isHidden ? 1 : 0);
            // Seconds, not milliseconds; getConversationCache multiplies by 1000 when reading.
            cv.put("last_changed", lastChanged.getTime() / 1000);
            cv.put("name", conversationName);
            // Joins participants with newlines: two names a and b give a, newline, b, and an empty
            // set gives an empty string.
            StringBuilder b = new StringBuilder();
            boolean first = true;
            for (String participant : otherParticipants) {
                if (first) {
                    first = false;
                } else {
                    b.append("\n");
                }
                b.append(participant);
            }
            cv.put("participants", b.toString());

            SQLiteDatabase db = DBManager.INSTANCE().getDatabaseForConversations();
            if (recordId == 0) {
                // insert returns the new row id, which becomes recordId and is what findOrCreate
                // returns.
                recordId = (int) db.insert(cTable, null, cv);
            } else {
                db.update(cTable, cv, "recordId=" + recordId, null);
            }
            getConversationCache().add(this);
            log("Conversation.save", "Releasing Conversation.class");
        }
    }

    /**
     * Deletes through a copy because deleteMessage removes each proxy from allProxies while the
     * loop runs. The conversation leaves the cache only after its messages are gone, since
     * deleteMessage looks it up by record id in the cache.
     */
    public void delete() {
        log("Conversation.delete", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.delete", "Now owns Conversation.class");
            List<MessageProxy> msgs = new ArrayList<>();
            msgs.addAll(allProxies());
            for (MessageProxy p : msgs) {
                deleteMessage(p);
            }
            getConversationCache().remove(this);

            SQLiteDatabase db = DBManager.INSTANCE().getDatabaseForConversations();
            db.rawExecSQL("DELETE FROM conversations WHERE recordId=" + String.valueOf(recordId));
            log("Conversation.delete", "Releasing Conversation.class");
        }
    }


    /**
     * Adds the proxy to each index where its key is not yet present; an existing entry under the
     * same local or server id is kept, not replaced. The server index is skipped while the server
     * id is null or empty and is filled on a later save once one is set.
     */
    private void _addToIndexes(MessageProxy p) {
        if (!allProxies().contains(p)) {
            allProxies().add(p);
        }
        if (!localProxies().containsKey(p.messageLocalId)) {
            localProxies().put(p.messageLocalId, p);
        }
        if (p.messageServerId != null && !p.messageServerId.isEmpty()) {
            if (!serverProxies().containsKey(p.messageServerId)) {
                serverProxies().put(p.messageServerId, p);
            }
        }
    }

    /**
     * Loads once per conversation. All three indexes are created before the query, so they are
     * empty but non-null when there are no rows.
     */
    private void _loadMessageProxies() {
        if (mAllProxies == null) {
            mAllProxies = new TreeSet<>();
            mLocalProxies = new HashMap<>();
            mServerProxies = new HashMap<>();
            SQLiteDatabase db = DBManager.INSTANCE().getDatabaseForConversations();
            Cursor c = db.rawQuery("SELECT " + cProxyFields + " FROM " + cProxyTable + " WHERE conversationRecordId=" + String.valueOf(recordId), null);
            if (c.moveToFirst()) {
                do {
                    int index = 0;
                    int proxyRecordId = c.getInt(index++);
                    int msgRecordId = c.getInt(index++);
                    String msgLocalId = c.getString(index++);
                    String msgServerId = c.getString(index++);
                    // messageSent is stored in seconds, so 42 becomes 42000 ms.
                    Date messageSent = new Date(c.getLong(index++) * 1000);
                    String state = c.getString(index++);
                    boolean messageDecrypted = c.getInt(index++) != 0;
                    MessageProxy p = new MessageProxy(proxyRecordId, recordId, msgRecordId, msgLocalId, msgServerId, messageSent, MessageStatus.valueOf(state), messageDecrypted);
                    _addToIndexes(p);
                    // These status changes happen after indexing and only in memory; the rows keep
                    // the stored state until the proxy is saved again. A message still waiting to
                    // be shown when the index loads becomes Delivered, and one still Sending
                    // becomes NotSent.
                    if (p.messageStatus == MessageStatus.NotYetShown) {
                        p.messageStatus = MessageStatus.Delivered;
                    } else if (p.messageStatus == MessageStatus.Sending) {
                        p.messageStatus = MessageStatus.NotSent;
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    private TreeSet<MessageProxy> allProxies() {
        _loadMessageProxies();
        return mAllProxies;
    }

    private Map<String, MessageProxy> localProxies() {
        _loadMessageProxies();
        return mLocalProxies;
    }

    private Map<String, MessageProxy> serverProxies() {
        _loadMessageProxies();
        return mServerProxies;
    }

    /**
     * Writes the proxy row, inserting while proxyRecordId is 0, and then indexes it; this is how a
     * server id assigned later becomes findable by getMessage(String).
     */
    private void _saveMessageProxy(MessageProxy p) {
        ContentValues cv = new ContentValues();
        cv.put("conversationRecordId", p.conversationRecordId);
        cv.put("messageRecordId", p.messageRecordId);
        cv.put("messageLocalId", p.messageLocalId);
        cv.put("messageServerId", p.messageServerId);
        cv.put("messageSent", p.messageSent.getTime() / 1000);
        cv.put("messageState", p.messageStatus.name());
        cv.put("messageDecrypted", p.messageDecrypted ? 1 : 0);

        SQLiteDatabase db = DBManager.INSTANCE().getDatabaseForConversations();
        if (p.proxyRecordId == 0) {
            p.proxyRecordId = (int) db.insert(cProxyTable, null, cv);
        } else {
            db.update(cProxyTable, cv, "recordId=" + p.proxyRecordId, null);
        }

        _addToIndexes(p);
    }

    /**
     * Messages from the local user are stored with a null sender, matching the null sender that
     * addMessage uses for them. Returns the record id and, on insert, writes it into the message's
     * id.
     */
    private int _saveMessage(Message m) {
        String sender = m.getSender();
        if (sender != null && sender.contentEquals(CryptPreference.getCanonicalUsername())) {
            sender = null;
        }
        ContentValues cv = new ContentValues();
        cv.put("sender", sender);
        cv.put("content", m.getMessageText().toString());
        cv.put("error", m.getError());
        // Without a self-destruct date the column is left out: a new row gets NULL, which
        // _loadMessage reads as 0, meaning none, and an update keeps the stored value.
        if (m.getSelfDestruct() != null) {
            cv.put("selfdestruct", m.getSelfDestruct().getTime() / 1000);
        }
        cv.put("hasAttachments", m.getHasAttachment() ? 1 : 0);
        cv.put("attachmentRecordId", m.getAttachmentId());
        SQLiteDatabase db = DBManager.INSTANCE().getDatabaseForConversations();
        int id = m.id().getRecordId();
        if (id == 0) {
            id = (int) db.insert(cMessageTable, null, cv);
            m.id().setRecordId(id);
        } else {
            db.update(cMessageTable, cv, "recordId=" + String.valueOf(id), null);
        }
        return id;
    }

    /**
     * Returns null when no messages row has the proxy's record id.
     */
    private Message _loadMessage(MessageProxy p) {
        Message r = null;
        SQLiteDatabase db = DBManager.INSTANCE().getDatabaseForConversations();
        Cursor c = db.rawQuery("SELECT " + cMessageFields + " FROM " + cMessageTable + " WHERE recordId="
                + String.valueOf(p.messageRecordId), null);
        if (c.moveToFirst()) {
            int index = 0;
            String sender = c.getString(index++);
            String content = c.getString(index++);
            int error = c.getInt(index++);
            // 0 means no self-destruct date; any other value is seconds.
            long selfdestruct_time_t = c.getLong(index++);
            boolean hasAttachment = c.getInt(index++) != 0;
            long attachmentRecordId = c.getLong(index++);
            Date selfDestruct = null;
            if (selfdestruct_time_t != 0) {
                selfDestruct = new Date(selfdestruct_time_t * 1000);
            }
            // Error 1 replaces the content with DBManager's placeholder text and marks the proxy
            // Undecryptable in memory only.
            if (error == 1) {
                // Undecryptable message
                content = DBManager.MESSAGE_CANT_BE_DECRYPTED;
                p.messageStatus = MessageStatus.Undecryptable;
                Logger.e("loadConversationMessages", "Found undecryptable message!");
            }

            r = new Message(p.createId(),
                    new SpannableString(content), sender,
                    p.messageSent, selfDestruct);
            r.setError(error);
            r.setHasAttachment(hasAttachment);
            r.setAttachmentId(attachmentRecordId);

            if (p.messageDecrypted) {
                r.setDecrypted();
            }
        }
        c.close();
        return r;
    }

    /**
     * Writes the message row first, so a new message has its record id before its proxy is built.
     * An existing proxy, found by local id, only gets a missing server id filled in; its status
     * and time stay unchanged. lastChanged moves only forward: at 100 s, a message sent at 160 s
     * raises it to 160 s, while one sent at 90 s leaves it.
     */
    public static void saveMessage(Message m) {
        log("Conversation.saveMessage", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.saveMessage", "Now owns Conversation.class");
            Conversation c = get(m.id().getConversationId());
            if (c == null) {
                log("Conversation.saveMessage", "Releasing Conversation.class (impossible?)");
            } else {
                c._saveMessage(m);

                MessageProxy p = c.getMessage(m.id());
                if (p == null) {
                    p = c.new MessageProxy(0,
                            c.getRecordId(),
                            m.id().getRecordId(),
                            m.id().getLocalId(),
                            m.id().getServerId(),
                            m.getTime(),
                            m.getMessageStatus(),
                            m.isDecrypted());
                    p._set(m);
                } else if (p.messageServerId == null) {
                    p.messageServerId = m.id().getServerId();
                }
                c._saveMessageProxy(p);

                if (m.getTime().compareTo(c.lastChanged) > 0) {
                    c.lastChanged = m.getTime();
                    c.save();
                }

                // NotYetShown messages produce no notification until finalizeIncomingMessage or
                // updateMessageStatus makes them visible.
                if (p.messageStatus != MessageStatus.NotYetShown) {
                    messageAddedOrUpdated(m.id().getServerId());
                    conversationUpdated(m.id().getConversationId());
                }

                log("Conversation.saveMessage", "Releasing Conversation.class");
            }
        }
    }

    public static void addMessage(MessageID id, String sender, String text, // 'sender' should be null if message is from local user
                                  String time_str, String selfDestructTime,
                                  boolean has_seen, int error, int hasAttachment, boolean decrypted) {
        // Messages with an error are dropped while getReloadMessagesStatus is true.
        if (error != 0 && CryptPreference.getReloadMessagesStatus()) {
            return;
        }

        log("addMessage", "Message has " + Integer.toString(hasAttachment) + " attachments");
        // A message whose self-destruct time has already passed is not stored at all.
        if (selfDestructTime != null && !selfDestructTime.isEmpty()) {
            Date selfdestruct = DBManager.parseDate(selfDestructTime, true);
            if (selfdestruct.getTime() < System.currentTimeMillis()) {
                log("addMessage", "Message is already outdated, not storing ('"
                        + selfDestructTime + "' is later than now)");
                return;
            }
        }

        log("Conversation.addMessage", "Waiting for Conversation.class");
        Date sendDate = null;
        synchronized (Conversation.class) {
            log("Conversation.addMessage", "Now owns Conversation.class");
            Conversation c = get(id.getConversationId());
            if (c == null) {
                Logger.e("addMessage", "No conversation for this message, can't store it!");
                log("Conversation.addMessage", "Releasing Conversation.class");
                return;
            } else {
                // Duplicates are detected by server id within the target conversation only.
                if (c.getMessage(id.getServerId()) != null) {
                    log("addMessage", "Already have this message, not storing it.");
                    log("Conversation.addMessage", "Releasing Conversation.class");
                    return;
                } else {
                    // Any new message makes a hidden conversation visible again.
                    c.setIsHidden(false);
                    // A message with an error is treated as both seen and decrypted.
                    if (error != 0) {
                        has_seen = true;
                        decrypted = has_seen;
                    } else if (sender == null) {
                        /* a message we sent is already decrypted! */
                        decrypted = true;
                    }
                    // Consumes the record that finalizeIncomingMessage left when it ran before
                    // this message existed.
                    boolean finalized = false;
                    if (id.getServerId() != null && sPrefinalized.contains(id.getServerId())) {
                        sPrefinalized.remove(id.getServerId());
                        finalized = true;
                    }
                    // Incoming: Delivered if already finalized, otherwise NotYetShown. Sent by the
                    // local user: Sent when has_seen, otherwise Sending.
                    MessageStatus status;
                    if (sender != null) {
                        if (finalized) {
                            status = MessageStatus.Delivered;
                        } else {
                            status = MessageStatus.NotYetShown;
                        }
                    } else if (has_seen) {
                        status = MessageStatus.Sent;
                    } else {
                        status = MessageStatus.Sending;
                    }
                    sendDate = DBManager.parseDate(time_str, true);
                    Message msg = new Message(id,
                            new SpannableString(text), sender,
                            sendDate,
                            DBManager.parseDate(selfDestructTime, true),
                            0,
                            error,
                            status);
                    msg.setHasAttachment(hasAttachment != 0);
                    if (decrypted) {
                        msg.setDecrypted();
                    }
                    saveMessage(msg);
                    log("addMessage", "Message added with RecordID " + String.valueOf(msg.id().getRecordId()));
                    log("Conversation.addMessage", "Releasing Conversation.class");
                }
            }
        }

        // Runs after the lock is released, only for a stored message, since every other path has
        // returned.
        if (sender != null && hasAttachment == 0) {
            iCryptApp.event("receive", "text");
        }

        // Update contact's "last active" time
        int contactID = DBManager.INSTANCE().getContactIdByUserName(sender);
        if ((contactID == 0) && (sender != null)) {
            DatabaseSyncManager.INSTANCE().SyncContactsWithServer(iCryptApp.getCurrentActivity(), false);
        } else if (contactID != 0) {
            Date prevLastActivity = new Date(0);
            String prevLastActivityStr = DBManager.INSTANCE().getContactLastActivityByName(sender);

            if ((prevLastActivityStr != null) && !prevLastActivityStr.isEmpty()) {
                prevLastActivity = DBManager.parseDate(prevLastActivityStr, true);
            }
            if ((sendDate != null) && (sendDate.compareTo(prevLastActivity) > 0)) {
                String contactServerId = DBManager.INSTANCE().getContactServerIdByLocalId(contactID);
                DBManager.INSTANCE().updateContactLastActivity(contactServerId, DBManager.formatDate(sendDate, true));
            }
        }
    }

    private static void log(String functionId, String message) {
        if (cEnableLogging) {
            Logger.v(functionId, message);
        }
    }

    /**
     * Removes the proxy from all three indexes, then deletes its proxy row and its message row.
     * The notification is queued after the lock is released and looks the conversation up again by
     * record id, so that conversation must still be in the cache.
     */
    public static void deleteMessage(MessageProxy p) {
        if (p != null) {
            log("Conversation.deleteMessage", "Waiting for Conversation.class");
            synchronized (Conversation.class) {
                log("Conversation.deleteMessage", "Now owns Conversation.class");
                Conversation c = Conversation.get(p.conversationRecordId);
                c.allProxies().remove(p);
                c.serverProxies().remove(p.messageServerId);
                c.localProxies().remove(p.messageLocalId);

                SQLiteDatabase db = DBManager.INSTANCE().getDatabaseForConversations();
                db.rawExecSQL("DELETE FROM messageProxies WHERE recordId=" + String.valueOf(p.proxyRecordId));
                db.rawExecSQL("DELETE FROM messages WHERE recordId=" + String.valueOf(p.messageRecordId));
                log("Conversation.deleteMessage", "Releasing Conversation.class");
            }
            conversationUpdated(Conversation.get(p.conversationRecordId).getServerId());
        }
    }

    /**
     * The message is found by its local id within the id's conversation; an unknown conversation
     * or message leaves everything unchanged.
     */
    public static void deleteMessage(MessageID id) {
        log("Conversation.deleteMessage(id)", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.deleteMessage(id)", "Now owns Conversation.class");
            Conversation c = get(id.getConversationId());
            if (c != null) {
                deleteMessage(c.getMessage(id));
            }
            log("Conversation.deleteMessage(id)", "Releasing Conversation.class");
        }
    }

    /**
     * Searches every cached conversation by server id; when nothing matches, deleteMessage
     * receives null and does nothing.
     */
    public static void deleteMessage(String messageServerId) {
        deleteMessage(getMessageFromAny(messageServerId));
    }

    /**
     * Linear scan, since no index by message record id is kept.
     */
    public MessageProxy getMessage(int messageRecordId) {
        log("Conversation.getMessage", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.getMessage", "Now owns Conversation.class");
            for (MessageProxy proxy : allProxies()) {
                if (proxy.messageRecordId == messageRecordId) {
                    return proxy;
                }
            }
            log("Conversation.getMessage", "Releasing Conversation.class");
            return null;
        }
    }

    /**
     * Only the local id of the MessageID is used for the lookup.
     */
    public MessageProxy getMessage(MessageID id) {
        log("Conversation.getMessage(MessageID)", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.getMessage(MessageID)", "Now owns Conversation.class");
            MessageProxy r = localProxies().get(id.getLocalId());
            log("Conversation.getMessage(MessageID)", "Releasing Conversation.class");
            return r;
        }
    }

    public MessageProxy getMessage(String serverId) {
        log("Conversation.getMessage(serverId)", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.getMessage(serverId)", "Now owns Conversation.class");
            MessageProxy r = serverProxies().get(serverId);
            log("Conversation.getMessage(serverId)", "Releasing Conversation.class");
            return r;
        }
    }

    public static boolean doesMessageExist(String serverId) {
        MessageProxy p = Conversation.getMessageFromAny(serverId);
        return p != null;
    }

    /**
     * Walks newest first and skips messages not yet shown; null when no visible message exists.
     */
    public MessageProxy getLastMessage() {
        log("Conversation.getLastMessage", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.getLastMessage", "Now owns Conversation.class");
            for (MessageProxy proxy : allProxies().descendingSet()) {
                if (proxy.messageStatus != MessageStatus.NotYetShown) {
                    log("Conversation.getLastMessage", "Releasing Conversation.class (success)");
                    return proxy;
                }
            }
            log("Conversation.getLastMessage", "Releasing Conversation.class (failure)");
            return null;
        }
    }

    /**
     * Looks only in the conversation named by the id, and only by local id.
     */
    public static MessageProxy getMessageFromAny(MessageID id) {
        log("Conversation.getMessageFromAny", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.getMessageFromAny", "Now owns Conversation.class");
            Conversation c = Conversation.get(id.getConversationId());
            if (c == null) {
                return null;
            } else {
                MessageProxy r = c.getMessage(id);
                log("Conversation.getMessageFromAny", "Releasing Conversation.class");
                return r;
            }
        }
    }

    /**
     * Scans every cached conversation, hidden ones included, loading each one's proxies until a
     * match is found.
     */
    public static MessageProxy getMessageFromAny(final String serverId) {
        log("Conversation.getMessageFromAny(serverId)", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.getMessageFromAny(serverId)", "Now owns Conversation.class");
            for (Conversation c : getConversationCache()) {
                MessageProxy message = c.getMessage(serverId);
                if (message != null) {
                    log("Conversation.getMessageFromAny(serverId)", "Releasing Conversation.class");
                    return message;
                }
            }
            log("Conversation.getMessageFromAny(serverId)", "Releasing Conversation.class");
            return null;
        }
    }

    public static MessageProxy getMessageFromAny(final int messageRecordId) {
        log("Conversation.getMessageFromAny(int)", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.getMessageFromAny(int)", "Now owns Conversation.class");
            for (Conversation c : getConversationCache()) {
                for (MessageProxy proxy : c.allProxies()) {
                    if (proxy.messageRecordId == messageRecordId) {
                        log("Conversation.getMessageFromAny(int)", "Releasing Conversation.class");
                        return proxy;
                    }
                }
            }
            log("Conversation.getMessageFromAny(int)", "Releasing Conversation.class");
            return null;
        }
    }

    /**
     * Loads the full message of every proxy in every cached conversation. A null username matches
     * messages from the local user, whose sender is stored as null.
     */
    public static Set<MessageProxy> getMessagesFromUser(String username) {
        log("Conversation.getMessageFromUser", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.getMessageFromUser", "Now owns Conversation.class");
            Set<MessageProxy> r = new HashSet<>();
            for (Conversation c : getConversationCache()) {
                for (MessageProxy p : c.allProxies()) {
                    Message m = p.get();
                    if ((username == null && m.getSender() == null)
                            || (username != null && (m.getSender() != null) && username.contentEquals(m.getSender()))) {
                        r.add(p);
                    }
                }
            }
            log("Conversation.getMessageFromUser", "Releasing Conversation.class");
            return r;
        }
    }

    /**
     * Same effect as MessageProxy.setDecrypted, reached through a MessageID; an already decrypted
     * message is not written again.
     */
    public static void markMessageDecrypted(MessageID id) {
        log("Conversation.markMessageDecrypted", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.markMessageDecrypted", "Now owns Conversation.class");
            Conversation c = Conversation.get(id.getConversationId());
            if (c != null) {
                MessageProxy msg = c.getMessage(id);
                if (msg != null && !msg.messageDecrypted) {
                    msg.messageDecrypted = true;
                    c._saveMessageProxy(msg);
                }
            }
            log("Conversation.markMessageDecrypted", "Releasing Conversation.class");
        }
    }


    /**
     * The string is parsed with DBManager.parseDate and handed to the Date overload.
     */
    public static void setSelfDestruct(MessageID id, String selfdestruct, boolean canonical) {
        Date selfDestructDate = DBManager.parseDate(selfdestruct, true);
        log("setSelfDestruct", "parsed " + DBManager.formatDate(selfDestructDate, true) + " from '" + selfdestruct + "'");
        setSelfDestruct(id, selfDestructDate, canonical);
    }

    /**
     * Saves the changed message row, then calls every registered self-destruct listener while
     * still holding Conversation.class. Message.setSelfDestruct receives the inverse of canonical
     * as its second argument.
     */
    public static void setSelfDestruct(MessageID id, Date d, boolean canonical) {
        if (id == null) {
            return;
        }
        log("Conversation.setSelfDestruct", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.setSelfDestruct", "Now owns Conversation.class");
            Conversation c = Conversation.get(id.getConversationId());
            if (c == null) {
                log("Conversation.setSelfDestruct", "Releasing Conversation.class");
            } else {
                MessageProxy p = c.getMessage(id);
                if (p == null) {
                    log("Conversation.setSelfDestruct", "Releasing Conversation.class");
                } else {
                    Message msg = p.get();
                    msg.setSelfDestruct(d, !canonical);
                    c._saveMessage(msg);

                    // Notify self-destruct listeners
                    for (DBManager.OnSelfDestructUpdate upd : DBManager.INSTANCE().selfDestructUpdates) {
                        upd.onSelfDestructUpdate(id, d);
                    }
                    log("Conversation.setSelfDestruct", "Releasing Conversation.class");
                }
            }
        }
    }

    /**
     * Sets the server id and marks the message Sent, looked up by record id within the given
     * conversation. Does nothing when the conversation or the message is unknown.
     */
    public static void assignServerIdToMessage(int messageRecordId, String messageServerId, String conversationId) {
        log("Conversation.assignServerIdToMessage", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.assignServerIdToMessage", "Now owns Conversation.class");
            Conversation c = get(conversationId);
            if (c == null) {
                log("Conversation.assignServerIdToMessage", "Releasing Conversation.class");
            } else {
                Logger.d("Conversation", "assigning message ID " + messageServerId + " to record ID " + messageRecordId);
                // Once _saveMessageProxy indexes the proxy under the new server id,
                // getMessage(String) and getMessageFromAny(String) can find it.
                MessageProxy p = c.getMessage(messageRecordId);
                if (p != null) {
                    p.messageServerId = messageServerId;
                    p.messageStatus = MessageStatus.Sent;
                    c._saveMessageProxy(p);
                }
                log("Conversation.assignServerIdToMessage", "Releasing Conversation.class");
            }
        }
    }

    /**
     * Counts visible messages that are not yet decrypted; NotYetShown messages are not counted.
     */
    public int getUnreadMessageCount() {
        log("Conversation.getUnreadMessageCount", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.getUnreadMessageCount", "Now owns Conversation.class");
            int r = 0;
            for (MessageProxy p : allProxies()) {
                if (!p.messageDecrypted && p.messageStatus != MessageStatus.NotYetShown) {
                    ++r;
                }
            }
            log("Conversation.getUnreadMessageCount", "Releasing Conversation.class");
            return r;
        }
    }

    /**
     * Delivered is set in memory only and is not written to the proxy row. When the conversation
     * or message is not known yet, the server id goes into sPrefinalized so that addMessage stores
     * the message as Delivered on arrival. A known message in any other state is left alone and is
     * not recorded.
     */
    public static void finalizeIncomingMessage(String conversationServerId, String messageServerId) {
        log("Conversation.finalizeIncomingMessage", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.finalizeIncomingMessage", "Now owns Conversation.class");
            boolean success = false;

            Conversation c = Conversation.get(conversationServerId);
            if (c != null) {
                MessageProxy p = c.getMessage(messageServerId);
                if (p != null) {
                    success = true;
                    if (p.messageStatus == MessageStatus.NotYetShown) {
                        p.messageStatus = MessageStatus.Delivered;
                        messageAddedOrUpdated(messageServerId);
                        conversationUpdated(conversationServerId);
                    }
                }
            }

            if (!success) {
                sPrefinalized.add(messageServerId);
            }
            log("Conversation.finalizeIncomingMessage", "Releasing Conversation.class");
        }
    }

    /**
     * Finds the proxy through the given conversation, or by server id across all conversations
     * when the conversation id is null or unknown. Undecryptable never replaces Delivered or Read;
     * any other status is applied, saved and notified, and Read also marks the message decrypted.
     */
    public static void updateMessageStatus(MessageID id, MessageStatus status) {
        if (id != null) {
            log("Conversation.updateMessageStatus", "Waiting for Conversation.class");
            synchronized (Conversation.class) {
                log("Conversation.updateMessageStatus", "Now owns Conversation.class");
                Conversation c = null;
                MessageProxy p;
                if (id.getConversationId() == null) {
                    p = getMessageFromAny(id.getServerId());
                } else {
                    c = get(id.getConversationId());
                    if (c != null) {
                        p = c.getMessage(id);
                    } else {
                        p = getMessageFromAny(id.getServerId());
                    }
                }
                if (p != null && (status != MessageStatus.Undecryptable
                        || (p.messageStatus != MessageStatus.Delivered
                        && p.messageStatus != MessageStatus.Read))) {
                    p.messageStatus = status;
                    if (status == MessageStatus.Read) {
                        p.messageDecrypted = true;
                    }
                    if (c == null) {
                        c = get(p.conversationRecordId);
                    }
                    c._saveMessageProxy(p);
                    messageAddedOrUpdated(id.getServerId());
                    conversationUpdated(c.getServerId());
                }
                log("Conversation.updateMessageStatus", "Releasing Conversation.class");
            }
        }
    }

    public static boolean isMessageRead(String messageServerId) {
        MessageProxy p = getMessageFromAny(messageServerId);
        return p != null && p.messageStatus == MessageStatus.Read;
    }

    /**
     * Visible messages in proxy order, oldest first by sent time.
     */
    public List<MessageProxy> getMessages() {
        log("Conversation.getMessages", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.getMessages", "Now owns Conversation.class");
            List<MessageProxy> r = new ArrayList<>();
            for (MessageProxy p : allProxies()) {
                if (p.messageStatus != MessageStatus.NotYetShown) {
                    r.add(p);
                }
            }
            log("Conversation.getMessages", "Releasing Conversation.class");
            return r;
        }
    }

    /**
     * Covers non-hidden conversations only, in the order of the HashSet from all(), so the
     * combined list is not sorted across conversations. Each getMessages call takes the lock on
     * its own, so the result is not taken as one snapshot.
     */
    public static List<MessageProxy> getAllMessages() {
        List<MessageProxy> r = new ArrayList<>();
        Collection<Conversation> convs = Conversation.all();
        for (Conversation c : convs) {
            r.addAll(c.getMessages());
        }
        return r;
    }

    /**
     * Scans every proxy of every cached conversation; null when no proxy has this message record
     * id.
     */
    public static MessageID getMessageIdFromRecordId(int recordId) {
        log("Conversation.getMessageIdFromRecordId", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.getMessageIdFromRecordId", "Now owns Conversation.class");
            for (Conversation c : getConversationCache()) {
                for (MessageProxy p : c.allProxies()) {
                    if (p.messageRecordId == recordId) {
                        log("Conversation.getMessageIdFromRecordId", "Releasing Conversation.class");
                        return p.createId();
                    }
                }
            }
            log("Conversation.getMessageIdFromRecordId", "Releasing Conversation.class");
            return null;
        }
    }

    /**
     * Checks each conversation's local-id index in turn and returns the first match.
     */
    public static MessageID getMessageIdFromLocalId(String localId) {
        log("Conversation.getMessageIdFromLocalId", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.getMessageIdFromLocalId", "Now owns Conversation.class");
            for (Conversation c : getConversationCache()) {
                MessageProxy p = c.localProxies().get(localId);
                if (p != null) {
                    log("Conversation.getMessageIdFromLocalId", "Releasing Conversation.class");
                    return p.createId();
                }
            }
            log("Conversation.getMessageIdFromLocalId", "Releasing Conversation.class");
            return null;
        }
    }

    /**
     * Same search as getMessageFromAny(String), returning the proxy's MessageID, or null when none
     * matches.
     */
    public static MessageID getMessageIdFromServerId(String messageServerId) {
        log("Conversation.getMessageIdFromServerId", "Waiting for Conversation.class");
        synchronized (Conversation.class) {
            log("Conversation.getMessageIdFromServerId", "Now owns Conversation.class");
            MessageProxy p = getMessageFromAny(messageServerId);
            if (p != null) {
                log("Conversation.getMessageIdFromServerId", "Releasing Conversation.class");
                return p.createId();
            } else {
                log("Conversation.getMessageIdFromServerId", "Releasing Conversation.class");
                return null;
            }
        }
    }
}
