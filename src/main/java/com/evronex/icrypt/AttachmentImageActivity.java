/*
 * Shows a picked image for review and sends it, with an optional caption, as an attachment to
 * every participant of the conversation. onCreate decodes the image named by the uri extra, with
 * MAX_SIZE given for both sides, and at once starts a background thread that encodes it to bytes;
 * the waitForResource flag and this activity's monitor hand those bytes to the sending thread.
 * Tapping send starts a second thread that builds a smaller preview copy, waits for the full bytes
 * if they are not ready, resolves the participants and sends through CommunicationManager. A
 * progress dialog appears only if sending is still running after half a second, and the activity
 * finishes once the send call returns.
 */
package com.evronex.icrypt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.evronex.client.Logger;
import com.evronex.common.BitmapHelper;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.common.ExceptionHandler;
import com.evronex.common.ProgressDialogPrompt;
import com.evronex.icrypt.custom.TouchImageView;
import com.evronex.listeners.ConversationChange;
import com.evronex.models.AttachmentModel;
import com.evronex.models.Conversation;
import com.evronex.models.Message;
import com.evronex.models.MessageID;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AttachmentImageActivity extends iCryptActivity implements View.OnClickListener {

	private EditText content;
	/**
	 * Starts as the single contact named by the intent's id extra; sendMessage replaces it with
	 * one record per conversation participant.
	 */
	private long contactIDs[] = null;
	private String conversationId;
	private final static int MAX_SIZE = 1920;
	private final static int QUALITY = 70;
	/**
	 * Decoded image that both the full-size encoding and the preview in sendMessage are made from.
	 */
	private Bitmap fullBitmap = null;
	private final static String FILE_EXTENSION = "image";
	/**
	 * Full-size encoded image, written once by the encoder thread and read by the sending thread
	 * after the wait.
	 */
	private volatile byte[] realImageBytes = null;
	/**
	 * True from the start of encoding until realImageBytes is written; the sending thread waits on
	 * this activity while it stays true.
	 */
	private volatile boolean waitForResource = false;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.i("AttachmentImageActivity", "Entering onCreate");
		try {
			super.onCreate(savedInstanceState);
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

			setContentView(R.layout.attachment_image);
			String contact_identifier = getIntent().getExtras().getString("id");
			contactIDs = new long[1];
			contactIDs[0] = DBManager.INSTANCE().getContactRecordIdFromContactId(contact_identifier);
			conversationId = getIntent().getExtras().getString("conversation_id");

			content = (EditText) this.findViewById(R.id.edittext_chat_message);

			findViewById(R.id.btn_post_message).setOnClickListener(this);
			findViewById(R.id.conversation_back).setOnClickListener(this);
			findViewById(R.id.conversation_cancel).setOnClickListener(this);

			String filePath = getIntent().getExtras().getString("uri");
			fullBitmap = BitmapHelper.decodeSampledBitmapFromURI(Uri.parse(filePath), MAX_SIZE, MAX_SIZE);
			// Encoding starts before the view is filled, so it can run while the user writes a
			// caption.
			startByteExtractingFromLargeBitmap(fullBitmap);
			Logger.d("file size 1", String.valueOf(fullBitmap.getByteCount()));
			final TouchImageView imageView = (TouchImageView) findViewById(R.id.attachment_picture_image);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageView.setImageBitmap(fullBitmap);
				}
			});

			content.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (TextUtils.isEmpty(s.toString())) {
						content.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
					} else {
						content.setTypeface(Typeface.DEFAULT);
					}
					// Every change to the text, deletions included, reports typing in this
					// conversation.
					CommunicationManager.INSTANCE().userIsTyping(conversationId);
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
				}
			});
		}
		catch (Exception e) {
			// Any failure during setup, such as missing extras, is logged and closes the activity
			// instead of leaving it half built.
			Logger.printException(e);
			Logger.e("AttachmentImageActivity","Creating Attachment Photo activity error");
			Logger.printException(e);
			finish();
		}
		Logger.i("AttachmentImageActivity", "Leaving onCreate");
	}

	@SuppressLint({ "NewApi", "SimpleDateFormat" })
	@Override
	public void onClick(View v) {
		Logger.i("AttachmentImageActivity", "Entering onClick");
		switch (v.getId()) {
		case R.id.conversation_back:
		case R.id.conversation_cancel:
			finish();
			break;
		// The send itself runs on a background thread, so this catch sees only failures in
		// starting it, not in sending.
		case R.id.btn_post_message:
			try {
				sendMessage(content.getText().toString());
			}
			catch (Exception e) {
				Logger.printException(e);
				Logger.e("AttachmentImageActivity", "Start Sending image as attachment error");
				Logger.printException(e);
			}
		}
		Logger.i("AttachmentImageActivity", "Leaving onClick");
	}

	private void sendMessage(final String messageText) {
		Logger.i("AttachmentImageActivity", "Entering sendMessage");
		final Activity activity = this;
		(new Thread(new Runnable() {
			// showingProgress and done are read and written only inside synchronized(messageID),
			// on the UI thread, so the dialog is either never shown or shown and then dismissed.
			boolean showingProgress = false;
			boolean done = false;
			final MessageID messageID = MessageID.create(conversationId);
			@Override
			public void run() {
				Logger.i("AttachmentImageActivity", "Entering sendMessage.run");
				// Fires once after 500 ms. Example: a send that finishes in 300 ms cancels the
				// timer before it fires, so no dialog appears; one that takes 2 s shows the dialog
				// at 500 ms and dismisses it at the end.
				Timer t = new Timer();
				t.schedule(new TimerTask() {

					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Logger.i("AttachmentImageActivity", "Starting dialog");
								synchronized (messageID) {
									// If the finishing runnable already set done, a late timer
									// must not open a dialog that nothing would dismiss.
									if (!done) {
										showingProgress = true;
										ProgressDialogPrompt.displayDialog(activity, "Encrypting...");
										ProgressDialogPrompt.showDialog();
									}
								}
							}
						});

					}
				}, 500);
				Logger.i("AttachmentImageActivity", "Checkpoint 1");
				// Preview copy resized with SMALL_ATTACHMENT_SIZE as both bounds; it becomes both
				// the message content and the attachment's byte content.
				Bitmap smallBitmap = BitmapHelper.resizeBitmapKeepingAspectRatio(fullBitmap, DBManager.SMALL_ATTACHMENT_SIZE, DBManager.SMALL_ATTACHMENT_SIZE, true);
				byte[] smallImageBytes = getBytesFromBitmap(smallBitmap);
				Logger.i("AttachmentImageActivity", "Checkpoint 2");
				final Message message = new Message(messageID, new SpannableString(messageText), null, new Date(), null);
				message.setContent(smallImageBytes);
				message.setContentType(FILE_EXTENSION);
				message.setHasAttachment(true);
				// Listeners hear of the conversation change before the send call is made.
				ConversationChange.conversationUpdated(conversationId);
				Logger.i("AttachmentImageActivity", "Checkpoint 3");
				// waitForResource checks the flag again under the lock it waits on, so a notify
				// that comes between this check and the wait is not lost.
				if (waitForResource) {
					waitForResource();
				}
				Logger.i("AttachmentImageActivity", "Checkpoint 4");
				// The attachment carries the preview as byte content and the full encoded image as
				// full content.
				AttachmentModel currentAttachment = new AttachmentModel(FILE_EXTENSION, "?");
				currentAttachment.setByteContent(smallImageBytes);
				// This is only set after waiting on the encoder, so the full content is there.
				currentAttachment.setFullContent(realImageBytes);
				List<AttachmentModel> attachments = new LinkedList<AttachmentModel>();
				attachments.add(currentAttachment);

				// This exception is not caught here, so it ends this background thread before
				// anything is sent.
				if (conversationId == null || conversationId.isEmpty()) {
					throw new RuntimeException("AttachmentImageActivity: conversationId not set");
				}
				Logger.i("AttachmentImageActivity", "Checkpoint 5");
				//TODO this seems kind of expensive. Should only need to do this once
				Collection<String> participants = Conversation.get(conversationId).getParticipants();
				// One entry per participant, in the collection's iteration order, replacing the
				// single contact set in onCreate.
				contactIDs = new long[participants.size()];
				int i = 0;
				for (String p : participants) {
					contactIDs[i++] = DBManager.INSTANCE().getContactIdByUserName(p);
				}
				Logger.i("AttachmentImageActivity", "Checkpoint 6");
				iCryptApp.event("send", "photo");
				// Passes this activity, the single attachment and the self-destruct time from
				// preferences.
				CommunicationManager.INSTANCE().sendMessageToContact(message.id(), message.getMessageText().toString(), contactIDs, AttachmentImageActivity.this, attachments, CryptPreference.getSelfDestructSeconds());
				Logger.i("AttachmentImageActivity", "Checkpoint 7");
				// Stops a timer that has not fired yet; a dialog task already posted to the UI
				// thread is handled by the done flag instead.
				t.cancel();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (messageID) {
							done = true;
							if (showingProgress) {
								ProgressDialogPrompt.dismissDialog();
							}
							// Finishing inside the lock keeps the flag update, the dismissal and
							// the close together on the UI thread.
							AttachmentImageActivity.this.finish();
						}
					}
				});
				Logger.i("AttachmentImageActivity", "Leaving sendMessage.run");
			}
		})).start();

		Logger.i("AttachmentImageActivity", "Leaving sendMessage");
	}

	/**
	 * Encodes realBitmap on its own named thread, then clears waitForResource and wakes any thread
	 * blocked in waitForResource.
	 */
	public void startByteExtractingFromLargeBitmap(final Bitmap realBitmap) {
		Logger.i("AttachmentImageActivity", "Entering startByteExtractingFromLargeBitmap");
		// Set before the thread starts, so a send tapped at once still waits for the full image
		// bytes.
		waitForResource = true;
		(new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
				// The bytes are written before the flag is cleared; both fields are volatile, so a
				// thread that reads the flag as false also sees the bytes.
				realImageBytes = getBytesFromBitmap(realBitmap);
				waitForResource = false;
				// Notifies under this activity's monitor, which is the one waitForResource waits
				// on.
				restoreWork();
			}
		}, "startByteExtractingFromLargeBitmap")).start();
		Logger.i("AttachmentImageActivity", "Leaving startByteExtractingFromLargeBitmap");
	}

	/**
	 * Encodes the bitmap as PNG into an in-memory buffer and returns the bytes; used for both the
	 * full image and the preview.
	 */
	public byte[] getBytesFromBitmap(Bitmap bitmap) {
		Logger.i("AttachmentImageActivity", "Entering getBytesFromBitmap");
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, AttachmentImageActivity.QUALITY, byteArrayOutputStream);
		byte[] r = byteArrayOutputStream.toByteArray();
		Logger.i("AttachmentImageActivity", "Leaving getBytesFromBitmap");
		return r;
	}

	/**
	 * Blocks the caller while the encoder is running, until restoreWork calls notifyAll on this
	 * activity. There is no timeout, and an interrupt only ends the wait after being logged.
	 */
	public void waitForResource() {
		synchronized (this) {
			Logger.i("AttachmentImageActivity", "Entering waitForResource");
			try {
				synchronized (this) {
					while (waitForResource) {
						wait();
					}
				}
			}
			catch (Exception e) {
				Logger.e("AttachmentImageActivity", "waiting for image resources error");
				Logger.printException(e);
			}
			Logger.i("AttachmentImageActivity", "Leaving waitForResource");
		}
	}

	/**
	 * Wakes every thread waiting on this activity; waiters check waitForResource again, so a
	 * wake-up while it is still true only sends them back to waiting.
	 */
	public synchronized void restoreWork() {
		Logger.i("AttachmentImageActivity", "Entering restoreWork");
		notifyAll();
		Logger.i("AttachmentImageActivity", "Leaving restoreWork");
	}
}
