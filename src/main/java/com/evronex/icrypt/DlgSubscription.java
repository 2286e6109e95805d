/*
 * Shows the free and premium subscription choice, swapping between two feature lists as the radio
 * buttons change, plus a buy button. Premium subscribers get the buy button hidden, premium
 * checked and the expiry date shown; others get the expiry row hidden. A successful purchase
 * through Buy.buy closes the screen.
 */
package com.evronex.icrypt;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class DlgSubscription extends iCryptActivity {
    private RadioButton btnFree;
    private Button btnBuy;
    private LinearLayout freeFeatures;
    private LinearLayout premiumFeatures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dlg_subscription);

        btnBuy = (Button) findViewById(R.id.btn_buy);
        btnBuy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only onSuccess is overridden, and it closes the screen after a completed
                // purchase.
                Buy.buy(new Buy.OnBuy() {

                    @Override
                    public void onSuccess() {
                        finish();
                    }
                });
            }
        });

        btnFree = (RadioButton) findViewById(R.id.btn_free);
        // Both radio listeners call update, which reads only btnFree, so a change on either button
        // re-evaluates the same state.
        btnFree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                update();
            }
        });

        RadioButton btnPremium = (RadioButton) findViewById(R.id.btn_premium);
        btnPremium.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                update();
            }
        });

        if (iCryptApp.getSubscriptionType() == SubscriptionType.Premium) {
            btnBuy.setVisibility(View.GONE);
            // setChecked fires the premium listener, which calls update before the feature layouts
            // are looked up; the null checks in update cover this early call.
            btnPremium.setChecked(true);

            // A SimpleDateFormat with no pattern uses the default locale's short date and time
            // style.
            SimpleDateFormat dateFormat = new SimpleDateFormat();
            String date = dateFormat.format(iCryptApp.getSubscriptionExpires());

            TextView expirationDate = (TextView) findViewById(R.id.expiration_date);
            expirationDate.setText(date);
        } else {
            View expiration = findViewById(R.id.expiration);
            expiration.setVisibility(View.GONE);
        }

        freeFeatures = (LinearLayout) findViewById(R.id.free_features);
        premiumFeatures = (LinearLayout) findViewById(R.id.premium_features);

        // Runs after the layouts are found, so the initial visibility is always applied even when
        // no listener fired.
        update();
    }

    private void update() {
        boolean isFree = btnFree.isChecked();

        // Null until the lookups above run, since update can be triggered earlier by setChecked.
        if (freeFeatures != null) {
            freeFeatures.setVisibility(isFree ? View.VISIBLE : View.GONE);
        }

        if (premiumFeatures != null) {
            premiumFeatures.setVisibility(!isFree ? View.VISIBLE : View.GONE);
        }
    }
}
