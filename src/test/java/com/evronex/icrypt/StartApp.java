package com.evronex.icrypt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.server.MessagingServer;
import com.github.johnpersano.supertoasts.SuperToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start command: starts the messaging server from stubs/, launches the manifest's launcher
 * activity as a device would (iCryptApp is the Application), lets it route to its first screen,
 * prints that screen and saves a picture of it to target/start-screen.png.
 *
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *
 * launch() and follow() are also used by the tests to reach each job as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final long cTimeoutMillis = 30000;

    @Test
    public void start() throws IOException {
        MessagingServer server = MessagingServer.start(iCryptApp.getServerPort());
        try {
            Activity shown = launch();
            System.out.println("Shown: " + shown.getClass().getName());
            File png = new File("target/start-screen.png");
            savePng(shown, png);
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Drops what an earlier test in this process left behind, as on a fresh install. */
    public static void freshInstall() {
        DBManager.INSTANCE().closeDatabase();
        CryptPreference.deleteAllInfo();
        SuperToast.cancelAllSuperToasts();
    }

    /** Starts the launcher activity and returns the screen it routes to. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Activity splash = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The splash opens the database on a worker thread, then routes on and finishes.
        long deadline = System.currentTimeMillis() + cTimeoutMillis;
        while (!splash.isFinishing()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the splash screen never routed on");
            }
            idle(20);
        }
        return follow(splash);
    }

    /** Shows each activity started since, until none is started; returns the last one shown. */
    public static Activity follow(Activity shown) {
        idle(0);
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            shown = show(next);
            idle(0);
        }
        return shown;
    }

    /** Waits until the app starts an activity (e.g. after a server answer) and shows it. */
    public static Activity awaitStarted() {
        long deadline = System.currentTimeMillis() + cTimeoutMillis;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no activity was started");
            }
            idle(20);
        }
        return follow(show(next));
    }

    /** Runs what is posted to the UI thread, then lets other threads go on for a while. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void savePng(Activity activity, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
