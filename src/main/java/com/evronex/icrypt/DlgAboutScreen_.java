/*
 * Shows a static About screen that closes when its header is tapped. While the screen is in the
 * foreground it observes both the app-wide client observable and the network-connection
 * observable. A network "disconnected" event or any client status other than "connect" shows a
 * blocking progress dialog with the network-status text, and a network "connected" event dismisses
 * it.
 */
package com.evronex.icrypt;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.evronex.broadcastreceivers.InternetConnectionReceiver;
import com.evronex.common.ProgressDialogPrompt;
import com.evronex.models.ClientModel;
import com.evronex.models.NetworkStatusModel;

import java.util.Observable;
import java.util.Observer;

/**
 * Acts as its own click listener and observer, so onClick and update both tell their sources apart
 * by identity or equality.
 */
public class DlgAboutScreen_ extends iCryptActivity implements View.OnClickListener, Observer
{

	// Views
	RelativeLayout header_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_about_screen_);

		setScreenViews();

	}

	/***
	 * Set Screen Views
	 */
	private void setScreenViews()
	{
		// Screen Back view
		header_back = (RelativeLayout) findViewById(R.id.header_back);
		header_back.setOnClickListener(this);		
	}

	/***
	 * Handling all on click events
	 */
	@Override
	public void onClick(View clickViews)
	{

		if (clickViews == header_back)
		{
			finish();
		}

	}

	/***
	 * Register observable
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered in onResume and removed in onPause, so this screen receives no updates while
		// it is not in the foreground.
		iCryptApp.getObservable().addObserver(this);
		InternetConnectionReceiver.getObservable().addObserver(this);
	}

	/***
	 * Delete Observable
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		InternetConnectionReceiver.getObservable().deleteObserver(this);
		iCryptApp.getObservable().deleteObserver(this);
	}

	/***
	 * Update method to receive from observable object
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		// Casts the payload to the model type of whichever observable fired, so each observable
		// must send that type.
		if (observable.equals(InternetConnectionReceiver.getObservable()))
		{
			NetworkStatusModel networkStatusModle = (NetworkStatusModel) data;
			// Network statuses other than "connected" and "disconnected" are ignored.
			if (networkStatusModle.getStatus().equals("connected"))
			{
				ProgressDialogPrompt.dismissDialog();
			}
			else if (networkStatusModle.getStatus().equals("disconnected"))
			{
				// Posted to the UI thread because observers may be notified from a background
				// thread.
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{

						ProgressDialogPrompt
								.displayDialog(
										DlgAboutScreen_.this,
										getResources().getString(
												R.string.network_status));
						ProgressDialogPrompt.showDialog();
					}
				});

			}

		}
		else if (observable.equals(iCryptApp.getObservable()))
		{
			final ClientModel clientModel = (ClientModel) data;
			// A client status of "connect" does nothing here; the dialog is only dismissed by a
			// later network "connected" event.
			if (!clientModel.getStatus().equals("connect"))
			{
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						ProgressDialogPrompt
								.displayDialog(
										DlgAboutScreen_.this,
										getResources().getString(
												R.string.network_status));
						ProgressDialogPrompt.showDialog();
					}
				});
			}
		}
	}

}
