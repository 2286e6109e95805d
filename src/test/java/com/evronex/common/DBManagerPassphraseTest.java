/*
 * Checks that the singleton DBManager opens only with the passphrase it was created or re-keyed
 * with, and that changePassphrase keeps stored data.
 */
package com.evronex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBManagerPassphraseTest {
    @Test
    public void databaseOpensOnlyWithItsPassphraseAndChangePassphraseChangesIt() {
        DBManager db = DBManager.INSTANCE();
        assertTrue(db.openDatabase(true, "first pass"));
        db.setSetting("probe", "kept");

        // A reopen with a wrong passphrase fails, and the right passphrase still works right after
        // it.
        assertFalse(db.openDatabase(false, "wrong pass"));
        assertTrue(db.openDatabase(false, "first pass"));
        db.changePassphrase("it's second");

        assertFalse(db.openDatabase(false, "first pass"));
        assertTrue(db.openDatabase(false, "it's second"));
        // The setting written under the first passphrase survives the change.
        assertEquals("kept", db.getSetting("probe", (String) null));
        db.closeDatabase();
    }
}
