/*
 * Manages a device lock built on Android's lock task mode, which only a device owner can start.
 * Every check re-queries DevicePolicyManager or ActivityManager; the only stored state is the
 * allow list and locked flag written through Prefs. apply is the entry point: it saves the
 * settings, pushes the allow list and lock-task features when the app is device owner, then starts
 * or stops lock task to match. Without ownership it can only end an active lock task, screen
 * pinning included.
 */
package ee.galnorix.sammuvarav;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Sammuvärava lukk: seadme omanikuna LockTask-režiim koos lubatud äppide nimekirja ja lubadega.
 */
public final class Lock {
    private Lock() {}

    static ComponentName admin(Context c) {
        // Identifies the admin component that the DevicePolicyManager calls below act as.
        return new ComponentName(c, AdminReceiver.class);
    }

    static DevicePolicyManager dpm(Context c) {
        return (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /** Kas me oleme seadme omanik — siis töötab täis-LockTask. */
    static boolean isOwner(Context c) {
        try {
            // Any failure, such as a missing service, is read as not being owner.
            return dpm(c).isDeviceOwnerApp(c.getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    static boolean canOverlay(Context c) {
        try {
            return Settings.canDrawOverlays(c);
        } catch (Exception e) {
            return false;
        }
    }

    /** Kas praegune LockTask on meie oma (omaniku lukk). */
    static boolean ownLockTask(Context c) {
        return "own".equals(lockTaskKind(c));
    }

    /** Kumb LockTask on praegu peal: "none" | "own" (meie lukk) | "pinned" (ekraani kinnitus). */
    static String lockTaskKind(Context c) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return "none";
        // LOCKED is the mode started through startLockTask by an allow-listed package under a
        // device owner; PINNED is screen pinning, which needs no ownership.
        int m = am.getLockTaskModeState();
        if (m == ActivityManager.LOCK_TASK_MODE_LOCKED) return "own";
        if (m == ActivityManager.LOCK_TASK_MODE_PINNED) return "pinned";
        return "none";
    }

    /** Kas mõni LockTask on praegu peal. */
    static boolean lockTaskActive(Context c) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // Any mode other than NONE, including screen pinning, counts as active.
        return am != null && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * Seadme omanikuna anna endale vajalikud load kohe, ilma küsimata. Muidu ei tee midagi.
     */
    static void grantSelfPermissions(Context c) {
        if (!isOwner(c)) return;
        DevicePolicyManager dpm = dpm(c);
        String pkg = c.getPackageName();
        String[] perms = {
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACTIVITY_RECOGNITION",
                "android.permission.POST_NOTIFICATIONS",
                "android.permission.ACCESS_BACKGROUND_LOCATION"
        };
        // Each permission has its own try, so one rejected grant does not stop the rest.
        for (String p : perms) {
            try {
                dpm.setPermissionGrantState(admin(c), pkg, p, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            } catch (Exception ignored) {}
        }
        try {
            // The auto-grant policy makes later runtime permission requests succeed without a
            // prompt.
            dpm.setPermissionPolicy(admin(c), DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT);
        } catch (Exception ignored) {}
    }

    /** Salvestab lubatud äpid; omanikuna lubab need (ja meie ning helistamise äpid) LockTaskis. */
    static void applyAllow(Context c, List<String> allow) {
        // The list is saved first and regardless of ownership; only the lock-task setup below
        // needs owner rights.
        Prefs.setAllow(c, allow);
        if (!isOwner(c)) return;
        // The caller's list is copied, then the own package and call-screen packages are added
        // once each, so calls can still appear while lock task is on.
        List<String> pkgs = new ArrayList<>(allow);
        if (!pkgs.contains(c.getPackageName())) pkgs.add(c.getPackageName());
        String[] calls = {"com.samsung.android.incallui", "com.android.incallui", "com.google.android.dialer",
                "com.android.server.telecom"};
        for (String p : calls) {
            if (!pkgs.contains(p)) pkgs.add(p);
        }
        try {
            DevicePolicyManager dpm = dpm(c);
            // This replaces the whole lock-task allow list with pkgs; errors here are swallowed.
            dpm.setLockTaskPackages(admin(c), pkgs.toArray(new String[0]));
            if (Build.VERSION.SDK_INT >= 28) {
                // On API 28 and later, status bar info, the power menu and the keyguard stay
                // usable inside lock task.
                dpm.setLockTaskFeatures(admin(c), DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO
                        | DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
                        | DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD);
            }
        } catch (Exception ignored) {}
    }

    /** Lülitab luku sisse/välja; LockTaski alustab ainult omanik, muidu võimalik LockTask lõpetatakse. */
    static void apply(Activity a, boolean locked, List<String> allow) {
        if (allow != null) applyAllow(a, allow);
        Prefs.setLocked(a, locked);
        // State is read after the prefs are written; active includes screen pinning, so an owner
        // with a pinned task does not start its own lock.
        boolean active = lockTaskActive(a);
        boolean owner = isOwner(a);
        try {
            if (owner) {
                if (locked && !active) a.startLockTask();
                else if (!locked && active) a.stopLockTask();
            } else if (active) {
                a.stopLockTask();
            }
        } catch (Exception ignored) {}
    }
}
