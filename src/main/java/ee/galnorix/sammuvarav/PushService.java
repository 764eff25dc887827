/*
 * Turns push callbacks into local work. A new token is persisted before SammuService.poke, so the
 * service can read the new value. Note messages take only the notification path and return early,
 * without poking the service or the page.
 */
package ee.galnorix.sammuvarav;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Firebase push: uus token või data-sõnum käivitab kohe teenuse tsükli; t=note näitab teavitust. */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Prefs.setPushToken(getApplicationContext(), token);
        SammuService.poke(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Only the "t" key is checked here; title, body, tab and id are all optional and may be
        // null.
        Map<String, String> data = msg.getData();
        // t=note: oma kanali teavitus, klikk avab vastava vaate (tab).
        if ("note".equals(data.get("t"))) { note(data.get("title"),
                data.get("body"), data.get("tab"), data.get("id")); return; }
        // Muu sõnum on vaid äratus — olek loetakse uuesti.
        SammuService.poke(getApplicationContext());
        MainActivity.jsPoke();
    }

    private void note(String title, String body, String tab, String id) {
        try {
            Context c = getApplicationContext();
            NotificationManager nm = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Android 8 and later needs a channel before posting, so "hoiatus" is created once
            // with high importance.
            if (nm.getNotificationChannel("hoiatus") == null)
                nm.createNotificationChannel(new NotificationChannel("hoiatus",
                        "Ühenduse hoiatused", NotificationManager.IMPORTANCE_HIGH));
            // Klikk avab rakenduse vastaval vaatel (tab).
            Intent it = new Intent(c, MainActivity.class).putExtra("tab", tab == null ? "" : tab)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The same id gives the same request code and notification id, so a repeat replaces
            // the earlier notice and, with FLAG_UPDATE_CURRENT, its tab extra. hashCode % 1000
            // lies in -999..999, so pid lies in 100..1099, and notes without an id share the slot
            // of "x".
            int pid = 100 + Math.abs((id == null ? "x" : id).hashCode() % 1000);
            PendingIntent pi = PendingIntent.getActivity(c, pid, it,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Auto-cancel removes the notice on tap. Any failure is only logged, so the push
            // handler does not throw.
            nm.notify(pid, new NotificationCompat.Builder(c, "hoiatus")
                    .setSmallIcon(R.drawable.ic_stat_sammu).setContentTitle(title == null ? "Sammuvärav" : title)
                    .setContentText(body == null ? "" : body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true)
                    .setContentIntent(pi).build());
        } catch (Exception e) { Log.w("PushService", "note: " + e); }
    }
}
