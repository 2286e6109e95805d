/*
 * Lets the user add a contact by username, and picks a phone country code through a separate
 * picker screen. The find button runs tryToAddContact, which queues up to three server calls
 * through CommunicationManager: add by username, fetch the contact's public keys, then fetch the
 * avatar. Each later call is queued only from the previous call's success callback, and each step
 * writes its results to the local database. A shared done routine shows the outcome and, once the
 * contact is stored, opens PopupContactInformation and closes this screen. Between onResume and
 * onPause the activity observes the network and client observables and shows a blocking status
 * dialog when either one reports a lost connection.
 */
package com.evronex.icrypt;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evronex.broadcastreceivers.InternetConnectionReceiver;
import com.evronex.client.AddContactByUsernameResponse;
import com.evronex.client.GetContactsPublicKeysResponse;
import com.evronex.client.GetUserAvatarResponse;
import com.evronex.client.Logger;
import com.evronex.client.PublicKey;
import com.evronex.client.Response;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CommunicationManager.CallData;
import com.evronex.common.CommunicationManager.Client;
import com.evronex.common.CommunicationManager.ResponseCode;
import com.evronex.common.DBManager;
import com.evronex.common.DatabaseSyncManager;
import com.evronex.common.ErrorPopUp;
import com.evronex.common.ExceptionHandler;
import com.evronex.common.ProgressDialogPrompt;
import com.evronex.models.ClientModel;
import com.evronex.models.NetworkStatusModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for all four clickable views and the Observer for two
 * observables, so onClick and update both decide what to do from the source they are given.
 */
