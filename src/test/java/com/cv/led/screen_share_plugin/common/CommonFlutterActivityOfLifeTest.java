/*
 * Robolectric tests call the plugin's "common/..." methods through DartSide.call and compare the
 * text of each reply. dart.answers decides how Start.answerPrompts handles permission prompts. The
 * first test covers a request accepted at the prompt, a repeat request for a permission already
 * held, and denials, including one with no permission list. The second test checks the app-details
 * settings intent, and that backDesktop replies INVOKE_ERROR when a fresh instance is called
 * directly but succeeds through dart.call.
 */
package com.cv.led.screen_share_plugin.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.cv.led.screen_share_plugin.Protos;
import com.evrebex.led.maxconfig.host.DartSide;
import com.evrebex.led.maxconfig.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13: app settings, back to the desktop, and permissions answered as the person answers the prompt. */
@RunWith(RobolectricTestRunner.class)
public class CommonFlutterActivityOfLifeTest {
    /**
     * Replies are compared as whole strings in the protobuf text form.
     */
    private static final String GRANTED = "PermissionResult { state: PERMISSION_GRANTED }";
    private static final String DENIED = "PermissionResult { state: PERMISSION_DENIED }";

    @Test
    public void permissionsAreGrantedWhenHeldElseAsThePersonAnswers() {
        DartSide dart = new DartSide(line -> { });
        Activity activity = dart.controller.get();
        Map<String, Object> camera = Collections.singletonMap("key_permissions", Arrays.asList(Manifest.permission.CAMERA));
        // Answering true accepts the prompt; the shadow then shows CAMERA as the permission asked
        // for.
        dart.answers = () -> Start.answerPrompts(activity, true);
        assertEquals(GRANTED, dart.call("common/requestPermissions", camera, 5000));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // CAMERA is now held, so GRANTED comes back without a prompt, and no activity is started
        // for a result.
        dart.answers = () -> Start.answerPrompts(activity, null);
        assertEquals(GRANTED, dart.call("common/requestPermissions", camera, 5000));          // held: no prompt
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        dart.answers = () -> Start.answerPrompts(activity, false);
        // With false as the answer, storage is denied; with null arguments there is no
        // key_permissions list, and that request is denied too.
        assertEquals(DENIED, dart.call("common/requestStoragePermission", null, 5000));
        assertEquals(DENIED, dart.call("common/requestPermissions", null, 5000));              // no list
    }

    @Test
    public void detailsSettingsOpenAndBackDesktopNeedsAnActivity() throws Exception {
        DartSide dart = new DartSide(line -> { });
        assertEquals("InvokeResult { status: INVOKE_SUCCESS raw_message: \"\" }", dart.call("common/gotoDetailsSettings", null, 5000));
        // The first recorded started intent must be the app-details settings screen for the app's
        // own package URI.
        Intent settings = dart.started.get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.evrebex.led.maxconfig", settings.getDataString());

        // A one-element array lets the anonymous Result pass the reply bytes out.
        byte[][] reply = new byte[1][];
        // Called directly on a new instance, not through DartSide, backDesktop replies
        // INVOKE_ERROR; the same call through dart.call succeeds.
        new CommonFlutterActivityOfLife().backDesktop(new MethodCall("backDesktop", null), new MethodChannel.Result() {
            @Override public void success(Object result) { reply[0] = (byte[]) result; }
            @Override public void error(String code, String message, Object details) { }
            @Override public void notImplemented() { }
        });
        assertEquals(Protos.InvokeMethodStatus.INVOKE_ERROR, Protos.InvokeResult.parseFrom(reply[0]).getStatus());
        assertTrue(dart.call("common/backDesktop", null, 5000).contains("INVOKE_SUCCESS"));
    }
}
