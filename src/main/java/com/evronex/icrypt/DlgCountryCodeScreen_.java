package com.evronex.icrypt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evronex.adapter.CustomAdapterCountryCodes;
import com.evronex.client.Logger;
import com.evronex.models.CountryCodeModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Country picker; sends the chosen code, name and image path back to the caller as the result.
 */
public class DlgCountryCodeScreen_ extends iCryptActivity implements

	View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher
{

	// Views
	LinearLayout layout_back;
	EditText country_search;
	ListView country_code_list;

	// Adapter to populate list
	CustomAdapterCountryCodes countryCodeAdapter;

	// Array to hold data
	ArrayList<CountryCodeModel> country_code_data;
	ArrayList<String> country_img_path;
	
	// Country code model class
	CountryCodeModel countrymodel;
	
	// Record selected with code and country name
	String selectedRegion;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_country_codes);
		setScreenViews();
		country_code_data = new ArrayList<CountryCodeModel>();
		country_img_path = new ArrayList<String>();
		// Must run after setScreenViews(), because the adapter is set on the list view made there.
		setCountryCodeData();
		registerAndReciveBroadCast();
		
		// May be null; then nothing matches and no row is selected.
		selectedRegion = getIntent().getStringExtra("country_code");
		setCountryCode(selectedRegion);
	}
	
	/***
	 * Set country code data to array
	 */
	private void setCountryCodeData()
	{

		try 
		{
			// A null string from loadJSONFromAsset() ends in the JSONException handler, which
			// leaves the adapter null; later filtering then fails.
			JSONArray country_data = new JSONArray(loadJSONFromAsset());

			for (int i = 0; i < country_data.length(); i++) 
			{
				JSONObject jobj = country_data.getJSONObject(i);
				countrymodel = new CountryCodeModel();
				countrymodel.setCountryName(jobj.getString("name"));
				countrymodel.setCountryCode(jobj.getString("phoneCode"));
				countrymodel.setCountry_img_path(jobj.getString("imgpath"));
				
				// Add this country_data to data list
				country_code_data.add(countrymodel);
			}

			countryCodeAdapter = new CustomAdapterCountryCodes(this,country_code_data);
			country_code_list.setAdapter(countryCodeAdapter);


		} catch (JSONException e) {Logger.printException(e);}
	}

	/**
	 * BroadCast receiver to receive brodcast from anywhere
	 */
	private BroadcastReceiver mReceiver;
	
	/***
	 * Register a receiver that closes this screen when a "finish" extra arrives
	 */
	private void registerAndReciveBroadCast()
	{
		// Listens for the MAIN action within the app; a broadcast with a "finish" extra closes this
		// screen.
		IntentFilter intentFilter = new IntentFilter("android.intent.action.MAIN");
	    mReceiver = new BroadcastReceiver() 
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {	        	
	        	String msg_for_me = intent.getStringExtra("finish");

	            if (msg_for_me != null) 
	            {
//	            	Close country code Screen
	            	finish();
	            }
	            // Logs every broadcast received, including ones with no "finish" extra.
	            Logger.i("InchooTutorial", msg_for_me);
	        }
	    };
	      // Registered in onCreate and unregistered in onDestroy, so the two must stay paired.
	      LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);

	}

	/***
	 * Set screen views
	 */
	private void setScreenViews()
	{
//		Country Search EditText
		country_search = (EditText)findViewById(R.id.country_search);
		country_search.addTextChangedListener(this);
		
//		layout_back
		layout_back = (LinearLayout)findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		
//		Country Code ListView
		country_code_list = (ListView)findViewById(R.id.country_code_list);
		country_code_list.setOnItemClickListener(this);
	}

	/**
	 * Open country_code file and read its content
	 * @return the file content, or null if it could not be read
	 */
	public String loadJSONFromAsset() 
	{
		String json = null;

		try 
		{
			InputStream is = getAssets().open("countrycode.txt");
			// Uses available() as the whole file size and a single read() call; fine for a small
			// asset, but a short read would leave the end of the buffer zero-filled.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		}
		catch (IOException ex)
		{
			Logger.printException(ex);
			return null;
		}

		return json;

	}

	/***
	 * Handling on click events
	 */
	@Override
	public void onClick(View clickView)
	{
		
		if (clickView == layout_back)
		{
//			Finish activity
			finish();
		}		
	}
	
	/***
	 * Set the country code ListView table 
	 * based on region selected on Settings screen
	 * @param region_name
	 */
	private void setCountryCode(String region_name)
	{
		for (int i = 0; i < country_code_data.size(); i++)
		{
			// Matches the country name exactly; the first match wins.
			if (country_code_data.get(i).getCountryName().equals(region_name))
			{
				country_code_list.setSelection(i);
				countryCodeAdapter.setSelectedPositions(i);
				break;
			} 
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}

	/***
	 * Country code ListView OnItemClick listener to handle item click
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) 
	{
//		Send country data back to the caller
		Intent resultIntent = new Intent();
		// Position indexes country_code_data, which the adapter's filter narrows in place, so the
		// result matches the tapped row.
		resultIntent.putExtra("country_code", country_code_data.get(position).getCountryCode());
		resultIntent.putExtra("country_name", country_code_data.get(position).getCountryName());
		resultIntent.putExtra("country_img_path", country_code_data.get(position).getCountry_img_path());
		setResult(Activity.RESULT_OK, resultIntent);
//		Finish the activity
		finish();
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	/***
	 * Add TextChangeListener to search the data
	 */
	@Override
	public void onTextChanged(CharSequence cs, int start, int before, int count)
	{
		// Each keystroke filters the adapter again with the whole current text.
		countryCodeAdapter.filter(cs.toString());
	}
}
