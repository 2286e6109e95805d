/*
 * Persists outgoing server calls so they outlive the process. Each factory method tags a request
 * with a type, packs its arguments into byte arrays, stores it through DBManager and sends it at
 * once. send turns the type back into a CommunicationManager call whose success and failure
 * callbacks both delete the stored row, so a row remains only while its call has not answered.
 * restart resends every stored row once per process, and discardAll deletes all rows without
 * sending them.
 */
package com.evronex.common;

import android.util.Base64;

import com.evronex.client.Logger;
import com.evronex.client.Response;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class StagedRequest {

    public String type;
    public byte[] data1;
    public byte[] data2;
    public byte[] data3;
    public byte[] data4;
    public byte[] data5;
    public long id = 0;

    /**
     * Static, so after the first restart in a process any later call does nothing; restart and
     * discardAll share the class lock.
     */
    private static boolean hasBeenRun = false;

    public static synchronized void restart()
    {
        if(!hasBeenRun)
        {
            List<StagedRequest> requests = DBManager.INSTANCE().allStagedRequests();
            for(StagedRequest request : requests)
            {
                Logger.i("StagedRequest", "Found staged request '" + request.type + "'");
                request.send();
            }

            hasBeenRun = true;
        }
    }

    public static synchronized void discardAll()
    {
        List<StagedRequest> requests = DBManager.INSTANCE().allStagedRequests();
        for(StagedRequest request : requests)
        {
            request.removeFromDatabase();
        }
    }

    public static void markMessageSeen(String messageServerId, boolean undecryptable)
    {
        StagedRequest req = new StagedRequest();
        req.type = "markMessageSeen";
        req.data1 = StagedRequest.encode(messageServerId);
        // The boolean is stored as a single byte, {1} for true and {0} for false.
        req.data2 = StagedRequest.encode(undecryptable);
        DBManager.INSTANCE().add(req);
        req.send();
    }

    public static void updatePublicKey()
    {
        StagedRequest req = new StagedRequest();
        req.type = "updatePublicKey";
        DBManager.INSTANCE().add(req);
        req.send();
    }

    /**
     * Returns null only if UTF-8 is unsupported, which the Java platform rules out.
     */
    private static byte[] encode(String text)
    {
        byte[] bytes = null;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.printException(e);
        }

        return bytes;
    }

    private static String decodeString(byte[] bytes)
    {
        String string = null;
        try {
            string = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.printException(e);
        }

        return string;
    }

    private static final byte[] bTrue = {1};
    private static final byte[] bFalse = {0};
    /**
     * Returns the shared constant arrays, so callers must not write into the result.
     */
    private static byte[] encode(boolean value)
    {
        return value ? bTrue : bFalse;
    }

    // an empty array decodes as true
    private static boolean decodeBoolean(byte[] bytes)
    {
        // Example: {0} gives false, while {1} or {7} give true, since any nonzero first byte
        // counts.
        return bytes.length == 0 || bytes[0] != 0;
    }

    private void send()
    {
        CommunicationManager comm = CommunicationManager.INSTANCE();
        // A type matching neither branch queues nothing, so its row stays stored.
        if(type.contentEquals("markMessageSeen"))
        {
            final String messageServerId = decodeString(data1);
            final boolean undecryptable = decodeBoolean(data2);

            // For id 42 marked undecryptable, the label reads SetSeenStatus(42, undecryptable).
            comm.addCall(new CommunicationManager.CallData("SetSeenStatus(" + messageServerId + (undecryptable ? ", undecryptable" : "") + ")")
            {
                @Override
                public boolean call(CommunicationManager.Client client) {
                    client.setMessageAsSeen(messageServerId, undecryptable, this);
                    return true;
                }

                @Override
                public void onSuccess(Response response, CommunicationManager.ResponseCode responseCode) {
                    removeFromDatabase();
                }

                @Override
                public void onFailure(Response response, CommunicationManager.ResponseCode responseCode) {
                    // Failure also deletes the row, so restart will not retry a request the server
                    // rejected.
                    removeFromDatabase();
                }
            });
        }
        else if(type.contentEquals("updatePublicKey"))
        {
            comm.addCall(new CommunicationManager.CallData("updatePublicKey")
            {
                @Override
                public boolean call(CommunicationManager.Client client) {
                    // The key is read at call time rather than from the data fields, so a resend
                    // after restart uploads the current key. Base64.DEFAULT breaks its output into
                    // lines, so the newlines are stripped to send a single line.
                    client.updatePublicKeyForCurrentDevice(Base64.encodeToString(CryptPreference.getRsaPublicKey(), Base64.DEFAULT)
                            .replaceAll("\n", ""), this);
                    return true;
                }

                @Override
                public void onSuccess(Response response, CommunicationManager.ResponseCode responseCode) {
                    Logger.d("updatePublicKey", responseCode.name());
                    removeFromDatabase();
                }

                @Override
                public void onFailure(Response response, CommunicationManager.ResponseCode responseCode) {
                    Logger.e("updatePublicKey", responseCode.name());
                    removeFromDatabase();
                }
            });
        }
    }

    private synchronized void removeFromDatabase()
    {
        DBManager.INSTANCE().remove(this);
    }
}
