/*
 * Shows a screen whose OK button moves on to generating the initial key and whose back button
 * closes it. Touching the background hides the soft keyboard.
 */
package com.evronex.icrypt;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class DlgSocialNetworkScreen_ extends iCryptActivity implements
		View.OnClickListener {

	Button btn_back, btn_facebook, btn_g_plus, btn_ok;
	RelativeLayout main_layout;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_social_network_screen);
		setScreenViews();
	}

	private void setScreenViews() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		btn_facebook = (Button) findViewById(R.id.btn_facebook);
		btn_facebook.setOnClickListener(this);

		btn_g_plus = (Button) findViewById(R.id.btn_g_plus);
		btn_g_plus.setOnClickListener(this);

		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);

		main_layout = (RelativeLayout) findViewById(R.id.main_layout);
		main_layout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent ev) {
				iCryptApp.hideKeyboard();
				// Returning false leaves the touch unconsumed, so the layout's own touch handling
				// still runs after the keyboard is hidden.
				return false;

			}
		});
	}

	@Override
	public void onClick(View clickViews) {
		if (clickViews == btn_ok) {
			// This screen is not finished here, so back from key generation returns to it.
			Intent intent = new Intent(DlgSocialNetworkScreen_.this,
					DlgGenerateInitialKey.class);
			startActivity(intent);
		} else if (clickViews == btn_back) {
			finish();
		}
	}

}
