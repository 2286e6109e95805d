/*
 * Launcher splash that installs a global crash handler, loads native libraries, then opens the
 * databases on a background thread. When openDatabase reports that the next activity is running,
 * it waits 200 ms on a Timer, then shows the first screen on the UI thread and finishes. Otherwise
 * it finishes at once.
 */
package com.evronex.icrypt;

import android.app.Activity;
import android.os.Bundle;

import com.evronex.client.Logger;
import com.evronex.common.ExceptionHandler;

import java.util.Timer;
import java.util.TimerTask;

public class DlgSplashScreen extends Activity 
{	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Installed first so failures during library loading and database opening reach this
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		this.setContentView(R.layout.dlg_splash_screen_);
				
		iCryptApp.loadNativeLibraries(this ,true );
		
		Thread openDatabaseThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				boolean nextActivityRunning = iCryptApp.openDatabase(true);
				long elapsedTime = System.currentTimeMillis() - start;
				Logger.i("performance", "Initial opening of databases took " + elapsedTime + " milliseconds (during splash screen)");
				if (nextActivityRunning) {
					Timer t = new Timer();
					t.schedule(new TimerTask() {
						public void run() {
							// Cancelling the timer inside its only task ends the Timer's thread
							// after this single run.
							t.cancel();

							// The task runs on the Timer's thread, and UI work has to be posted to
							// the main thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Logger.d("SplashScreen", "before showFirstScreen");
									iCryptApp.showFirstScreen(false);
									Logger.d("SplashScreen", "after showFirstScreen");
									finish();

								}
							});
						}
					}, 200);
				} else {
					finish();
				}
			}
		});
		
		openDatabaseThread.start();
		
	}
	
}
