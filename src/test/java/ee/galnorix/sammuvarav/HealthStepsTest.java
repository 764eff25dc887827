/*
 * Tests HealthSteps against a Health Connect shadow whose records list is filled by put. phone
 * runs before each test: it resets that list, makes Health Connect available and sets the
 * read-steps permission as granted or not. The tests cover Polar's count for today, totals per
 * package, the choice of best package, hourly buckets for one package and day, and the -1 and
 * empty results when Health Connect or the permission is missing.
 */
package ee.galnorix.sammuvarav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.StepsRecord;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import healthconnect.ShadowHealthConnectManager;

@RunWith(RobolectricTestRunner.class)
public class HealthStepsTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private final LocalDateTime midnight = LocalDate.now().atStartOfDay();

    /** Health Connect present, with the read-steps permission granted unless told otherwise. */
    static void phone(Context c, boolean granted) {
        // The records list is static, so it is cleared here or records from earlier tests would
        // carry over.
        ShadowHealthConnectManager.records.clear();
        ShadowHealthConnectManager.available(true);
        PackageInfo pi = shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName());
        pi.requestedPermissions = new String[]{HealthSteps.READ_STEPS};
        // The grant is modelled by the requested permission's flag; 0 leaves the permission
        // requested but not granted.
        pi.requestedPermissionsFlags = new int[]{granted ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0};
    }

    static void put(String pkg, LocalDateTime at, long steps) {
        Metadata m = new Metadata.Builder()
                .setDataOrigin(new DataOrigin.Builder().setPackageName(pkg).build()).build();
        // Local times are converted with the system zone, so midnight here is the start of today
        // as HealthSteps sees it; each record lasts one second.
        java.time.Instant t = at.atZone(ZoneId.systemDefault()).toInstant();
        ShadowHealthConnectManager.records.add(new StepsRecord.Builder(m, t, t.plusSeconds(1), steps).build());
    }

    @Before public void setUp() { phone(c, true); }

    @Test public void polarTodayAndSources() throws Exception {
        put(HealthSteps.POLAR_PKG, midnight, 500);
        // Two hours before midnight is yesterday, so polarToday stays 500 rather than 10 499.
        put(HealthSteps.POLAR_PKG, midnight.minusHours(2), 9999);
        put("com.fit", midnight, 700);
        // The two com.fit records add up, which is why sourcesToday reports 750 for that package.
        put("com.fit", midnight, 50);
        assertTrue(HealthSteps.available(c));
        assertTrue(HealthSteps.granted(c));
        assertEquals(500, HealthSteps.polarToday(c));
        JSONArray s = HealthSteps.sourcesToday(c);
        assertEquals(2, s.length());
        // The test does not fix the order of sources, so each entry is checked against its own
        // package.
        for (int i = 0; i < 2; i++) {
            String pkg = s.getJSONObject(i).getString("pkg");
            assertEquals(pkg.equals("com.fit") ? 750 : 500, s.getJSONObject(i).getLong("steps"));
        }
        // Polar wins whatever its count.
        assertEquals(HealthSteps.POLAR_PKG, HealthSteps.bestOrigin(c));
    }

    @Test public void withoutPolarBestIsTheLargestOtherPackage() {
        // The app's own package has the most steps but is left out of the choice, so com.fit with
        // 700 wins over com.walk with 300.
        put(c.getPackageName(), midnight, 5000);
        put("com.fit", midnight, 700);
        put("com.walk", midnight, 300);
        assertEquals(0, HealthSteps.polarToday(c));
        assertEquals("com.fit", HealthSteps.bestOrigin(c));
    }

    @Test public void sourcesCountRecordsBeyondTheFirstPage() throws Exception {
        // 1000 one-step records, a microsecond apart, fill more than one page of results;
        // com.fit's record comes after all of them, so it is found only if later pages are read.
        for (int i = 0; i < 1000; i++) put("com.walk", midnight.plusNanos(i * 1000L), 1);
        put("com.fit", midnight.plusSeconds(1), 2000);
        assertEquals(2, HealthSteps.sourcesToday(c).length());
        assertEquals("com.fit", HealthSteps.bestOrigin(c));
    }

    @Test public void hoursForPutsStepsIntoLocalHoursOfOnePackage() {
        LocalDateTime yesterday = midnight.minusDays(1);
        // The two com.fit records in the 07 hour add to 120, the 15:00 one gives 5, and com.walk's
        // 999 is left out, for a total of 125.
        put("com.fit", yesterday.plusHours(7).plusMinutes(10), 100);
        put("com.fit", yesterday.plusHours(7).plusMinutes(40), 20);
        put("com.fit", yesterday.plusHours(15), 5);
        put("com.walk", yesterday.plusHours(7), 999);
        int[] h = HealthSteps.hoursFor(c, yesterday.toLocalDate(), "com.fit");
        assertEquals(120, h[7]);
        assertEquals(5, h[15]);
        assertEquals(125, java.util.Arrays.stream(h).sum());
    }

    @Test public void noPermissionOrNoHealthConnectGivesMinusOne() {
        put(HealthSteps.POLAR_PKG, midnight, 500);
        // With Health Connect absent, polarToday gives -1 and sourcesToday an empty array, even
        // though a Polar record exists.
        ShadowHealthConnectManager.available(false);
        assertFalse(HealthSteps.available(c));
        assertEquals(-1, HealthSteps.polarToday(c));
        assertEquals(0, HealthSteps.sourcesToday(c).length());
        // phone clears the records and makes Health Connect available again, this time without the
        // permission.
        phone(c, false);
        assertTrue(HealthSteps.available(c));
        assertFalse(HealthSteps.granted(c));
        assertEquals(-1, HealthSteps.polarToday(c));
    }
}
