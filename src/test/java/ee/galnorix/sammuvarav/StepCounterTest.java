/*
 * Checks how StepCounter turns raw step-counter readings into today's steps and hourly counts. The
 * first reading is a baseline, and a drop is taken as a reboot. A new day counts on from the last
 * reading. Without a sensor or a fresh reading, readToday falls back.
 */
package ee.galnorix.sammuvarav;

import static org.junit.Assert.*;

import android.app.Application;
import android.hardware.Sensor;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StepCounterTest {
    private final Application c = RuntimeEnvironment.getApplication();

    /** readToday on a thread of its own (it blocks), with the sensor giving one reading. */
    private int read(Sensor s, float value) throws Exception {
        FutureTask<Integer> f = new FutureTask<>(() -> StepCounter.readToday(c));
        new Thread(f).start();
        TestHost.feed(c, s, value);
        // Ten seconds at most, so a reader that never returns fails the test instead of hanging
        // it.
        return f.get(10, TimeUnit.SECONDS);
    }

    private int[] hours() { return StepCounter.hours(c, StepCounter.today()); }

    @Test public void readingsAddUpAcrossRebootAndDayChangeIntoTheHours() throws Exception {
        Sensor s = TestHost.stepSensor(c);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertEquals(0, read(s, 1000)); // baseline
        assertEquals(40, read(s, 1040));
        assertEquals(55, read(s, 15)); // the counter restarted at boot: all 15 are new
        // All 55 of today's steps land in the current hour.
        assertEquals(55, hours()[hour]);

        // What a reading of yesterday left behind: a new day counts from the last reading.
        Prefs.p(c).edit().putString("step_day", "2000-01-01").putString("step_hday", "2000-01-01").apply();
        // 515 over the last reading of 15 gives 500 for the new day.
        assertEquals(500, read(s, 515));
        assertEquals(0, Arrays.stream(hours()).sum()); // a first large gain stays out of the hours
        // Only the 20 since the last reading go into the hour.
        assertEquals(520, read(s, 535));
        assertEquals(20, hours()[hour]);
    }

    @Test public void noSensorGivesMinusOneAndASilentOneTheCachedValue() {
        assertFalse(StepCounter.available(c));
        // Without a step sensor readToday gives -1.
        assertEquals(-1, StepCounter.readToday(c));
        TestHost.stepSensor(c);
        StepCounter.update(c, 100);
        StepCounter.update(c, 130);
        // With a sensor that sends nothing, readToday returns the cached 30 (130 − 100) instead of
        // waiting for a reading.
        assertEquals(30, StepCounter.readToday(c));
    }
}
