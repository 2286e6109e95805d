/*
 * Checks the country picker: typing a search filters the list, and tapping a row returns that
 * country as the activity result.
 */
package com.evronex.icrypt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountryPickerTest {

    @Test
    public void searchNarrowsTheListAndTheTappedCountryIsReturned() {
        // The picker is opened with a country_code extra holding "Italy".
        Intent intent = new Intent().putExtra("country_code", "Italy");
        DlgCountryCodeScreen_ picker = Robolectric.buildActivity(DlgCountryCodeScreen_.class, intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.country_code_list);

        ((EditText) picker.findViewById(R.id.country_search)).setText("SWITZ");
        // The upper-case query "SWITZ" leaves exactly the one Switzerland row, with code "+41".
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("+41", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.country_code)).getText().toString());

        shadowOf(list).performItemClick(0);
        // The returned code has no plus sign, unlike the one shown in the row, and the flag is
        // given as an image file name.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Switzerland", result.getStringExtra("country_name"));
        assertEquals("41", result.getStringExtra("country_code"));
        assertEquals("ch.png", result.getStringExtra("country_img_path"));
    }
}
