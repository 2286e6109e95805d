/*
 * Lets the user pick how to protect their key before it is generated: skip a passphrase, enter
 * one, or go back. Each forward choice starts the next screen and finishes this one, so back
 * navigation does not return here.
 */
package com.evronex.icrypt;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evronex.common.ExceptionHandler;

public class DlgPassphrase extends iCryptActivity implements View.OnClickListener
{

    private LinearLayout layout_back;
    private Button btn_back, btn_not_paranoid, btn_use_pin;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	// Sets the process-wide default uncaught exception handler as soon as this screen is created.
	Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
	setContentView(R.layout.dlg_passphrase);

	setScreenViews();
    }

    private void setScreenViews()
    {
	layout_back = (LinearLayout)findViewById(R.id.layout_back);
	layout_back.setOnClickListener(this);

	btn_back = (Button)findViewById(R.id.btn_back);
	btn_back.setOnClickListener(this);

	btn_not_paranoid = (Button)findViewById(R.id.btn_not_paranoid);
	btn_not_paranoid.setOnClickListener(this);

	btn_use_pin = (Button)findViewById(R.id.btn_use_pin);
	btn_use_pin.setOnClickListener(this);

        View main_layout = findViewById(R.id.main_layout);
        // Touching the background hides the keyboard; returning false leaves the touch unconsumed
        // so other handling still receives it.
        main_layout.setOnTouchListener(new View.OnTouchListener()
        {
    		@Override 
    		public boolean onTouch(View view, MotionEvent ev)
            {
    			iCryptApp.hideKeyboard();
            	return false;
            }
        });
    }

    @Override
    public void onClick(View clickViews)
    {
	if(clickViews == btn_not_paranoid)
	{
	    // The "not paranoid" path goes straight to key generation with no passphrase.
	    Intent security = new Intent(this, DlgGenerateInitialKey.class);
	    startActivity(security);
	    finish();
	}

	else if(clickViews == layout_back || clickViews == btn_back)
	{
	    finish();
	}

	else if(clickViews == btn_use_pin)
	{
	    EditText pinInput = (EditText)findViewById(R.id.edit_text_pin);
	    String pin = pinInput.getText().toString();
	    // Only a non-empty entry moves on, and it is passed as the "passphraseToConfirm" extra for
	    // the confirm screen to check; an empty one shows a toast and stays here.
	    if(!TextUtils.isEmpty(pin))
	    {
		Intent intent = new Intent(this, DlgPassphraseConfirm.class);
		intent.putExtra("passphraseToConfirm", pin);
		startActivity(intent);
		finish();
	    } else
	    {
		Toast.makeText(this, "Please enter the passphrase to use", Toast.LENGTH_SHORT).show();
	    }
	}
    }
}
