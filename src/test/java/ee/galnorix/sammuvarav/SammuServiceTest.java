/*
 * Runs SammuService against a local ParentServer and checks what its ticks send and how they act
 * on the answers. Below the step target the phone locks with an overlay and unlocks at it. Without
 * a server it decides offline. The offline unlock code, push token and location each go out only
 * in certain checks. Every posted check is recorded, so tests assert on the last one.
 */
package ee.galnorix.sammuvarav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import server.ParentServer;

@RunWith(RobolectricTestRunner.class)
public class SammuServiceTest {
    private final Application c = RuntimeEnvironment.getApplication();
    private ParentServer server;
    private ServiceController<SammuService> service;

    @Before public void setUp() throws Exception {
        File rules = File.createTempFile("rules", ".properties");
        rules.deleteOnExit();
        // Key k1 matches the one configured below; answers carry target 100, one allowed package
        // and the offline secret.
        Files.writeString(rules.toPath(), "key=k1\ntarget=100\nallow=com.example.kool\noff_secret=s3cret\n");
        // Port 0 lets the system pick a free port; base() gives the one in use.
        server = new ParentServer(0, rules.getPath()).start();
        Prefs.configure(c, "k1", "Mari", server.base());
        // Overlay permission is granted so the lock overlay can show.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After public void tearDown() {
        // The service goes before the server stops; the overlay is hidden and the main looper
        // drained so the next test starts with no overlay.
        if (service != null) service.destroy();
        server.stop();
        LockOverlay.hide(c);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        // Create, then one start command with flags 0 and start id 1.
        service = Robolectric.buildService(SammuService.class).create().startCommand(0, 1);
    }

    /**
     * Posted fields of the newest check; fails if the server has none.
     */
    private Map<String, String> lastCheck() { return server.checks.get(server.checks.size() - 1); }

    private String shownMessage() {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Text of notification 1, where the service shows the decision's message.
        return shadowOf(nm).getNotification(1).extras.getString("android.text");
    }

    @Test public void locksBelowTargetUnlocksAtTargetAndDecidesOfflineWithoutServer() throws Exception {
        Sensor s = TestHost.stepSensor(c);
        start();
        TestHost.feed(c, s, 1000); // the first reading is the baseline: 0 steps today
        TestHost.settle("sammu-tick");
        assertEquals("0", lastCheck().get("steps"));
        assertTrue(Prefs.locked(c));
        assertTrue(LockOverlay.showing());
        // The server's message for target 100 and 0 steps, shown unchanged.
        assertEquals("Veel 100 sammu, siis avaneb telefon (täna 0 / siht 100).", shownMessage());
        // The secret from the answer is kept for checking offline codes.
        assertEquals("s3cret", Prefs.offlineSecret(c));

        SammuService.kick();
        TestHost.feed(c, s, 1150);
        TestHost.settle("sammu-tick");
        // 1150 over the 1000 baseline is 150, past the target, so the phone unlocks and the
        // overlay goes.
        assertEquals("150", lastCheck().get("steps"));
        assertFalse(Prefs.locked(c));
        assertFalse(LockOverlay.showing());

        server.stop();
        SammuService.kick();
        TestHost.feed(c, s, 1160);
        TestHost.settle("sammu-tick");
        // No third check reached the server; with the last answer's target of 100 and 160 steps
        // the phone stays unlocked on its own decision.
        assertEquals(2, server.checks.size());
        assertFalse(Prefs.locked(c));
        assertTrue(shownMessage(), shownMessage().startsWith("📴 "));
    }

    @Test public void sendsTokenOnceUnlockOnceAndLocationWhenDue() throws Exception {
        // Device owner, so the answer's allowlist can be applied to lock task packages.
        shadowOf((DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(Lock.admin(c));
        // A code accepted offline waits to be reported; location sharing starts off.
        Prefs.setPendingUnlock(c, "123456");
        Prefs.setShareLoc(c, false);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.437);
        here.setLongitude(24.754);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        start();
        TestHost.settle("sammu-tick");
        // The waiting code goes with the first check and is then cleared; no location while
        // sharing is off.
        assertEquals("123456", lastCheck().get("offline_unlock"));
        assertNull(lastCheck().get("lat"));
        assertNull(Prefs.pendingUnlock(c));
        assertEquals(Collections.singletonList("com.example.kool"), Prefs.allow(c));
        assertTrue(Arrays.asList(Lock.dpm(c).getLockTaskPackages(Lock.admin(c))).contains("com.example.kool"));

        // A new token starts the service and the check that follows carries it; the unlock code is
        // not sent twice.
        Robolectric.buildService(PushService.class).create().get().onNewToken("tok-1");
        TestHost.settle("sammu-tick");
        assertEquals("tok-1", lastCheck().get("push_token"));
        assertNull(lastCheck().get("offline_unlock"));

        Prefs.setShareLoc(c, true);
        SammuService.kick();
        TestHost.settle("sammu-tick");
        // The token went only once; with sharing on, the location goes along.
        assertNull(lastCheck().get("push_token"));
        assertEquals("59.437", lastCheck().get("lat"));

        SammuService.kick();
        TestHost.settle("sammu-tick");
        // A fourth check did go out, yet without a location.
        assertEquals(4, server.checks.size());
        assertNull(lastCheck().get("lat")); // sent 10 minutes apart
    }

    @Test public void tickWithoutKeySendsNothing() {
        Prefs.clear(c);
        start();
        TestHost.settle("sammu-tick");
        // The tick ran, yet with no key nothing was posted.
        assertTrue(SammuService.lastTickAt > 0);
        assertTrue(server.checks.isEmpty());
    }
}
