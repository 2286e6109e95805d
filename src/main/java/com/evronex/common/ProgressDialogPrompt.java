package com.evronex.common;

import android.app.ProgressDialog;
import android.content.Context;

import com.evronex.client.Logger;

public class ProgressDialogPrompt 
{
	/**
	 * There is a single shared dialog, so a new call to displayDialog replaces the previous one
	 * without dismissing it.
	 */
	static ProgressDialog pdialog;
	
	/**
	 * Initialize the progress dialog
	 * @param context - the context the dialog is displayed in
	 * @param messsage - the label of the message on the progress dialog
	 */
	public static void displayDialog(Context context, String messsage)
	{
		pdialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		pdialog.setMessage(messsage);
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.setIndeterminate(true);
		pdialog.setCanceledOnTouchOutside(false);
		pdialog.setCancelable(false);
	}
	
	/**
	 *  Shows progress dialog.
	 */
	public static void showDialog()
	{
		// displayDialog must run first; otherwise this throws a NullPointerException.
		pdialog.show();
	}
	
	/**
	 * Dismiss the progress dialog
	 */
	public static void dismissDialog()
	{
		 try
		 {
			 // Exceptions are caught here because dismissing can fail once the owning window has
			 // gone; a missing dialog is also caught.
			 pdialog.dismiss();
		 }
		 catch(Exception e)
		 {
			 Logger.e("ProgressDialogPrompt", "Dismissing dialog exception");
			 Logger.printException(e);
		 }
	}
}
