/*
 * Calls the Sammu plugin through a launched MainActivity's bridge, as the web page would. It
 * checks each method's effect on Prefs, the step count, lock task mode and the Health Connect
 * summary. Each test gets its own activity from launch and destroys it in close.
 */
package ee.galnorix.sammuvarav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.time.LocalDate;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SammuPluginTest {
    private final Application c = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> ac;
    private MainActivity a;

    @Before public void launch() {
        ac = TestHost.launch(new Intent(c, MainActivity.class));
        a = ac.get();
    }

    /**
     * Destroying the activity after each test keeps one bridge per test.
     */
    @After public void close() { ac.pause().stop().destroy(); }

    @Test public void configureStartsServiceAndClearWipes() throws Exception {
        TestHost.call(a, "configure", new JSObject().put("key", "k1").put("child", "Mari").put("base", "http://127.0.0.1:9"));
        assertEquals("k1", Prefs.key(c));
        Intent started = shadowOf(c).getNextStartedService();
        assertEquals(SammuService.class.getName(), started.getComponent().getClassName());
        // An empty base, and no key or child, leave the stored values as they were.
        TestHost.call(a, "configure", new JSObject().put("base", ""));
        assertEquals("http://127.0.0.1:9", Prefs.base(c));
        assertEquals("Mari", Prefs.child(c));

        // The first reading is the baseline, so these two make 40 steps today for clear to wipe.
        StepCounter.update(c, 1000);
        StepCounter.update(c, 1040);
        TestHost.call(a, "clear", new JSObject());
        assertNull(Prefs.key(c));
        assertEquals(0, StepCounter.todayCached(c));
    }

    @Test public void statusReportsDecisionStepsAndLockTask() throws Exception {
        // The stored decision comes back parsed as an object; without a device owner lockTask is
        // none, and a fresh app is not paired.
        Prefs.setLastDecision(c, "{\"locked\":true,\"msg\":\"Veel 10 sammu\"}");
        StepCounter.update(c, 1000);
        StepCounter.update(c, 1040);
        JSObject s = TestHost.call(a, "status", new JSObject());
        assertEquals("Veel 10 sammu", s.getJSONObject("decision").getString("msg"));
        assertEquals(40, s.getInt("steps"));
        assertEquals("none", s.getString("lockTask"));
        assertFalse(s.getBoolean("paired"));
    }

    @Test public void lockAsOwnerStartsAndStopsLockTask() throws Exception {
        // Making the app device owner lets it set lock task packages and enter lock task mode.
        shadowOf((DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(Lock.admin(c));
        TestHost.call(a, "lock", new JSObject().put("locked", true).put("allow", new JSArray().put("com.example.kool")));
        assertTrue(shadowOf(a).isLockTask());
        // The allowlist holds the requested package plus the app itself and the phone's in-call
        // screen.
        assertTrue(Arrays.asList(Lock.dpm(c).getLockTaskPackages(Lock.admin(c)))
                .containsAll(Arrays.asList("com.example.kool", c.getPackageName(), "com.android.incallui")));
        // Unlocking leaves lock task mode and clears the stored locked flag.
        TestHost.call(a, "lock", new JSObject().put("locked", false));
        assertFalse(shadowOf(a).isLockTask());
        assertFalse(Prefs.locked(c));
    }

    @Test public void unlockCodeOpensOfflineForAnHourOnlyWithTheRightCode() throws Exception {
        Prefs.setOfflineSecret(c, "s3cret");
        // A parent lock of today, which only a correct offline code should lift.
        Prefs.setLastDecision(c, "{\"locked\":true,\"parent_lock\":true,\"day\":\"" + StepCounter.today() + "\"}");
        // Wrong or empty codes are refused, open no window and queue nothing.
        for (String wrong : new String[]{"", "000000"}) {
            assertFalse(TestHost.call(a, "unlockCode", new JSObject().put("code", wrong)).getBoolean("ok"));
        }
        assertEquals(0, Prefs.offlineUntil(c));
        assertNull(Prefs.pendingUnlock(c));

        long now = System.currentTimeMillis();
        String code = OfflineDecision.code("s3cret", now);
        JSObject r = TestHost.call(a, "unlockCode", new JSObject().put("code", code));
        assertTrue(r.getBoolean("ok"));
        // The window ends an hour from now; 5 s of slack covers the time the call takes.
        assertEquals(now + 3_600_000L, r.getLong("until"), 5000);
        // The accepted code waits in Prefs to go out with the next check, as SammuServiceTest
        // shows.
        assertEquals(code, Prefs.pendingUnlock(c));
        JSONObject d = OfflineDecision.compute(c, new JSONObject(Prefs.lastDecision(c)), 0, System.currentTimeMillis());
        // The open window overrides the stored parent lock, with reason parent.
        assertFalse(d.getBoolean("locked"));
        assertEquals("parent", d.getString("reason"));
    }

    @Test public void healthReturnsTheRecords() throws Exception {
        HealthStepsTest.phone(c, true);
        HealthStepsTest.put(HealthSteps.POLAR_PKG, LocalDate.now().atStartOfDay(), 321);
        // One record of 321 steps at the start of today from that package makes its total, the
        // best source and hour 0's bucket.
        JSObject h = TestHost.call(a, "health", new JSObject());
        assertTrue(h.getBoolean("granted"));
        assertEquals(321, h.getLong("polar"));
        assertEquals(HealthSteps.POLAR_PKG, h.getString("best"));
        assertEquals(321, h.getJSONArray("hours").getInt(0));
    }
}
