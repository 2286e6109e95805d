/*
 * Lets the user choose a custom self-destruct time in hours and minutes and returns it as seconds
 * under the "value" extra. The caller passes the current value in seconds under the same key. The
 * pickers start from that value, and a label shows H:MM:00 as they change. Set returns the picked
 * total with RESULT_OK. Back returns the initial value unchanged, also with RESULT_OK. The default
 * radio button returns RESULT_CANCELED with no data.
 */
package com.evronex.icrypt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

public class DlgSelectCustomSelfDestructTime extends iCryptActivity {

    private NumberPicker pickerHours;
    private NumberPicker pickerMinutes;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_select_custom_self_destruct_time);

        Bundle extras = getIntent().getExtras();
        // The value falls back to 0 seconds when the extra is missing, but the extras bundle
        // itself must be present.
        final int initialTime = extras.getInt("value", 0);

        LinearLayout back = (LinearLayout) findViewById(R.id.setting_back);
        back.setClickable(true);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back reports the original value as RESULT_OK, so the caller sees an unchanged
                // time rather than a cancel.
                returnValue(initialTime);
            }
        });

        RadioButton btnDefault = (RadioButton) findViewById(R.id.btn_default);
        btnDefault.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((RadioButton) findViewById(R.id.btn_custom)).setChecked(true);
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        pickerHours = (NumberPicker) findViewById(R.id.pickerHours);
        // The hours range is 0 to 99, since the minimum stays at its default of 0.
        pickerHours.setMaxValue(99);
        // Integer division drops the leftover seconds. For 5400 seconds, 5400 / 3600 = 1 hour.
        pickerHours.setValue(initialTime / 3600);
        pickerHours.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateTime();
            }
        });
        pickerMinutes = (NumberPicker) findViewById(R.id.pickerMinutes);
        pickerMinutes.setMaxValue(59);
        // Continuing the 5400 example, 5400 / 60 = 90 and 90 % 60 = 30 minutes, so the pickers
        // show 1:30. Leftover seconds are dropped.
        pickerMinutes.setValue((initialTime / 60) % 60);
        pickerMinutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateTime();
            }
        });

        // The listeners are attached after the initial setValue calls, so the label is filled once
        // here for the starting values.
        updateTime();

        Button btnSet = (Button) findViewById(R.id.btn_set);
        btnSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int h = pickerHours.getValue();
                int m = pickerMinutes.getValue();
                // For 1 hour and 30 minutes this gives 3600 + 1800 = 5400. The largest result, 99
                // h 59 min, is 359940 seconds, which fits easily in an int.
                returnValue(h * 60 * 60 + m * 60);
            }
        });
    }

    private void updateTime() {
        TextView textTime = (TextView) findViewById(R.id.text_time);
        // Seconds are always shown as 00 because only hours and minutes can be picked. Hours are
        // not padded, so the label reads "1:30:00" or "12:05:00".
        textTime.setText(
                String.format("%d:%02d:%02d",
                        pickerHours.getValue(),
                        pickerMinutes.getValue(),
                        0));
    }

    private void returnValue(int value) {
        Intent returnIntent = new Intent();
        // The result uses the same key as the incoming extra, so the caller reads and writes
        // "value" in seconds.
        returnIntent.putExtra("value", value);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
