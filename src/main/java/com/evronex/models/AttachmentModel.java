package com.evronex.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evronex.client.Logger;
import com.evronex.common.BitmapHelper;
import com.evronex.common.DBManager;

import java.io.UnsupportedEncodingException;

/**
 * 
 * Model File for creating content(Text Or Image, etc).
 *
 */

public class AttachmentModel {

	private byte[] byte_content;
	private byte[] full_content;
	private String type;
	private String content;

	/**
	 * 
	 * @return attachment type eg- DBManager.ATTACHMENT_LOCATION_TYPE
	 */
	public String getType() {
		return type;
	}

	/**
	 * 
	 * @param type
	 *            set attachment type eg- DBManager.ATTACHMENT_LOCATION_TYPE
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * text for location attachments, file path for image attachments
	 * 
	 * @return content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * text for location attachments, file path for image attachments
	 * 
	 * @param content
	 *            content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Constructor for text
	 * 
	 * @param type
	 *            DBManager.ATTACHMENT_LOCATION_TYPE
	 * @param content
	 *            Text
	 */
	public AttachmentModel(String type, String content) {
		this.type = type;
		this.content = content;
	}

	/**
	 * Constructor for byte content
	 * 
	 * @param type
	 *            example DBManager.ATTACHMENT_IMAGE_TYPE
	 * @param content
	 *            attachment bytes
	 */
	public AttachmentModel(String type, byte[] content, boolean full) {
		this.type = type;
		// The flag reads inverted: full=true stores into byte_content and full=false into
		// full_content, so callers must pass it with that mapping in mind.
		if (full)
			byte_content = content;
		else
			full_content = content;
	}

	/**
	 * 
	 * @param attachModel
	 * @return text content length if type is DBManager.ATTACHMENT_LOCATION_TYPE
	 *         otherwise byte size of the bitmap decoded from the content path
	 */
	public static int getAttachmentLength(AttachmentModel attachModel) {
		// Stays 0 when decoding or measuring fails, so 0 means either empty text or an unreadable
		// image.
		int length = 0;
		try {
			if (DBManager.ATTACHMENT_LOCATION_TYPE.equals(attachModel.getType())) {
				// Counts UTF-16 chars, not UTF-8 bytes, so this can differ from the length of
				// getByteContentFromContent() for non-ASCII text.
				length = attachModel.getContent().length();
			} else {

				// decodeFile returns null for a missing or unreadable path; the null then fails
				// inside the helper and is caught below, giving 0.
				Bitmap bmp = BitmapFactory.decodeFile(attachModel.getContent());
				length = BitmapHelper.getByteArrayFromBitmap(bmp).length;

			}
		} catch (Exception e) {
			Logger.printException(e);
			Logger.e("AttachmentModel", "Getting length from attachment error. Attachment type:"+attachModel.getType() );
			
			Logger.printException(e);
		}
		return length;
	}

	/**
	 * for text content bytes is returned and for image the bytes of the
	 * image scaled down to at most 1920x1920
	 */
	public byte[] getByteContentFromContent() {
		// Stays null for unknown types, an undecodable image, or any failure caught below.
		byte[] data = null;
		try {
			if (DBManager.ATTACHMENT_LOCATION_TYPE.equals(getType())) {
				try {
					data = getContent().getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {
					Logger.printException(e);
					Logger.e("AttachmentModel", "get content bytes error");
					Logger.printException(e);
				}
			} else if (DBManager.ATTACHMENT_IMAGE_TYPE.equals(getType())) {
				Bitmap originalBm = BitmapFactory.decodeFile(getContent());
				if (originalBm != null) {
					byte[] byteArrOrig = BitmapHelper.getByteArrayFromBitmap(originalBm);
					// The image is encoded once at full size, then decoded again with sampling to
					// bound it to about 1920x1920, and encoded a second time.
					Bitmap resizedBitmap = BitmapHelper.decodeSampledBitmapFromBytes(byteArrOrig, 0,
							byteArrOrig.length, 1920, 1920);
					data = BitmapHelper.getByteArrayFromBitmap(resizedBitmap);
				}

			}
		} catch (Exception e) {
			Logger.printException(e);
			Logger.e("AttachmentModel", "getting byte content error");
			Logger.printException(e);
		}
		return data;
	}
	
	public void setFullContent(byte[] content) {
		this.full_content = content;
	}

	public byte[] getFullContent() {
		return this.full_content;
	}

	/**
	 * 
	 * @param content
	 *            original attachment to be shown to user.
	 */
	public void setByteContent(byte[] content) {
		this.byte_content = content;
	}

	/**
	 * 
	 * @return original attachment to be shown to user.
	 */
	public byte[] getByteContent() {
		return this.byte_content;
	}

}
