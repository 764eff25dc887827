/*
 * Tests Lock with Robolectric's device-policy and activity-manager shadows. As device owner and
 * locked, resuming MainActivity enters lock task with the stored allow list plus the app and a
 * fixed set of call packages, and with only system info, global actions and keyguard enabled;
 * unlocking leaves lock task. Without ownership there is no lock task, the allow list is still
 * stored, and a screen the user pinned is undone by a locked apply. Enabling the device admin
 * grants permissions only once the app is owner.
 */
package ee.galnorix.sammuvarav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private final Application c = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = Lock.dpm(c);
    private ActivityController<MainActivity> ac;

    @After public void close() { if (ac != null) ac.pause().stop().destroy(); }

    @Test public void resumeWhileLockedAsOwnerStartsLockTaskWithAllowListAndFeatures() {
        shadowOf(dpm).setDeviceOwner(Lock.admin(c));
        Prefs.setLocked(c, true);
        // com.android.incallui is also in the fixed list, and the expected result holds it once:
        // allow entries first, then the app and the remaining call packages.
        Prefs.setAllow(c, Arrays.asList("com.example.kool", "com.android.incallui"));
        ac = TestHost.launch(new Intent(c, MainActivity.class));
        MainActivity a = ac.get();
        assertTrue(shadowOf(a).isLockTask());
        assertEquals("own", Lock.lockTaskKind(c));
        assertEquals(Arrays.asList("com.example.kool", "com.android.incallui", c.getPackageName(),
                "com.samsung.android.incallui", "com.google.android.dialer", "com.android.server.telecom"),
                Arrays.asList(dpm.getLockTaskPackages(Lock.admin(c))));
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO | DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
                | DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD, dpm.getLockTaskFeatures(Lock.admin(c)));

        // Unlocking with a null allow list leaves lock task, and lockTaskKind then reports none.
        Lock.apply(a, false, null);
        assertFalse(shadowOf(a).isLockTask());
        assertEquals("none", Lock.lockTaskKind(c));
    }

    @Test public void notOwnerStartsNoLockTaskStopsPinningAndStillStoresAllow() {
        ac = TestHost.launch(new Intent(c, MainActivity.class));
        MainActivity a = ac.get();
        Lock.apply(a, true, Collections.singletonList("com.example.kool"));
        assertFalse(shadowOf(a).isLockTask());
        assertEquals(Collections.singletonList("com.example.kool"), Prefs.allow(c));

        // User pinning is modelled by starting the activity's lock task and also setting the
        // manager's mode to PINNED.
        a.startLockTask(); // the user pinned the screen
        shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE))
                .setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        assertEquals("pinned", Lock.lockTaskKind(c));
        // Without ownership, a locked apply ends the user's pin instead of keeping it.
        Lock.apply(a, true, null);
        assertFalse(shadowOf(a).isLockTask());
    }

    @Test public void enabledAdminGrantsPermissionsOnlyAsOwner() {
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(Lock.admin(c));
        String fine = "android.permission.ACCESS_FINE_LOCATION";
        c.sendBroadcast(enabled); // not owner yet: nothing is granted
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(dpm).setDeviceOwner(Lock.admin(c));
        // The owner is set before this read but after the first broadcast, so this still reflects
        // the first, non-owner broadcast.
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT, dpm.getPermissionGrantState(Lock.admin(c), c.getPackageName(), fine));
        c.sendBroadcast(enabled);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, dpm.getPermissionGrantState(Lock.admin(c), c.getPackageName(), fine));
        // Granting as owner also switches the admin's permission policy to auto-grant.
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT, dpm.getPermissionPolicy(Lock.admin(c)));
    }
}
