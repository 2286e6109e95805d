/*
 * Checks where launch() routes on a fresh install and when the database needs a passphrase. The
 * session rule passes a null passphrase, so no database is opened and no connection is made before
 * each test.
 */
package com.evronex.icrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.evronex.common.DBManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstScreenTest {
    @Rule
    public final TestRule app = StartApp.session(null);

    @Test
    public void freshInstallRoutesToSignUpAndDrawsIt() {
        Activity shown = StartApp.launch();
        assertEquals(DlgSignUpWithUsernameOrPhoneNumber.class, shown.getClass());
        // Native graphics mode gives a real bitmap of the shown decor view, which the test scans
        // pixel by pixel.
        Bitmap picture = StartApp.draw(shown);
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        // the light theme's background alone has no dark pixel: the buttons' text does
        assertTrue("the layout is drawn", Arrays.stream(pixels).anyMatch(p -> Color.red(p) + Color.green(p) + Color.blue(p) < 200));
    }

    @Test
    public void encryptedDatabaseRoutesToUnlock() {
        // The test opens the database with the default passphrase and then changes it to "my
        // secret". After closing, the splash can no longer open it without a passphrase, so it
        // routes to the unlock screen.
        DBManager.INSTANCE().openDatabase(true, iCryptApp.getDefaultPassphrase());
        DBManager.INSTANCE().changePassphrase("my secret");
        DBManager.INSTANCE().closeDatabase();
        assertEquals(DlgUnlockDatabase.class, StartApp.launch().getClass());
        // the main screen, restored while the database is locked, takes a new intent
        Robolectric.buildActivity(ContentContainerActivity.class).setup().newIntent(new Intent());
    }
}
