/*
 * Lets the user pick a self-destruct duration in seconds and hands it back to the caller as the
 * "value" extra of an OK result. onCreate reads the current value from the launching intent, wires
 * five fixed-duration labels through set() to returnValue, and marks the matching preset. Any
 * other value opens the custom-time screen at once. The custom screen's OK result arrives in
 * onActivityResult and is passed on unchanged by returnValue, which sets the result and finishes.
 */
package com.evronex.icrypt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

public class DlgSelectSelfDestructTime extends iCryptActivity {
    private static final int cCustomRequestCode = 0;

    /**
     * Durations are in seconds: 60 * 30 = 1800 for thirty minutes, up to 60 * 60 * 24 = 86400 for
     * a day. They also serve as switch case labels, so they must stay compile-time constants.
     */
    private static final int cThirtyMinutes = 60 * 30;
    private static final int cOneHour = 60 * 60;
    private static final int cSixHours = 60 * 60 * 6;
    private static final int cTwelveHours = 60 * 60 * 12;
    private static final int cOneDay = 60 * 60 * 24;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // A missing "value" yields 0, which matches no preset and so falls to the default branch
        // that opens the custom picker.
        final int initialTime = bundle.getInt("value", 0);

        setContentView(R.layout.dlg_select_self_destruct_time);

        set(R.id.text_30m, cThirtyMinutes);
        set(R.id.text_1h, cOneHour);
        set(R.id.text_6h, cSixHours);
        set(R.id.text_12h, cTwelveHours);
        set(R.id.text_24h, cOneDay);

        LinearLayout layout = (LinearLayout) findViewById(R.id.setting_back);
        layout.setClickable(true);
        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RadioButton btnCustom = (RadioButton) findViewById(R.id.btn_custom);
        btnCustom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((RadioButton) findViewById(R.id.btn_default)).setChecked(true);

                startCustomTime(initialTime);
            }
        });

        // Only the preset equal to initialTime has its check mark shown; for example 3600 shows
        // btn_1h. Any other value, such as 0 or 900, skips the presets and launches the custom
        // picker immediately.
        switch (initialTime) {
            case cThirtyMinutes:
                ((CheckBox) findViewById(R.id.btn_30m)).setVisibility(View.VISIBLE);
                break;
            case cOneHour:
                ((CheckBox) findViewById(R.id.btn_1h)).setVisibility(View.VISIBLE);
                break;
            case cSixHours:
                ((CheckBox) findViewById(R.id.btn_6h)).setVisibility(View.VISIBLE);
                break;
            case cTwelveHours:
                ((CheckBox) findViewById(R.id.btn_12h)).setVisibility(View.VISIBLE);
                break;
            case cOneDay:
                ((CheckBox) findViewById(R.id.btn_24h)).setVisibility(View.VISIBLE);
                break;
            default:
                startCustomTime(initialTime);
                break;
        }
    }

    /**
     * A tap on the label returns its fixed duration and closes the dialog at once, with no confirm
     * step.
     */
    private void set(int id, final int value) {
        TextView view = (TextView) findViewById(id);
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnValue(value);
            }
        });
    }


    private void startCustomTime(int initialValue) {
        Intent customResultIntent = new Intent(this, DlgSelectCustomSelfDestructTime.class);
        customResultIntent.putExtra("value", initialValue);
        startActivityForResult(customResultIntent, cCustomRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled custom screen is ignored, so this dialog stays open with no result set.
        if (requestCode == cCustomRequestCode && resultCode == RESULT_OK) {
            Bundle bundled = data.getExtras();
            int value = bundled.getInt("value", 0);

            returnValue(value);
        }
    }

    /**
     * Shared exit for presets and custom values; the caller reads the seconds back from the
     * "value" extra.
     */
    private void returnValue(int value) {
        Intent intent = new Intent();
        intent.putExtra("value", value);
        setResult(RESULT_OK, intent);
        finish();
    }
}
