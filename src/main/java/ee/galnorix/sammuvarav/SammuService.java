/*
 * Foreground service that runs one check a minute on its own HandlerThread. tick reads today's
 * steps, posts them to the server's /api/check and applies the returned decision; if the server
 * cannot be reached, it has OfflineDecision derive a decision from the last stored one. The static
 * running field lets poke and kick restart the loop from elsewhere, so a check happens at once.
 * check also carries one-shot data (a new push token, a pending offline unlock, the location) and
 * marks each delivered only after a 2xx reply.
 */
package ee.galnorix.sammuvarav;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Taustateenus: umbes kord minutis loeb sammud, küsib serverilt otsuse (võrguta arvutab ise)
 * ja rakendab luku.
 */
public class SammuService extends Service {
    private static final String TAG = "SammuService";
    private static final String CH = "sammu";
    private static final int NOTE_ID = 1;
    /**
     * Each tick reposts the loop this long after it finishes, so the real period is 60 s plus the
     * tick's own run time.
     */
    static final long EVERY_MS = 60_000;

    /** Praegu töötav teenus (null → ei tööta). */
    private static volatile SammuService running;
    /** Viimase kontrolli seinaaeg (ms). */
    static volatile long lastTickAt;

    /**
     * The thread is created in onCreate and quit in onDestroy; handler posts to its looper, so
     * tick never runs on the main thread.
     */
    private HandlerThread thread;
    private Handler handler;
    // StepCounter and HealthSteps block for seconds, so the checks run on a thread of their own.
    private final Runnable loop = new Runnable() { @Override public void run() {
        try { tick(); } catch (Exception e) { Log.w(TAG, "tick: " + e); }
        // The repost also happens after a failing tick, so one exception does not stop the loop.
        handler.postDelayed(this, EVERY_MS);
    }};

    static void start(Context c) {
        // Start failures are logged, not thrown, so callers such as configure and poke never fail
        // because the service could not start.
        try { ContextCompat.startForegroundService(c, new Intent(c, SammuService.class)); }
        catch (Exception e) { Log.w(TAG, "start: " + e); }
    }

    /** Kontroll kohe; käivitab teenuse, kui see ei tööta. */
    static void poke(Context c) {
        // alive and kick each read running on their own, so if the service stops in between, kick
        // does nothing and no new start is made.
        if (alive()) kick(); else start(c);
    }

    static boolean alive() { return running != null; }

    /** Kontroll kohe ja tsükkel algab otsast. */
    static void kick() {
        SammuService s = running;
        // running is copied to a local first because onDestroy may clear the volatile field
        // between the null check and the call.
        if (s != null) s.restart();
    }

    private void restart() {
        // Removing the pending post before posting again keeps a single loop; without it each kick
        // would add another minute-by-minute chain of ticks.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("sammu-tick");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String msg = "Sammuvärav töötab.";
        // The notification starts with the message of the last stored decision; missing or
        // unparsable JSON keeps the default text.
        try { msg = new JSONObject(Prefs.lastDecision(this)).optString("msg", msg); } catch (Exception ignored) { }
        // Android requires startForeground soon after startForegroundService, so it comes before
        // any slow work; the service is declared as data-sync.
        ServiceCompat.startForeground(this, NOTE_ID, note(msg), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // Every start command restarts the loop, so a repeated start gives an immediate check
        // without doubling the loop.
        running = this;
        restart();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // running is cleared only while it still points to this instance, so a newer instance is
        // not forgotten.
        if (running == this) running = null;
        // All posts are dropped before quitSafely so the loop cannot repost itself onto a thread
        // that is shutting down.
        handler.removeCallbacksAndMessages(null);
        thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private Notification note(String msg) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(CH) == null)
            nm.createNotificationChannel(new NotificationChannel(CH, "Sammuvärav", NotificationManager.IMPORTANCE_LOW));
        // The same NOTE_ID is reused, so tick replaces the ongoing notification's text instead of
        // adding new notifications.
        return new NotificationCompat.Builder(this, CH).setSmallIcon(R.drawable.ic_stat_sammu)
                .setContentTitle("Sammuvärav").setContentText(msg).setOngoing(true).build();
    }

