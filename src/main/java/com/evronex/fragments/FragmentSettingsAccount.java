/*
 * Builds the account settings screen, which shows the display username, the avatar, the
 * subscription type and up to five registered devices. From it the user can rename the account,
 * pick a new avatar from the gallery, or remove a device. onCreateView inflates the layout, and
 * setScreenViews wires each view and then calls refreshDeviceList, which rebuilds the deviceFields
 * array from the database. onClick matches the clicked view against the stored fields to choose an
 * action. Username changes and device removal are queued through CommunicationManager, and their
 * callbacks reach the views only through runOnUiThread.
 */
package com.evronex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evronex.NativeEnvelope;
import com.evronex.adapter.ChatListAdapter;
import com.evronex.client.Logger;
import com.evronex.client.Response;
import com.evronex.common.BitmapHelper;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.common.DatabaseSyncManager;
import com.evronex.common.DialogPromet;
import com.evronex.common.ProgressDialogPrompt;
import com.evronex.icrypt.R;
import com.evronex.icrypt.iCryptApp;
import com.evronex.models.DeviceData;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class FragmentSettingsAccount extends Fragment implements OnClickListener
{
	/**
	 * Root inflated in onCreateView; setScreenViews and refreshDeviceList look every child up
	 * through it, so neither may run before onCreateView has set it.
	 */
	private View view;
	
	private ImageView img_edit_account_name;
	private ImageView img_edit_phone_number;
	/**
	 * Request code passed to startActivityForResult for the gallery pick and checked again in
	 * onActivityResult to recognise that result.
	 */
	private static final int RESULT_LOAD_IMAGE = 1;
	
	/**
	 * Static, so it points at the label of whichever instance ran setScreenViews last; the
	 * username callbacks write their result to it.
	 */
	public static TextView text_account_name;
	private ImageView profile_img;
	TextView text_phone_number;
	
	/**
	 * Number of device slots; loops index both deviceFieldInit rows and deviceFields with it, so
	 * it must match the five rows listed below.
	 */
	private static int cMaxDevices = 5;
	/**
	 * Each row holds the layout ids of one device slot in a fixed order: container, name,
	 * fingerprint, delete button. refreshDeviceList reads them by positions 0 to 3.
	 */
	private static final int deviceFieldInit[][] =
			new int[][]
			{
				new int[]{R.id.device1, R.id.device_name1, R.id.device_data1, R.id.delete_device1},
				new int[]{R.id.device2, R.id.device_name2, R.id.device_data2, R.id.delete_device2},
				new int[]{R.id.device3, R.id.device_name3, R.id.device_data3, R.id.delete_device3},
				new int[]{R.id.device4, R.id.device_name4, R.id.device_data4, R.id.delete_device4},
				new int[]{R.id.device5, R.id.device_name5, R.id.device_data5, R.id.delete_device5}
			};

	/**
	 * Views of one device slot together with the DeviceData shown in it, or null when the slot is
	 * hidden.
	 */
	private class DeviceFields {
		View container;
		TextView namefield, datafield;
		Button deletebutton;
		DeviceData device;
	};
	/**
	 * Refilled by every refreshDeviceList; it is also the monitor that the removal thread waits on
	 * and the removal callbacks notify.
	 */
	private final DeviceFields deviceFields[] =
			new DeviceFields[cMaxDevices];

	TextView mSubscriptionType;

	public FragmentSettingsAccount(){

	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){

		view =  inflater.inflate(R.layout.fragment_settings_account, container, false);
		setScreenViews();
		return view;
	}


	/**
	 * Looks up and wires every view, loads the avatar and fills the device list. Any exception is
	 * logged, and every step after the failing one is skipped, which leaves those views unwired.
	 */
	private void setScreenViews(){
		try {

			text_phone_number = (TextView) view.findViewById(R.id.text_phone_number);
			
			img_edit_phone_number = (ImageView) view.findViewById(R.id.img_edit_phone_number);
			img_edit_phone_number.setOnClickListener(this);

			final String userName = CryptPreference.getDisplayUsername();
			text_account_name = (TextView) view.findViewById(R.id.text_account_name);
            // With no stored display name, the label keeps the text it has in the layout.
            if (userName != null) {
                text_account_name.setText(userName);
            }
			
			// Empty input is ignored. Otherwise a changeUsername call is queued, and the stored
			// name and the label change only on success, so a declined name leaves both as they
			// were.
			text_account_name.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					AlertDialog.Builder dlgName = new AlertDialog.Builder(getActivity());
					final EditText nameedit = new EditText(getActivity());
					nameedit.setInputType(InputType.TYPE_CLASS_TEXT);
					dlgName.setView(nameedit);
					dlgName.setMessage("Enter new username. Usernames can't include spaces or punctuation characters.");
					dlgName.setTitle("New Username");
					dlgName.setNegativeButton("Cancel", null);
					dlgName.setPositiveButton("OK", new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							final String newName = nameedit.getText().toString();
							if (!newName.isEmpty())
							{
								CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("changeUsername") {
									@Override
									public boolean call(CommunicationManager.Client client) {
										client.changeUsername(newName, this);
										return true;
									}
									
									@Override
									public void onSuccess(Response response, CommunicationManager.ResponseCode code) {
										// Server callbacks may arrive off the UI thread, so every
										// view change is posted to it.
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Keeps the canonical username and stores the new
												// display name alongside it.
												CryptPreference.setUsername(CryptPreference.getCanonicalUsername(), newName);
												text_account_name.setText(newName);
											}
										});
									}
									
									@Override
									public void onFailure(Response response, CommunicationManager.ResponseCode code) {
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
												dlg.setTitle("Unable to change username");
												dlg.setMessage("The server declined the username you requested, with the error '" + code.toString() + "'. Try a different username.");
												dlg.setNegativeButton("OK", null);
												dlg.create().show();
											}
										});
									}
								});
								
							}
						} });
					dlgName.create().show();
				}
			});

			img_edit_account_name = (ImageView) view.findViewById(R.id.img_edit_account_name);
			img_edit_account_name.setOnClickListener(this);
			profile_img = (ImageView) view.findViewById(R.id.profile_img);
			profile_img.setOnClickListener(this);

			mSubscriptionType = (TextView) view.findViewById(R.id.subscription_type);
			mSubscriptionType.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					final Activity a = getActivity();
					Intent i = new Intent(a, com.evronex.icrypt.DlgSubscription.class );
					a.startActivity(i);
				}
			});

			// Stored avatar bytes come first; without them a replacement avatar is fetched from
			// the database by username. decodeByteArray returns null for undecodable bytes, which
			// leaves the image empty.
			byte[] avatArray = CryptPreference.getAvatar();
			if (avatArray == null)
				avatArray = DBManager.INSTANCE().getReplacementAvatarByUsername(userName);
			
			Bitmap bitmap = BitmapFactory.decodeByteArray(avatArray, 0, avatArray.length);
			profile_img.setImageBitmap(bitmap);
			
			Button changePassword = (Button) view.findViewById(R.id.btn_set);
			changePassword.setOnClickListener(this);
			
			refreshDeviceList();
			
			}catch(Exception e){
				Logger.e("FragmentSettingsAccount", "Fragment Account loading screen error");
				Logger.printException(e);
				Logger.printException(e);
			} 
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Set here rather than in setScreenViews so that the value is refreshed on every resume,
		// for example after returning from the subscription screen.
		mSubscriptionType.setText(iCryptApp.getSubscriptionType().toString());
	}
	
	
	/**
	 * Fills the slots in list order and hides the rest with device set to null. For example, 2
	 * devices leave slots 0 and 1 visible and slots 2 to 4 GONE; a sixth device would not be
	 * shown.
	 */
	private void refreshDeviceList()
	{
		List<DeviceData> myDevices = DBManager.INSTANCE().getMyDeviceData();
		for (int i = 0; i != cMaxDevices; ++i)
		{
			DeviceFields f = new DeviceFields();
			f.container = view.findViewById(deviceFieldInit[i][0]);
			f.namefield = (TextView)view.findViewById(deviceFieldInit[i][1]);
			f.datafield = (TextView)view.findViewById(deviceFieldInit[i][2]);
			f.deletebutton = (Button)view.findViewById(deviceFieldInit[i][3]);
			f.deletebutton.setOnClickListener(this);
			
			if (i < myDevices.size())
			{
				f.container.setVisibility(View.VISIBLE);
				f.device = myDevices.get(i);
				f.namefield.setText(f.device.deviceName);
				// Fingerprint shown is the SHA-1 of the device's public key in hex, lowercased
				// with a fixed locale so the result does not depend on the device language.
				f.datafield.setText(DatabaseSyncManager.bytesToHex(NativeEnvelope.sha1(f.device.publicKeyBytes)).toLowerCase(Locale.US));
			}
			else
			{
				f.container.setVisibility(View.GONE);
				f.device = null;
			}
			// Replacing each entry means onClick compares against the buttons found by the latest
			// refresh.
			deviceFields[i] = f;
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}

	public static Fragment newInstance(){	
		Fragment fragment = new FragmentSettingsAccount();
		return fragment;
	}

	@Override
	public void onClick(View clickViews) {
		// Dispatches by identity against the stored views; any other view is looked for among the
		// device delete buttons.
		if(clickViews == img_edit_account_name){
			DialogPromet.prometDialogGeneral("Enter your name", getActivity());
			text_account_name.setText("");
		}else if(clickViews == img_edit_phone_number){
			AlertDialog("Edit Your Number", text_phone_number);
		}else if(clickViews == profile_img){
			// Opens the gallery picker; the chosen image comes back through onActivityResult under
			// RESULT_LOAD_IMAGE.
			Intent i = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		
			startActivityForResult(i, RESULT_LOAD_IMAGE);
		}else{
			for (int i = 0; i != cMaxDevices; ++i)
			{
				if (clickViews == deviceFields[i].deletebutton)
				{
					final Activity activity = getActivity();
					// Copied into a final local so the anonymous dialog and call callbacks can
					// read the slot number.
					final int index = i;
					
					AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
					b.setMessage("Are you sure you wish to remove device '" + deviceFields[i].device.deviceName + "'? All iCrypt data from that device will be removed.");
					b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						
						}
					});
					b.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							ProgressDialogPrompt.displayDialog(activity, "Removing device...");
							ProgressDialogPrompt.showDialog();
							
							// The call and its wait run on a thread of their own, so the UI thread
							// stays free while the server answers. The lock is held from the call
							// until the wait begins, so the answer's notify can't come first.
							new Thread(new Runnable() {
								@Override
								public void run() {
									synchronized (deviceFields) {
										CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("RemoveDevice") {
											@Override
											public boolean call(CommunicationManager.Client client) {
												// The slot's device is read when the call runs, not
												// when the button was pressed.
												client.removeDevice(deviceFields[index].device.deviceId, this);
												return true;
											}
											
											@Override
											public void onSuccess(Response response, CommunicationManager.ResponseCode code) {
												// The device row is not deleted: its public key is
												// cleared and saved through updateMyPublicKey.
												DeviceData d = deviceFields[index].device;
												d.publicKeyBytes = null;	// clear out the removed device's public key
												DBManager.INSTANCE().updateMyPublicKey(d);
												// Wakes the thread waiting below; every outcome must
												// notify, or that thread waits forever.
												synchronized (deviceFields) { deviceFields.notify(); }
											}
											
											@Override
											public void onFailure(Response response, CommunicationManager.ResponseCode code) {
												synchronized (deviceFields) { deviceFields.notify(); }
											}
										});
										// wait until the removal call reports back
										try {
											// Waits until onSuccess or onFailure notifies. An interrupt is
											// swallowed and the list is refreshed regardless.
											deviceFields.wait();
										} catch (InterruptedException e) {}
									}
									// Runs once the wait has ended, whatever the outcome, so the
									// progress dialog is always dismissed and the list rebuilt.
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ProgressDialogPrompt.dismissDialog();
											refreshDeviceList();
										}
									});
								}
							}, "removeDeviceThread").start();
						}
					});
					b.create().show();
				}
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on the gallery request with an OK result and an intent; a cancelled pick
		// changes nothing.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
			
			Uri selectedImage = data.getData();	        
			setProfileImg(selectedImage);
		}
	}	

	
	/**
	 * Loads the picked image, fits it into a square of the large avatar size while keeping its
	 * aspect ratio, and rounds it. It then shows the image, shares it, stores it as PNG bytes and
	 * sends those bytes through updateAvatar. A null URI is ignored.
	 */
	private void setProfileImg(Uri selectedImage){
		
		if (selectedImage != null) {
			try {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
	
				Logger.d("setProfileImg", "Original bitmap: " + Integer.toString(bitmap.getWidth()) + "x" + Integer.toString(bitmap.getHeight()));
				Bitmap scaled = BitmapHelper.getRoundedBitmap(
						BitmapHelper.resizeBitmapKeepingAspectRatio(bitmap, iCryptApp.getLargeAvatarSize(), iCryptApp.getLargeAvatarSize(), true)
						);
				Logger.d("setProfileImg", "Scaled to: " + Integer.toString(scaled.getWidth()) + "x" + Integer.toString(scaled.getHeight())
						+ " (" + Integer.toString(iCryptApp.getLargeAvatarSize()) + "x" + Integer.toString(iCryptApp.getLargeAvatarSize()) +")");

				profile_img.setImageBitmap(scaled);

				// store the new avatar
				ChatListAdapter.myBitmap = scaled;
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 has no effect.
				scaled.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();
				CryptPreference.setAvatar(byteArray);
				CommunicationManager.INSTANCE().updateAvatar(byteArray);

            } catch (OutOfMemoryError e) {
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
                dlgAlert.setMessage("Image is too large. Please pick smaller image." );
                dlgAlert.setTitle("iCrypt");
                dlgAlert.setPositiveButton("OK", null);
                dlgAlert.setCancelable(true);
                dlgAlert.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                dlgAlert.create().show();

			} catch (FileNotFoundException e) {
				Logger.printException(e);
			} catch (IOException e) {
				Logger.printException(e);
			}
			
        }
   }
	
	
	 /**
	  * Shows the prompts layout with the given title. OK copies the entered text into the given
	  * TextView and saves it nowhere; the dialog is not cancelable, so only the two buttons close
	  * it.
	  */
	 public void AlertDialog(String title, final TextView view){
	 	
	     LayoutInflater li = getActivity().getLayoutInflater();
	  	 View promptsView = li.inflate(R.layout.prompts, null);
	  	 
	  	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setView(promptsView);
		
		TextView title_msg = (TextView) promptsView.findViewById(R.id.text_title);
		title_msg.setText(title);
	
		final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
		// set dialog buttons
		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton("OK",
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			    	view.setText(userInput.getText().toString());
			    }
			  })
			.setNegativeButton("Cancel",
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			    }
			  });
	
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
	 
	 }
}
