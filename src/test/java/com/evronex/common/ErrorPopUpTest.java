package com.evronex.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorPopUpTest {
    @Test
    public void errorIsShownWithItsText() {
        ErrorPopUp.errorPromet(RuntimeEnvironment.getApplication(), "Number cannot be empty");
        shadowOf(Looper.getMainLooper()).idle();
        View shown = WindowManagerGlobal.getInstance().getRootView(WindowManagerGlobal.getInstance().getViewRootNames()[0]);
        TextView text = (TextView) shown.findViewById(com.github.johnpersano.supertoasts.R.id.message_textview);
        assertEquals("Number cannot be empty", text.getText().toString());
    }
}
