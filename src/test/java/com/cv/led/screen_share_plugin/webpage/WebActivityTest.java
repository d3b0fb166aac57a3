/*
 * Opens a web page through common/openWebView and drives the WebActivity built from the intent
 * DartSide recorded, with pages served by PageServer from stubs/servers/web. ShadowBrowserWebView
 * gives the test long presses on images, link taps and the loading state. save() long-presses one
 * image, confirms the dialog's positive button and returns the newest toast text. The class runs
 * in native graphics mode.
 */
package com.cv.led.screen_share_plugin.webpage;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.cv.led.screen_share_plugin.R;
import com.evrebex.led.maxconfig.host.DartSide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import standin.android.ShadowBrowserWebView;
import standin.servers.PageServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J12: common/openWebView opens the page, shows its title, saves a long-pressed image, goes back, closes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebActivityTest {
    /**
     * One server per test instance, stopped after each test.
     */
    private final PageServer server = new PageServer(new File("stubs/servers/web"));

    /**
     * The constructor declares Exception because a field initializer that can throw a checked
     * exception requires every constructor to declare it.
     */
    public WebActivityTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void pageLoadsShowsTitleSavesImagesAndGoesBack() throws Exception {
        DartSide dart = new DartSide(line -> { });
        assertEquals("InvokeResult { status: INVOKE_SUCCESS raw_message: \"\" }",
                dart.call("common/openWebView", Collections.singletonMap("key_url", server.baseUrl() + "/index.html"), 5000));
        // The intent the call started is used to build the activity under test.
        Intent intent = dart.started.get(0);
        ActivityController<WebActivity> page = Robolectric.buildActivity(WebActivity.class, intent).setup();
        ShadowBrowserWebView web = Shadow.extract(page.get().mWebView);
        TextView title = page.get().findViewById(R.id.pageTitle);
        // The wait's result is not asserted; the title check that follows fails if the page has
        // not loaded.
        DartSide.waitFor(() -> !web.isLoading(), 5000);
        assertEquals("MaxConfig help", title.getText().toString());

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertEquals("Image saved to the gallery", save(web, 0));          // an image URL, through Glide
        assertEquals("Image saved to the gallery", save(web, 1));          // a data URI
        assertEquals("Failed to save the image", save(web, 2));            // a data URI that is no image
        // Only the two images that saved are on disk; each must start with FF D8, the JPEG
        // start-of-image marker.
        File[] saved = pictures.listFiles();
        assertEquals(2, saved.length);
        for (File jpeg : saved) {
            byte[] head = Files.readAllBytes(jpeg.toPath());
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {head[0], head[1]});
        }

        web.tapLink(0);
        DartSide.waitFor(() -> !web.isLoading(), 5000);
        assertEquals("About MaxConfig", title.getText().toString());
        // The first back returns to the previous page; the second has no history left and finishes
        // the activity.
        page.get().onBackPressed();
        DartSide.waitFor(() -> !web.isLoading(), 5000);
        assertEquals("MaxConfig help", title.getText().toString());
        page.get().onBackPressed();
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void noUrlIsAnErrorAndOpensNothing() {
        DartSide dart = new DartSide(line -> { });
        // Without args there is no URL, so the call fails and starts no activity.
        assertEquals("InvokeResult { status: INVOKE_ERROR raw_message: \"\" }", dart.call("common/openWebView", null, 5000));
        assertTrue(dart.started.isEmpty());
    }

    private static String save(ShadowBrowserWebView web, int image) {
        // The toast count is taken first so the wait ends only on a toast shown by this save.
        int toasts = ShadowToast.shownToastCount();
        assertTrue(web.longPressImage(image));
        DartSide.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.button1 is the dialog's positive button, which confirms the save.
        dialog.findViewById(android.R.id.button1).performClick();
        DartSide.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000);
        return ShadowToast.getTextOfLatestToast();
    }
}
