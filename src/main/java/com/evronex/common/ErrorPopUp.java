/*
 * Shows short pop-up messages with white text through SuperToast: two red error versions that
 * differ only in how long they stay on screen, and a confirmation version with a blue background.
 * Each call builds a new toast and shows it at once, keeping no state between calls.
 */
package com.evronex.common;

import android.content.Context;
import android.graphics.Color;

import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

public class ErrorPopUp 
{
	public static void errorPromet(Context context,String errorMsg )
	{
		SuperToast super_toast = new SuperToast(context, Style.getStyle(Style.RED,SuperToast.Animations.FLYIN));
		super_toast.setText(errorMsg);
		// The duration is in milliseconds, so this toast stays 2.75 seconds, against 4.5 seconds
		// for the long version below.
		super_toast.setDuration(2750);
		super_toast.setBackground(SuperToast.Background.RED);
		super_toast.setTextColor(Color.WHITE);
		super_toast.show();
	}
	
	public static void errorPrometLong(Context context,String errorMsg )
	{
		SuperToast super_toast = new SuperToast(context, Style.getStyle(Style.RED,SuperToast.Animations.FLYIN));
		super_toast.setText(errorMsg);
		super_toast.setDuration(4500);
		super_toast.setBackground(SuperToast.Background.RED);
		super_toast.setTextColor(Color.WHITE);
		super_toast.show();
	}
	
	public static void conformationPromet(Context context,String confirmation)
	{
		SuperToast super_toast = new SuperToast(context, Style.getStyle(Style.RED,SuperToast.Animations.FLYIN));
		super_toast.setText(confirmation);
		super_toast.setDuration(2750);
		// The background set here after construction makes the confirmation blue while it keeps
		// the red style's fly-in animation.
		super_toast.setBackground(SuperToast.Background.BLUE);
		super_toast.setTextColor(Color.WHITE);
		super_toast.show();
	}
}
