/*
 * Checks that confirming a purchase with no payment made ends in failure. Buy.ask shows a dialog,
 * and its positive button starts Buy.BuyActivity. The test builds that activity from the recorded
 * intent, and afterwards only onFailure has run and the subscription is still Free.
 */
package com.evronex.icrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BuyTest {
    @Test
    public void purchaseWithoutPaymentFailsAndUserStaysFree() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        iCryptApp.setCurrentContext(activity);
        // Slot 0 records success and slot 1 records failure. An array lets the anonymous callback
        // write to them.
        final boolean[] result = new boolean[2];
        Buy.ask(new Buy.OnBuy() {
            @Override
            public void onSuccess() {
                result[0] = true;
            }

            @Override
            public void onFailure() {
                result[1] = true;
            }
        });
        // Running the main looper shows the dialog before its button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The start is only recorded. Building BuyActivity from the intent runs the purchase
        // attempt.
        Intent started = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(Buy.BuyActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(result[0]);
        assertTrue(result[1]);
        assertEquals(SubscriptionType.Free, iCryptApp.getSubscriptionType());
    }
}
