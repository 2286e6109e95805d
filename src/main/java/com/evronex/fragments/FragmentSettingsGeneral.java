/*
 * Builds the general settings screen: log out, a push notification toggle on a long press of the
 * log-out button, account deletion, password change, removal of all messages behind a purchase
 * check, and a vibrate checkbox. setScreenViews wires each control once when the view is created.
 * Most actions ask for confirmation in a dialog and then hand the work to CommunicationManager.
 * The vibrate setting is read from CryptPreference when the view is built and written back on
 * every click.
 */
package com.evronex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evronex.client.Response;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.common.ProgressDialogPrompt;
import com.evronex.icrypt.Buy;
import com.evronex.icrypt.R;
import com.evronex.icrypt.iCryptApp;

public class FragmentSettingsGeneral extends Fragment
{
	/**
	 * Kept as a field so its click listener can read the box's current state.
	 */
	private CheckBox btn_check_vibrate;

	public FragmentSettingsGeneral(){
		
	}
	
	@Override
	public void onAttach(Activity activity){		
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){

		View view =  inflater.inflate(R.layout.fragment_settings_general, container, false);
		setScreenViews(view);
		return view;
	}


	private void setScreenViews(View view)
	{
		Button btnLogOut = (Button) view.findViewById(R.id.buttonLogOut);
		// Logging out happens only after the user confirms with OK.
		btnLogOut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
				b.setMessage("Log this device out? You will be able to log in again later.");
				b.setNegativeButton("Cancel", null);
				b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommunicationManager.INSTANCE().LogOut();
					}
				});
				b.show();
			}
		});
		// Flips the stored push preference, re-registers with the new value and reports the
		// result. Returning true consumes the long press, so no plain click, and thus no log-out
		// dialog, follows it.
		btnLogOut.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v)
			{
				boolean set =	!CryptPreference.getAllowPushNotifications();
				CryptPreference.setAllowPushNotifications(set);
				CommunicationManager.INSTANCE().registerForPushNotifications(set);				
				// The listener already runs on the UI thread, where runOnUiThread executes the
				// dialog code at once.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
						b.setMessage("Push notifications " + (set ? "enabled" : "disabled"));
						b.setPositiveButton("OK", null);
						b.show();
					}
				});				
				return true;
			}
		});
		
		Button btnDeleteAccount = (Button) view.findViewById(R.id.buttonDeleteAccount);
		btnDeleteAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
				final EditText input = new EditText(getActivity());
				b.setView(input);
				// The password goes to DeleteAccount exactly as typed, including an empty one,
				// together with the activity.
				b.setMessage("Enter account password and click OK to permanently delete this account. WARNING: All your contacts and messages will be gone, and you won't be able to log into it again.");
				b.setNegativeButton("Cancel", null);
				b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommunicationManager.INSTANCE().DeleteAccount(getActivity(), input.getText().toString());
					}
				});
				b.show();
			}
		});

		
		Button btnChangePassword = (Button) view.findViewById(R.id.buttonChangePassword);
		// Three chained dialogs ask for the old password, the new one and a confirmation; each OK
		// opens the next, and Cancel at any step ends the flow.
		btnChangePassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
				final EditText oldpwd = new EditText(getActivity());
				oldpwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				b.setView(oldpwd);
				b.setMessage("WARNING: This will log out any other devices using this account, and you'll have to log in again on them.\n\nEnter current account password:");
				b.setNegativeButton("Cancel", null);
				b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
						final EditText newpwd = new EditText(getActivity());
						newpwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
						b.setView(newpwd);
						b.setMessage("Enter NEW account password:");
						b.setNegativeButton("Cancel", null);
						b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// An empty new password silently ends the flow before the
								// confirmation step.
								if (newpwd.getText().toString().isEmpty())
									return;
								AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
								final EditText newpwd2 = new EditText(getActivity());
								newpwd2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
								b.setView(newpwd2);
								b.setMessage("Enter new account password again, for confirmation:");
								b.setNegativeButton("Cancel", null);
								b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String old = oldpwd.getText().toString();
										String new1 = newpwd.getText().toString();
										String new2 = newpwd2.getText().toString();
										// Exact, case-sensitive match: "abc" against "abd" shows
										// the mismatch dialog and ChangePassword is never called.
										if (new1.contentEquals(new2))
										{
											CommunicationManager.INSTANCE().ChangePassword(getActivity(), old, new1);
										}
										else
										{
											AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
											b.setMessage("New password does not match confirmation password!");
											b.setPositiveButton("OK", null);
											b.show();
										}
									}
								});
								b.show();
							}
						});
						b.show();
					}
				});
				b.show();
			}
		});

		Button btn_remove_messages = (Button) view.findViewById(R.id.button_remove_messages);
		btn_remove_messages.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // The confirmation dialog appears only from Buy's onSuccess callback; without it
                // nothing is removed.
                Buy.ask(new Buy.OnBuy()
                {
                    @Override
                    public void onSuccess()
                    {
                        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                        b.setMessage("Do you wish to remove all messages from this device, and delete all your messages from the server, all your devices, and all recipients' devices?");
                        b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The progress dialog is shown before the call is queued, and both
                                // outcomes dismiss it.
                                ProgressDialogPrompt.displayDialog(getActivity(), "Removing messages...");
                                ProgressDialogPrompt.showDialog();

                                CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("removeAllMessagesFromUser") {
                                    @Override
                                    public boolean call(CommunicationManager.Client client) {
                                        client.removeAllMessagesFromUser(this);
                                        return true;
                                    }

                                    @Override
                                    public void onSuccess(Response response, CommunicationManager.ResponseCode code) {
                                        // Local messages are deleted only after the server
                                        // confirms; on failure they stay on the device.
                                        DBManager.INSTANCE().deleteAllMessages();
                                        ProgressDialogPrompt.dismissDialog();
                                    }

                                    @Override
                                    public void onFailure(Response response, CommunicationManager.ResponseCode code) {
                                        ProgressDialogPrompt.dismissDialog();
                                    }
                                });
                            }
                        });
                        b.create().show();

                    }
                });



            }
        });

		btn_check_vibrate = (CheckBox) view.findViewById(R.id.btn_check_vibrate);
		// The box starts from the stored preference.
		btn_check_vibrate.setChecked(CryptPreference.getVibrateStatus());
        btn_check_vibrate.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)  {
                // By the time the click listener runs, the box has already toggled, so the stored
                // value matches what the user now sees.
                CryptPreference.setVibrateStatus(btn_check_vibrate.isChecked());
            }
        });

		TextView text_vibrate = (TextView) view.findViewById(R.id.text_vibrate);
        text_vibrate.setTypeface(iCryptApp.getCustomFont());
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}

	public static Fragment newInstance()
	{
		Fragment fragment = new FragmentSettingsGeneral();
		return fragment;

	}

}
