/*
 * Tests LockOverlay through Robolectric's window manager: views lists the windows added, text
 * reads a child TextView of the overlay root, and idle advances the main looper's clock. Each test
 * starts locked with overlay permission and hides the overlay afterwards. The tests cover one
 * full-screen window whose message is updated in place, no window without permission, the periodic
 * check that starts SammuService and removes the overlay once unlocked, the open button and what
 * happens when the app does not come up, and hiding when MainActivity resumes.
 */
package ee.galnorix.sammuvarav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LockOverlayTest {
    private final Application c = RuntimeEnvironment.getApplication();

    @Before public void locked() {
        ShadowSettings.setCanDrawOverlays(true);
        // The stored locked state keeps the overlay's periodic check from removing it in the
        // middle of a test.
        Prefs.setLocked(c, true);
    }

    @After public void hide() {
        LockOverlay.hide(c);
        // The looper is run so the hide is processed before the next test starts.
        idle(Duration.ZERO);
    }

    private static void idle(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

    private List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(c.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private String text(int child) {
        // Children are read by index: child 2 holds the message and child 4 the hint text in the
        // assertions below.
        return ((TextView) ((ViewGroup) views().get(0)).getChildAt(child)).getText().toString();
    }

    @Test public void showAddsOneFullScreenViewAndASecondShowOnlyChangesTheText() {
        LockOverlay.show(c, "Veel 10 sammu");
        idle(Duration.ZERO);
        assertEquals(1, views().size());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, views().get(0).getLayoutParams().height);
        assertEquals("Veel 10 sammu", text(2));
        LockOverlay.show(c, "Veel 5 sammu");
        idle(Duration.ZERO);
        assertEquals(1, views().size());
        assertEquals("Veel 5 sammu", text(2));
    }

    @Test public void nothingShowsWithoutPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        LockOverlay.show(c, "x");
        idle(Duration.ZERO);
        assertFalse(LockOverlay.showing());
        assertTrue(views().isEmpty());
    }

    @Test public void watchStartsTheServiceAndHidesOnceUnlocked() {
        LockOverlay.show(c, "x");
        // Six seconds allow at least one periodic check, which starts SammuService; after
        // unlocking, another six seconds let a check notice and remove the window.
        idle(Duration.ofSeconds(6));
        assertEquals(SammuService.class.getName(), shadowOf(c).getNextStartedService().getComponent().getClassName());
        Prefs.setLocked(c, false);
        idle(Duration.ofSeconds(6));
        assertFalse(LockOverlay.showing());
        assertTrue(views().isEmpty());
    }

    @Test public void buttonOpensTheAppElseNotifiesAndHints() {
        LockOverlay.show(c, "x");
        idle(Duration.ZERO);
        int blocked = LockOverlay.openBlocked();
        ((ViewGroup) views().get(0)).getChildAt(3).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        // After 1.5 seconds without the app in front, the overlay counts one blocked open, posts
        // notification 9 titled "Ava Sammuvärav" and shows a hint in child 4.
        idle(Duration.ofMillis(1500));
        assertEquals(blocked + 1, LockOverlay.openBlocked());
        Notification n = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9);
        assertEquals("Ava Sammuvärav", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(text(4).startsWith("Android ei lasknud akent avada"));
    }

    @Test public void mainActivityResumeHidesIt() {
        LockOverlay.show(c, "x");
        idle(Duration.ZERO);
        assertTrue(LockOverlay.showing());
        Prefs.setLocked(c, false);
        // Launching and tearing down MainActivity while unlocked is enough to remove the overlay.
        TestHost.launch(new Intent(c, MainActivity.class)).pause().stop().destroy();
        idle(Duration.ZERO);
        assertFalse(LockOverlay.showing());
    }
}
