/*
 * Checks that launching MainActivity gives a KeyboardMediaWebView, registers the TcpPrinter plugin
 * and lays out edge to edge: the decor no longer fits system windows, and content always extends
 * into display cutouts.
 */
package com.quaretro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsEdgeToEdgeWithKeyboardMediaWebViewAndTcpPrinter() throws Exception {
        MainActivity activity = AppHost.launch();
        assertEquals(KeyboardMediaWebView.class, AppHost.webView().getClass());
        assertNotNull(activity.getBridge().getPlugin("TcpPrinter"));
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
