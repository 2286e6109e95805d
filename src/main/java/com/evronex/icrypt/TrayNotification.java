/*
 * Posts one low-priority notification with a message and either an indeterminate spinner or a full
 * progress bar, and removes it. Both methods share one static builder and one fixed id, so each
 * show replaces the notification already shown and dismiss cancels that same one.
 */
package com.evronex.icrypt;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class TrayNotification {
	/**
	 * A single id for every call, so show updates the notification in place instead of adding a
	 * new one.
	 */
	private static final int cDefaultId = -1;
	
	private static NotificationCompat.Builder mBuilder = null;
	
	public static void show(String message, boolean showSpinner) {
		try {
			if(mBuilder == null) {
				Context context = iCryptApp.getAppContext();
				Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
				
				
				// The builder is made once, on the application context, and is reused after that.
				// All failures, including a null current activity, are silently ignored.
				mBuilder = new NotificationCompat.Builder(context);
				mBuilder.setContentTitle("iCrypt")
					.setSmallIcon(R.drawable.ic_launcher)
					.setLargeIcon(bmp)
					.setPriority(Notification.PRIORITY_LOW)
					.setAutoCancel(true);
			}

			mBuilder.setContentText(message);
			
			// Progress (0, 0, true) gives an indeterminate spinner, and (1, 1, false) gives a full
			// bar.
			if(showSpinner)	{
				mBuilder.setProgress(0, 0, true);
			} else {
				mBuilder.setProgress(1, 1, false);
			}
			
			// The notification manager is taken from the current activity on every call.
			NotificationManager manager = (NotificationManager) iCryptApp.getCurrentActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(cDefaultId, mBuilder.build());
		} catch (Exception ex) { 	
		}
	}

	
	public static void dismiss() {
		try {
			if(mBuilder != null) {
				// The progress bar is cleared and the notification posted once more before it is
				// cancelled.
				mBuilder.setProgress(0, 0, false);
				NotificationManager manager = (NotificationManager) iCryptApp.getCurrentActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(cDefaultId, mBuilder.build());
				manager.cancel(cDefaultId);
            }
		} catch (Exception ex) {
			
		}
	}
	
}