    /** Üks kontroll: tänased sammud, serveri (või võrguta) otsus ja selle rakendamine. */
    private void tick() throws Exception {
        Context c = getApplicationContext();
        // lastTickAt is stamped before the unpaired return, so it shows the loop ran even when no
        // check is made.
        lastTickAt = System.currentTimeMillis();
        if (Prefs.key(c) == null) return;
        // The larger of the phone's own count and Health Connect's Polar count is used, and a
        // negative result is clamped to 0; polarToday gives -1 without access. E.g. 4200 own and
        // 5100 Polar sends 5100.
        int steps = (int) Math.max(0, Math.max(StepCounter.readToday(c), HealthSteps.polarToday(c)));
        long now = System.currentTimeMillis();
        JSONObject dec = null;
        // Any network or parse failure in check is logged and then handled the same way as a
        // non-2xx reply.
        try { dec = check(c, steps, now); } catch (Exception e) { Log.i(TAG, "check: " + e); }
        if (dec == null) {
            String last = Prefs.lastDecision(c);
            // With no server reply and no earlier decision there is nothing to compute an offline
            // decision from, so the lock state is left as it was.
            if (last == null) return;
            dec = OfflineDecision.compute(c, new JSONObject(last), steps, now);
        }
        boolean locked = dec.optBoolean("locked", false);
        Prefs.setLocked(c, locked);
        // When locked, the overlay is skipped while MainActivity is in front; an unlock hides it
        // in every case.
        if (!locked) LockOverlay.hide(c);
        else if (!MainActivity.inFront()) LockOverlay.show(c, dec.optString("msg"));
        MainActivity.jsPoke();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTE_ID, note(dec.optString("msg")));
    }

    /** POST /api/check; 2xx vastus on online-otsus, muu tulemus → null. */
    private static JSONObject check(Context c, int steps, long now) throws Exception {
        JSONObject body = new JSONObject().put("key", Prefs.key(c)).put("child", Prefs.child(c)).put("steps", steps);
        String token = Prefs.pushToken(c);
        // The token is sent while it differs from the last acknowledged one, so a new token goes
        // out on every check until a 2xx reply records it.
        if (token != null && !token.equals(Prefs.pushSent(c))) body.put("push_token", token);
        String unlock = Prefs.pendingUnlock(c);
        if (unlock != null) body.put("offline_unlock", unlock);
        // Location is added only when sharing is on and at least locEvery ms have passed since the
        // last accepted send; e.g. with locEvery 900 000 and the last send at t, it is sent again
        // from t + 900 000.
        Location loc = Prefs.shareLoc(c) && now - Prefs.locSentAt(c) >= Prefs.locEvery(c) ? lastLocation(c) : null;
        if (loc != null) body.put("lat", loc.getLatitude()).put("lon", loc.getLongitude());
        HttpURLConnection h = (HttpURLConnection) new URL(Prefs.base(c) + "/api/check").openConnection();
        try {
            h.setConnectTimeout(10_000);
            h.setReadTimeout(20_000);
            h.setRequestMethod("POST");
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = h.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            // A non-2xx status returns before the body is read, so tick falls back to the offline
            // decision and nothing pending is marked sent.
            if (h.getResponseCode() / 100 != 2) return null;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = h.getInputStream()) {
                byte[] b = new byte[8192];
                // Reading continues until read returns -1, so the whole body is buffered before it
                // is parsed.
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            }
            String text = buf.toString("UTF-8");
            JSONObject dec = new JSONObject(text);
            // The raw text is stored only after it parsed as JSON, so a reply that fails to parse
            // is never saved as the last decision.
            Prefs.setLastDecision(c, text);
            // The offline secret changes only when the reply carries off_secret; unlockCode checks
            // codes against it.
            if (dec.has("off_secret")) Prefs.setOfflineSecret(c, dec.optString("off_secret"));
            JSONArray allow = dec.optJSONArray("allow");
            if (allow != null) {
                List<String> pkgs = new ArrayList<>();
                for (int i = 0; i < allow.length(); i++) pkgs.add(allow.getString(i));
                // Lock.applyAllow is called only when the reply carries an allow array.
                Lock.applyAllow(c, pkgs);
            }
            // Marked as sent only after the server took them.
            if (body.has("push_token")) Prefs.setPushSent(c, token);
            if (unlock != null) Prefs.setPendingUnlock(c, null);
            if (loc != null) {
                Prefs.setLocLast(c, loc.getLatitude(), loc.getLongitude());
                // locSentAt gets the time the request was built, not the time of the reply, and
                // the next locEvery interval counts from it.
                Prefs.setLocSentAt(c, now);
            }
            return dec;
        } finally { h.disconnect(); }
    }

    /** Uusim teadaolev asukoht mõnelt sisse lülitatud allikalt; luba pole → null. */
    @SuppressLint("MissingPermission")
    private static Location lastLocation(Context c) {
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // Only enabled providers are asked, and the fix with the latest time wins; a missing
            // location permission throws, and that returns null.
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return best;
        } catch (Exception e) { return null; }
    }
}
