/*
 * Robolectric test of the contacts tab in ContentContainerActivity, with contacts written straight
 * into the local database through DBManager, so no server is involved. The test opens the tab and
 * reads the section list through rows. It checks the headers, the search filter and that tapping a
 * found contact opens its details.
 */
package com.evronex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evronex.common.DBManager;
import com.evronex.icrypt.ContentContainerActivity;
import com.evronex.icrypt.PopupContactInformation;
import com.evronex.icrypt.R;
import com.evronex.icrypt.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ContactsListTest {

    /**
     * The test calls StartApp.begin in its own body, so ending here covers a failed assertion too.
     */
    @After
    public void close() {
        StartApp.end();
    }

    @Test
    public void contactsAreGroupedByFirstLetterFilteredAndOpened() throws Exception {
        StartApp.begin("pass");
        // The names are inserted out of order so that the list has to sort them.
        for (String name : new String[] { "carol", "bob", "bill" }) {
            DBManager.INSTANCE().insertContact("id-" + name, null, name, null, null, false);
        }
        ContentContainerActivity host = Robolectric.buildActivity(ContentContainerActivity.class).setup().get();
        host.findViewById(R.id.radio_contacts).performClick();
        // Runs the work the tab switch posted to the main thread before the list is read.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) host.findViewById(R.id.section_list_view);

        // b: bill, bob; c: carol - each section under a header row that can't be tapped.
        assertEquals("b bill bob c carol", rows(list));
        // Positions are 0 "b", 1 bill, 2 bob, 3 "c", 4 carol, so rows 0 and 3 are headers.
        assertFalse(list.getAdapter().isEnabled(0));
        assertFalse(list.getAdapter().isEnabled(3));
        assertTrue(list.getAdapter().isEnabled(4));

        ((EditText) host.findViewById(R.id.contact_search_edt_text)).setText("CA");
        // "CA" matches carol despite the case and keeps her header "c".
        assertEquals("c carol", rows(list));
        // Found contacts are sorted into sections as in the full list.
        ((EditText) host.findViewById(R.id.contact_search_edt_text)).setText("");
        assertEquals("b bill bob c carol", rows(list));
        ((EditText) host.findViewById(R.id.contact_search_edt_text)).setText("CA");

        // With the filter still on, row 1 is carol, since row 0 is her header.
        list.getAdapter().getView(1, null, list).findViewById(R.id.chat_item_layout).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PopupContactInformation.class.getName(), started.getComponent().getClassName());
        assertEquals("carol", started.getStringExtra("username"));
    }

    /**
     * Header rows are disabled and carry their letter in listTextView, while contact rows carry
     * the name in user_name; all rows are joined with single spaces.
     */
    private static String rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            int id = adapter.isEnabled(i) ? R.id.user_name : R.id.listTextView;
            s.append(i == 0 ? "" : " ").append(((TextView) adapter.getView(i, null, list).findViewById(id)).getText());
        }
        return s.toString();
    }
}
