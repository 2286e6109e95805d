/*
 * Robolectric tests checking that, once a second logged-in peer removes the app's own device, the
 * app starts DlgSplashScreen and keeps no auth token in CryptPreference. The start method builds a
 * fresh StartApp run, with the app signed up and a tablet peer logged in, and stop ends that run
 * after each test. The two tests differ only in whether the app's client is stopped while the
 * removal happens.
 */
package com.evronex.listeners;

import static com.evronex.icrypt.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.icrypt.DlgSplashScreen;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.StartApp.Peer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// alice removes the app's device from her tablet: the app logs out at once when connected, or at
// its next login when it was away.
@RunWith(RobolectricTestRunner.class)
public class WipeTest {
    private Peer tablet;

    @Before
    public void start() throws Exception {
        StartApp.begin("pass");
        StartApp.signUpApp();
        tablet = Peer.loginAs("alice", "alice-tablet");
    }

    @After
    public void stop() {
        StartApp.end();
    }

    @Test
    public void wipedWhileConnectedLogsOut() throws Exception {
        // The app's own device id is read first, so the tablet can name it in removeDevice.
        String device = CryptPreference.getDeviceId();
        tablet.call((c, cb) -> c.removeDevice(device, cb));
        assertLoggedOut();
    }

    @Test
    public void tokenRevokedWhileAwayLogsOutAtTheNextLogin() throws Exception {
        String device = CryptPreference.getDeviceId();
        // The only difference from the connected case is the order of steps: the client is stopped
        // before the removal, and the connection is resumed only after it.
        CommunicationManager.INSTANCE().stopClient();
        tablet.call((c, cb) -> c.removeDevice(device, cb));
        CommunicationManager.INSTANCE().resumeServerConnection(false);
        assertLoggedOut();
    }

    private static void assertLoggedOut() throws Exception {
        // The shadow's getNextStartedActivity gives null until the app starts an activity, so the
        // lookup goes through waitFor instead of being read once.
        Intent shown = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(DlgSplashScreen.class.getName(), shown.getComponent().getClassName());
        assertNull(CryptPreference.getAuthToken());
    }
}
