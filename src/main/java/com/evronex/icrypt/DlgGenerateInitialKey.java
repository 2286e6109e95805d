/*
 * Creates the device's first RSA key pair while showing a progress screen with no back option.
 * firstGeneratingKey runs a background thread that first waits for a contact sync with the server
 * when one is queued. It then generates the key pair at the configured size, stores both encoded
 * keys and the size in CryptPreference, and stages the public key for the server. After that it
 * inserts this device's record and opens the app's first screen. Errors are logged, and on any
 * failure the thread ends without moving on, which leaves this screen in place.
 */
package com.evronex.icrypt;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evronex.client.Logger;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.common.DatabaseSyncManager;
import com.evronex.common.ExceptionHandler;
import com.evronex.common.StagedRequest;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/***
 * Generate the initial RSA key pair
 *
 */

public class DlgGenerateInitialKey extends iCryptActivity
{
	/***
	 * Set up the screen and start generating the key
	 * @param savedInstanceState
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The whole setup is wrapped so a failure in layout or in starting the thread is logged
		// instead of crashing the activity.
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dlg_security_process_screen_);
		
			setScreenViews();
			firstGeneratingKey();	
		}
		catch (Exception e)
		{
			Logger.printException(e);
			Logger.e("DlgGenerateInitialKey", "Creating Security Process window error");
			Logger.printException(e);
		}

	}
	
	/***
	 * Set screen views
	 */
	private void setScreenViews()
	{
		Typeface custom_font = iCryptApp.getCustomFontBold();
		TextView text_miltary = (TextView) findViewById(R.id.text_miltary);
		text_miltary.setTypeface(custom_font);
		
		TextView private_keyy = (TextView) findViewById(R.id.private_keyy);
		private_keyy.setTypeface(custom_font);
		// Free subscriptions see a different key-generation text; all other types keep the
		// layout's default.
		if (iCryptApp.getSubscriptionType() == SubscriptionType.Free)
        	private_keyy.setText(R.string.generate_private_key_free);
		
		TextView tle_encryption = (TextView) findViewById(R.id.text_tle_encryption);
		tle_encryption.setTypeface(custom_font);
		
		TextView aec_encryption = (TextView) findViewById(R.id.text_aec_encryption);
		aec_encryption.setTypeface(custom_font);
		
		TextView self_descrycting = (TextView) findViewById(R.id.text_self_descrycting);
		self_descrycting.setTypeface(custom_font);
		
		
		TextView text_shreding = (TextView) findViewById(R.id.text_shreding);
		text_shreding.setTypeface(custom_font);
		
		TextView text_secure = (TextView) findViewById(R.id.text_secure);
		text_secure.setTypeface(custom_font);
		
//		Hide back option for this screen only
		LinearLayout layout_back = (LinearLayout)findViewById(R.id.layout_back); 
        layout_back.setVisibility(View.GONE);
	}
	

	/***
	 * Generate First Key
	 */

	public void firstGeneratingKey()
	{
		Logger.e("DlgGenerateInitialKey", "Before Starting generating key");
		
		Thread mainKeyThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// This handler is set as the process-wide default, so it applies to every thread,
				// not only this one.
				Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
				try
				{
					// A queued sync notifies this activity when it ends: the lock is held from the
					// call until the wait begins, so that notify can't come first. Without a
					// connection nothing was queued and there is nothing to wait for.
					synchronized (DlgGenerateInitialKey.this)
					{
						if (DatabaseSyncManager.INSTANCE().SyncContactsWithServer(DlgGenerateInitialKey.this, false))
							DlgGenerateInitialKey.this.wait();
					}

					// The key length comes from app settings and is stored with the keys, so later
					// code can read which size was used.
					int bits = iCryptApp.getGenerateKeySize();
					byte[] publickey, privatekey;
					try
					{
						KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
						keyPairGenerator.initialize(bits);
						KeyPair kp = keyPairGenerator.genKeyPair();
						Key publicKey = kp.getPublic();
						Key privateKey = kp.getPrivate();
						// Java's standard RSA encodings are X.509 for the public key and PKCS#8
						// for the private key.
						publickey = publicKey.getEncoded();
						privatekey = privateKey.getEncoded();
					}
					catch (Exception e)
					{
						Logger.e("firstGeneratingKey", "RSA key pair error");
						Logger.printException(e);
						// Returning here skips storing keys and navigation, so the user stays on
						// this screen.
						return;
					}

					Logger.d("firstGeneratingKey", "Key Generation Completed");
					CryptPreference.setRsaPrivateKey(privatekey);
					CryptPreference.setRsaPublicKey(publickey);

					CryptPreference.setRsaKeySize(bits); // Key length is set
															// here
					Logger.d("firstGeneratingKey", "Staging server key");
					// Runs only after both keys and the size are saved, so the staged request can
					// read the new public key.
					StagedRequest.updatePublicKey();
		
					// Insert my device
					DBManager.INSTANCE().getMyDeviceData();
														
					// Navigation is the last step, reached only after the keys are stored and the
					// device is inserted.
					goToContentContainerActivity();
				} catch (Exception e) {
					Logger.printException(e);
					Logger.e("DlgGenerateInitialKey", "firstGeneratingKey: Generating keys error");
					Logger.printException(e);
				}
			}
		}, "firstGeneratingKey");

		mainKeyThread.start();
	}

	/***
	 * Go to Content container Activity
	 */
    private void goToContentContainerActivity()
    {
    	iCryptApp.showFirstScreen(true);
    }
    
    
}