public class PopupAddContact extends iCryptActivity implements View.OnClickListener, Observer {
	private TextView txt_country_code;
	private ImageView country_flag;
	/**
	 * Passed to startActivityForResult for the country picker; onActivityResult checks only
	 * resultCode, not this value.
	 */
	private static final int requestCode = 1;
	private EditText txt_phone_number;
	private EditText editext_enter_user_name;
	/**
	 * Shared by both flag-loading paths (onActivityResult and setCountryCode), so it must be built
	 * in onCreate before either runs.
	 */
	DisplayImageOptions options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Thread.setDefaultUncaughtExceptionHandler is process-wide, so every creation of this
		// screen replaces the handler for all threads.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler() );
		setContentView(R.layout.add_contact);
		// Flags are cached in memory and on disk, and the launcher icon is shown if an image fails
		// to load.
		options = new DisplayImageOptions.Builder().cacheInMemory().showImageOnFail(R.drawable.ic_launcher)
				.cacheOnDisc().build();
	    setScreenViews();
	}
	
	private void setScreenViews() {
		
		txt_phone_number = (EditText)findViewById(R.id.txt_phone_number);
		
		Button btn_find_add = (Button) findViewById(R.id.btn_find_add);
		btn_find_add.setOnClickListener(this);
		
		country_flag = (ImageView)findViewById(R.id.country_flag);
		country_flag.setOnClickListener(this);
		txt_country_code = (TextView)findViewById(R.id.txt_country_code);
		txt_country_code.setOnClickListener(this);
		

		editext_enter_user_name = (EditText)findViewById(R.id.editext_enter_user_name);
		
		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		
		// Check here if phone number registration has been disabled in the build
		if (iCryptApp.removePhoneNumberRegistration()) {
            findViewById(R.id.by_phonenumber).setVisibility(View.GONE);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the current code and flag as they were; on RESULT_OK the
        // extras must carry country_code and country_img_path, and a code of 44 is shown as
        // "(+44)".
        if (resultCode == RESULT_OK) {
            txt_country_code.setText("(+"+data.getExtras().getString("country_code")+")");
            ImageLoader imageLoader = ImageLoader.getInstance();
            String url = "assets://country_flags/"+data.getExtras().getString("country_img_path");
    		imageLoader.displayImage(url, country_flag, options);
        }
	}
	
	 @Override
	    public void onBackPressed() {
	        // The result is set before super.onBackPressed() finishes, so the caller sees
	        // RESULT_OK with no extras.
	        Intent resultIntent = new Intent();
	        setResult(RESULT_OK, resultIntent);
	        super.onBackPressed();
	    }

	@Override
	public void onClick(View clickViews) {
		try {
			// The country code text and the flag share one branch, so tapping either one opens the
			// same picker.
			switch (clickViews.getId()) {
				case R.id.btn_find_add:
					// Only an exactly empty field is rejected; a name made only of spaces is still
					// sent to the server.
					if(editext_enter_user_name.getText().toString().equals(""))
						ErrorPopUp.errorPromet(PopupAddContact.this, "Please provide username");
					else
					{
						tryToAddContact(editext_enter_user_name.getText().toString());		
					}
					
					break;
				case R.id.btn_ok:
					if(txt_phone_number.getText().toString().equals(""))
						ErrorPopUp.errorPromet(PopupAddContact.this, "Please provide username");
					
					break;
				case R.id.txt_country_code:
				case R.id.country_flag:
					Intent country_code = new Intent(PopupAddContact.this,DlgCountryCodeScreen_.class);
					// The brackets and plus sign are stripped, so "(+44)" is sent to the picker as
					// "44".
					country_code.putExtra("country_code",txt_country_code.getText().toString().replace("+", "").replace(")", "").replace("(", ""));
		            startActivityForResult(country_code,requestCode);
					break;
				}
			}
		catch (Exception e)
		{
			// Any exception from a branch is logged and swallowed here, and the user is not shown
			// a message.
			Logger.e("PopupAddContact", "Error on adding new contact");
			Logger.printException(e);
		}
	}
	
	/**
	 * The contact row is inserted before the key call is queued, so the record-id lookup in the
	 * key callback can find it. Every stage ends in done, which dismisses the progress dialog
	 * shown at the top.
	 */
	private void tryToAddContact(final String username)
	{
	    // Pop up a dialog to show this user is adding a username user
        ProgressDialogPrompt.displayDialog(PopupAddContact.this,"Add contact");
        ProgressDialogPrompt.showDialog();
        
        // Make sure we're connected before we try to use the server
        if (!CommunicationManager.INSTANCE().isConnected()) {
            CommunicationManager.INSTANCE().resumeServerConnection(false);
        }
        // Mark the server as busy; reset when the add call returns
        final UUID guid = CommunicationManager.INSTANCE().setServerDoingProcessStatus(true);
        // Start the process by adding a username
        CommunicationManager.INSTANCE().addCall(new CallData("addContactByUsername") {
            @Override
            public boolean call(Client client) {
                client.addContactByUsername(username, "", this);
                return true;
            }

            @Override
            public void onSuccess(Response response, ResponseCode code) {
                CommunicationManager.INSTANCE().setServerDoingProcessStatus(false, guid);
                Logger.d("addContactByUsername","Adding username '"+username+"' response "+code.name());
                // The later stages run only when the response has this type.
                if (response instanceof AddContactByUsernameResponse) {
                    final AddContactByUsernameResponse r = (AddContactByUsernameResponse)response;
                    // We just got back a contact id here we could use to query for public keys
                    final String contactserverId = r.getContactId();
                    // Also going to need the canonical userName below in the call to get the avatar
                    final String canonicalName = r.getCanonicalUsername();
                    // The contact is stored as soon as the server accepts it, so it stays saved
                    // even if the key or avatar step fails later.
                    DBManager.INSTANCE().insertContact(r.getContactId(), r.getDisplayUsername(), canonicalName, r.getDisplayUsername(), "", false);
                    // Next step is a call to get contacts public keys
                    CommunicationManager.INSTANCE().addCall(new CallData("getContactPublicKeys") {
                        @Override
                        public boolean call(Client client) {
                            client.getContactPublicKeys(contactserverId, this);
                            return true;
                        }

                        @Override
                        public void onSuccess(Response response, ResponseCode code) {
                            GetContactsPublicKeysResponse keysResponse = (GetContactsPublicKeysResponse)response;
                            PublicKey[] keys = keysResponse.getKeys();
                            // Each key is Base64-decoded, and a key that decodes to zero bytes is
                            // skipped. The contact's record id is looked up again for each stored
                            // key.
                            for (int x=0;x<keys.length;++x) {
                                PublicKey key = keys[x];
                                byte[] keydata = Base64.decode(key.getKeyData(), Base64.DEFAULT);
                                if (keydata.length > 0) {
                                    DBManager.INSTANCE().insertContactPublicKey(
                                            DBManager.INSTANCE().getContactRecordIdFromContactId(contactserverId),
                                            key.getDeviceId(),
                                            keydata);
                                }
                            }
                            // Finally we want to try and get the contacts avatar
                            CommunicationManager.INSTANCE().addCall(new CallData("getUserAvatar") {
                                @Override
                                public boolean call(Client client) {
                                    client.getUserAvatar(canonicalName, this);
                                    return true;
                                }

                                @Override
                                public void onSuccess(Response response, ResponseCode code) {
                                    GetUserAvatarResponse resp = (GetUserAvatarResponse)response;
                                    // Logs the length of the Base64 text, not the length of the
                                    // decoded bytes.
                                    Logger.d("Avatar size:",String.valueOf(resp.getAvatarBase64().length()));
                                    byte[] avatar = Base64.decode(resp.getAvatarBase64(), Base64.DEFAULT);
                                    // Push it to the db
                                    DatabaseSyncManager.INSTANCE().UpdateImageToContact(contactserverId,avatar);
                                    // done(true, ...) ends all three paths after a successful add,
                                    // so a stored contact always leads to its information screen.
                                    done(true, "Contact added successfully.");
                                }

                                @Override
                                public void onFailure(Response response, ResponseCode code) {
                                    String s = "Contact added, but failed to retrieve user's avatar ("+code.name()+").";
                                    done(true, s);
                                }
                            });
                        }

                        @Override
                        public void onFailure(Response response, ResponseCode code) {
                            String s = "Contact added, but failed to retrieve user's keys ("+code.name()+").";
                            done(true,s);
                        }
                    });
                }
            }
            @Override
            public void onFailure(Response response, ResponseCode code) {
                CommunicationManager.INSTANCE().setServerDoingProcessStatus(false, guid);
	            Logger.e("addContactByUsername", "Adding username '" + username + "' response " + code.name());
	            // Four known codes get fixed messages; any other code is appended by name, as in
	            // "Error while adding contact: " followed by the code's name.
	            if(code == ResponseCode.ErrorContactNotFound) {
					done(false, "Contact not found");
				} else if(code == ResponseCode.ErrorContactNotAdded) {
					done(false, "Error, contact not added");
				} else if(code == ResponseCode.ContactRemoved) {
					done(false, "Contact removed");
                } else if(code == ResponseCode.ErrorNoSuchContactExists) {
                    done(false, "No such account exists");
                } else {
					done(false, "Error while adding contact: " + code.name());
				}
            }

            // Declared on the first CallData, and reached from the nested key and avatar callbacks
            // through their enclosing instance.
            private void done(boolean success, final String message) {
                // Dismissing the dialog and showing the message are posted to the UI thread
                // because they touch views.
                PopupAddContact.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogPrompt.dismissDialog();
                        ErrorPopUp.errorPromet(PopupAddContact.this, message);
                    }
                });

                // The extra key "username" matches PopupContactInformation.ARG_USERNAME, and the
                // screen is started from the app's current activity before this one finishes.
                if(success) {
                    Intent i = new Intent(iCryptApp.getCurrentActivity(), PopupContactInformation.class);
                    i.putExtra("username", username);
                    iCryptApp.getCurrentActivity().startActivity(i);
                    PopupAddContact.this.finish();
                }
            }
        });

	}
	
	/**
	 * Paired with the removals in onPause, so update is called only while this screen is in the
	 * foreground.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
			// Set observer to listen to modal class NetworkStatusModel
			// ( that was set by it's broadcast receiver (InternetConnectionReceiver))
			InternetConnectionReceiver.getObservable().addObserver(this);
			iCryptApp.getObservable().addObserver(this);
		}
		catch (Exception e)
		{
			Logger.printException(e);
			Logger.e("PopupAddContact", "Resume Adding contacts error");	
			Logger.printException(e);
		}
	}
	
/**
 * Scans the array in order for the first entry whose "code" equals the given value, then shows its
 * phoneCode (for example "44" becomes "(+44)") and its flag. If nothing matches it shows "+", and
 * a JSONException is logged while the text is left as it was.
 */
