/*
 * Checks UninstallUtils's two ways to remove a package. The normal way is checked through the
 * activity the shadow application records as started, and the silent way through its returned
 * result codes. ShellUtils is checked by running a real shell command. An empty or null package
 * name must start nothing.
 */
package com.syviza.commons.util;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26: UninstallUtils asks the system through ACTION_DELETE or runs pm in a real shell (ShellUtils). */
@RunWith(RobolectricTestRunner.class)
public class UninstallUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void normalUninstallAsksTheSystemToDeleteThePackage() {
        assertTrue(UninstallUtils.uninstallNormal(app, "com.example.old"));
        // Takes the next intent recorded as started by the application.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, asked.getAction());
        assertEquals("package:com.example.old", asked.getDataString());
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from an Application
        // context, not an Activity.
        assertTrue((asked.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void silentUninstallRunsPmInARealShell() {
        // no Android pm on this machine: the shell fails, which is an internal error
        assertEquals(UninstallUtils.DELETE_FAILED_INTERNAL_ERROR, UninstallUtils.uninstallSilent(app, "com.example.old"));
    }

    @Test
    public void emptyPackageNamesAreRefused() {
        assertFalse(UninstallUtils.uninstallNormal(app, ""));
        assertEquals(UninstallUtils.DELETE_FAILED_INVALID_PACKAGE, UninstallUtils.uninstallSilent(app, null));
        // The refused calls above must not have started any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shellGivesExitValueAndBothOutputs() {
        // The command writes one line to stdout and one to stderr, then exits with 3; each message
        // comes back with its newline.
        ShellUtils.CommandResult r = ShellUtils.executeCommand("echo out; echo 'Permission denied' >&2; exit 3", false, true);
        assertEquals(3, r.result);
        assertEquals("out\n", r.successMsg);
        assertEquals("Permission denied\n", r.errorMsg);
        // With the last argument false, successMsg stays null even though the command printed.
        assertNull(ShellUtils.executeCommand("echo quiet", false, false).successMsg);
    }
}
