/*
 * Drives PushService's callbacks directly and checks what each message leads to. A new token is
 * stored and starts SammuService. A note becomes a notification that opens MainActivity on the
 * named tab. Any other type starts the service and pokes the page of a running MainActivity.
 * Started services are read from the shadow application's queue.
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

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application c = RuntimeEnvironment.getApplication();
    /**
     * Created but never started; the tests call its callbacks as if a message had arrived.
     */
    private final PushService push = Robolectric.buildService(PushService.class).create().get();

    /**
     * Consumes the next intent from the started-service queue and gives its class name, or null
     * when nothing more was started.
     */
    private String startedService() {
        Intent i = shadowOf(c).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test public void newTokenIsStoredAndPokesTheService() {
        push.onNewToken("tok-9");
        assertEquals("tok-9", Prefs.pushToken(c));
        assertEquals(SammuService.class.getName(), startedService());
    }

    @Test public void noteOpensItsTabAndTheSameIdReplacesIt() {
        // Two notes with the same id arrive; the second must replace the first, so exactly one
        // notification remains, showing the second body.
        for (String body : new String[]{"Tee koolitööd", "Tee koolitööd kohe"})
            push.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("t", "note")
                    .addData("title", "Kool").addData("body", body).addData("tab", "koolitoo").addData("id", "n1").build());
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("hoiatus", n.getChannelId());
        assertEquals("Tee koolitööd kohe", n.extras.getString(Notification.EXTRA_TEXT));
        // The content intent opens MainActivity with the note's tab as an extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("koolitoo", open.getStringExtra("tab"));
        // Showing a note starts no service.
        assertNull(startedService());
    }

    @Test public void otherMessagePokesTheServiceAndThePage() {
        ActivityController<MainActivity> ac = TestHost.launch(new Intent(c, MainActivity.class));
        push.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("t", "wake").build());
        // Runs what was queued on the main thread before the page's last evaluated script is read;
        // the activity was launched first so there is a page to poke.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SammuService.class.getName(), startedService());
        assertEquals("window.sgPoke && window.sgPoke()",
                shadowOf(ac.get().getBridge().getWebView()).getLastEvaluatedJavascript());
        ac.pause().stop().destroy();
    }
}
