/*
 * Applies an avatar pushed by the server: the Base64 payload is decoded and stored for the
 * matching contact or as the user's own avatar. If that contact's bitmap is in the chat list's
 * cache, the avatar is re-rendered as a rounded PNG thumbnail that replaces both the database copy
 * and the cached bitmap. The whole UI is refreshed at the end.
 */
package com.evronex.listeners;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.evronex.adapter.ChatListAdapter;
import com.evronex.client.Logger;
import com.evronex.client.NewAvatarNotification;
import com.evronex.client.Notification;
import com.evronex.common.BitmapHelper;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.common.DatabaseSyncManager;

import java.io.ByteArrayOutputStream;

public class NewAvatarListener implements INotificationListener {
    public void processNotification(Notification notification) {
        if (notification instanceof NewAvatarNotification) {
            NewAvatarNotification notif = (NewAvatarNotification) notification;
            Logger.d("NewAvatarListener", "new avatar. Contact ID:"
                    + notif.getContactId() + ".Time:" + notif.getTimeSent());
            byte[] avatar = Base64.decode(notif.getAvatarBase64(), Base64.DEFAULT);
            String contactServerId = notif.getContactId();
            String username = DBManager.INSTANCE().getContactNameById(contactServerId);
            // A null or empty name means no known contact; the avatar is stored as the user's own
            // only when the id is the user's.
            if (username != null && !username.isEmpty()) {
                DatabaseSyncManager.INSTANCE().UpdateImageToContact(contactServerId, avatar);
            } else if (contactServerId.equals(CryptPreference.getUserId())) {
                CryptPreference.setAvatar(avatar);
            }
            // The chat list cache is keyed by contact name, so the thumbnail is rebuilt only for a
            // contact whose bitmap is already cached.
            if (ChatListAdapter.usedBitmaps.get(username) != null) {
                // new profile picture available. updating into DB
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length, options);
                Bitmap image = BitmapHelper.getRoundedBitmap(bitmap);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 100 is passed, but PNG is lossless, so the value does not change the
                // output.
                image.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                DBManager.INSTANCE().setSmallAvatarToContact(byteArray, contactServerId);
                ChatListAdapter.usedBitmaps.put(username, image);
            }
            CommunicationManager.INSTANCE().RefreshAllUI(true);
        }
    }
}