private void setCountryCode(String simCountryIso) {	
	try{
		JSONArray countryCodeArray = new JSONArray(loadJSONFromAsset());
		for (int i = 0; i < countryCodeArray.length(); i++) {
		    JSONObject countryCodeObject = countryCodeArray.getJSONObject(i);
		    if(simCountryIso.equals(countryCodeObject.getString("code")))
		    {
		    	txt_country_code.setText("(+"+countryCodeObject.getString("phoneCode")+")");
		    	ImageLoader imageLoader = ImageLoader.getInstance();
		    	String url = "assets://country_flags/"+countryCodeObject.getString("imgpath");
		    	imageLoader.displayImage(url, country_flag, options);		    	
		    	return;
		    }
		}
		txt_country_code.setText("+");
	}
	catch (JSONException e) {
		Logger.printException(e);
	}
}
	
	/**
	 * Reads countrycode.txt from assets into a buffer sized by available() and decodes it as
	 * UTF-8; returns null if an IOException occurs.
	 */
	public String loadJSONFromAsset() {
	    String json = null;
	    try {
	        InputStream is = getAssets().open("countrycode.txt");
	        int size = is.available();
	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();
	        json = new String(buffer, "UTF-8");
	    } catch (IOException ex) {
	    	Logger.printException(ex);
	        return null;
	    }

	    return json;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stop listening for event changes to network status
		InternetConnectionReceiver.getObservable().deleteObserver(this);
		iCryptApp.getObservable().deleteObserver(this);
	}

	/**
	 * The two sources are told apart by comparing the observable. A network status of "connected"
	 * dismisses the dialog and "disconnected" shows it. For the client model, any status other
	 * than "connect" shows the dialog, and "connect" does nothing here.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable.equals(InternetConnectionReceiver.getObservable())) {
			NetworkStatusModel status = (NetworkStatusModel) data;
			if (status.getStatus().equals("connected")) {
				ProgressDialogPrompt.dismissDialog();

			} 
			else if (status.getStatus().equals("disconnected")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ProgressDialogPrompt.displayDialog(
								PopupAddContact.this,
								getResources().getString(
										R.string.network_status));
						ProgressDialogPrompt.showDialog();
					}
				});
			}
		}
		else if(observable.equals(iCryptApp.getObservable()))
		{
			ClientModel status = (ClientModel)data;
			if (!status.getStatus().equals("connect"))
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ProgressDialogPrompt.displayDialog(
								PopupAddContact.this,
								getResources().getString(
										R.string.network_status));
						ProgressDialogPrompt.showDialog();
					}
				});
			}
		}
	}
    
}
