/*
 * Checks small helpers against Robolectric's shadows: storage sizes from registered StatFs
 * figures, package and input-method lookups on a package installed into the shadow package
 * manager, the app key read from the app's metadata, and date parsing, formatting and unit
 * conversion.
 */
package com.syviza.commons.util;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26: the small helpers of com.syviza.commons.util give what their names say. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storageSizesAreInTheirUnits() {
        // The registered figures are 1000 blocks in total, 700 free and 512 available; the
        // available size must use the 512.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 700, 512);
        assertEquals(512f * ShadowStatFs.BLOCK_SIZE, StorageUtils.getSDAvailableSize(), 0f);
        // Dividing by 1024 * 1024 gives the same figure in MB.
        assertEquals(512f * ShadowStatFs.BLOCK_SIZE / (1024 * 1024), StorageUtils.getSDAvailableMbSize(), 0f);
        // 1,572,864 bytes is 1.5 MiB, so it is 1536 in KB and 1 in MB; the result is cut down, not
        // rounded.
        assertEquals(1536, StorageUtils.transformByteToSizeType(1_572_864, StorageUtils.SIZE_TYPE.KB));
        assertEquals(1, StorageUtils.transformByteToSizeType(1_572_864, StorageUtils.SIZE_TYPE.MB));
    }

    @Test
    public void packagesAndInputMethodsAreFound() throws Exception {
        PackageInfo ime = new PackageInfo();
        ime.packageName = "com.example.keyboard";
        ServiceInfo service = new ServiceInfo();
        service.packageName = ime.packageName;
        service.name = "Keyboard";
        // This is the package's only service and it is guarded by BIND_INPUT_METHOD. The test
        // expects that to make isInputMethodApp true, while the test app, which has no such
        // service, gives false.
        service.permission = "android.permission.BIND_INPUT_METHOD";
        ime.services = new ServiceInfo[] {service};
        shadowOf(app.getPackageManager()).installPackage(ime);

        assertTrue(PackageUtils.isPackageExist(app, "com.example.keyboard"));
        assertFalse(PackageUtils.isPackageExist(app, "com.example.none"));
        assertTrue(IMEUtils.isInputMethodApp(app, "com.example.keyboard"));
        assertFalse(IMEUtils.isInputMethodApp(app, app.getPackageName()));
        assertFalse(PackageUtils.isSystemApplication(app, "com.example.keyboard"));
        assertEquals("local-app-key", PackageUtils.getMyouAppKey(app));
    }

    @Test
    public void anAppWithoutMetaDataHasNoAppKey() {
        // Editing the shadow's stored PackageInfo makes the helper find null metadata, and for
        // that it must answer null.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        assertNull(PackageUtils.getMyouAppKey(app));
    }

    @Test
    public void datesParseWithFallbackAndIntervalsStayWithinADay() {
        Calendar c = Calendar.getInstance();
        // A date with no time still parses through the fallback, and the leap day 29 February 2024
        // keeps day 29.
        c.setTime(DateUtils.parseDateTime("2024-02-29"));
        assertEquals(29, c.get(Calendar.DAY_OF_MONTH));
        assertNull(DateUtils.parseDateTime("no date"));
        // Formatting a date-only value back gives midnight, 00:00:00.
        assertEquals("2024-02-29 00:00:00", DateUtils.getDateTime(c.getTime()));
        c = Calendar.getInstance();
        // The current hour and minute have already begun, so the next time they come round is just
        // under a day away: the wait must be above 23 h and at most 24 h.
        long wait = DateUtils.getInterval(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        assertTrue(wait > 23 * 3600_000L && wait <= 24 * 3600_000L);
        // 119,999 ms is just under 2 minutes and 90 s in nanoseconds is 1.5 minutes; both give 1,
        // so both conversions cut down.
        assertEquals(1, UnitUtils.convertMilliSecondToMinute(119_999));
        assertEquals(1, UnitUtils.convertNanoSecondToMinute(90_000_000_000L));
    }
}
