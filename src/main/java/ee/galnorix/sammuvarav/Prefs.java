/*
 * Typed getters and setters over one private SharedPreferences file shared across the app. It
 * holds credentials and the server base, the last online decision with the clock pair that
 * OfflineDecision.clockTrusted checks, the allowed-app list, location sharing, the push token and
 * the offline-mode secret and unlocks. StepCounter also keeps its step_* keys here through p. Each
 * setter uses apply(), so a write is visible in memory at once and reaches disk asynchronously.
 */
package ee.galnorix.sammuvarav;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class Prefs {

    private Prefs() { }

    /**
     * This is the single store for every key, so clear below wipes it all, step counts included.
     */
    static SharedPreferences p(Context c) {
        return c.getSharedPreferences("sammu", Context.MODE_PRIVATE);
    }

    static String key(Context c) { return p(c).getString("key", null); }
    static String child(Context c) { return p(c).getString("child", null); }
    static String base(Context c) {
        return p(c).getString("base", "https://server.example");
    }
    static boolean locked(Context c) { return p(c).getBoolean("locked", false); }
    static void setLocked(Context c, boolean v) {
        p(c).edit().putBoolean("locked", v).apply();
    }

    /** Viimase ON-LINE kontrolli vastus (JSON-stringina). Kasutatakse, kui interneti pole. */
    static String lastDecision(Context c) { return p(c).getString("decision", null); }
    /**
     * The decision and both clock readings are written in one edit, so they always match.
     * clockTrusted later measures the drift against this pair.
     */
    static void setLastDecision(Context c, String json) {
        p(c).edit().putString("decision", json)
                .putLong("dec_wall", System.currentTimeMillis())
                .putLong("dec_elapsed", SystemClock.elapsedRealtime())
                .apply();
    }
    /** Mõõtmishetked otsuse ANDMISE ajal (wall+SystemClock.elapsedRealtime) — offline kella sanity check. */
    static long decWall(Context c) { return p(c).getLong("dec_wall", 0); }
    static long decElapsed(Context c) { return p(c).getLong("dec_elapsed", 0); }

    /**
     * A null argument leaves its stored value unchanged, and an empty base is ignored too, so the
     * default base stays.
     */
    static void configure(Context c, String key, String child, String base) {
        SharedPreferences.Editor e = p(c).edit();
        if (key != null) e.putString("key", key);
        if (child != null) e.putString("child", child);
        if (base != null && !base.isEmpty()) e.putString("base", base);
        e.apply();
    }

    /**
     * Clearing also removes the clock pair, so offline checks treat the clock as untrusted until a
     * new decision is saved.
     */
    static void clear(Context c) {
        p(c).edit().clear().apply();
    }

    /** Vanema lubatud rakenduste paketinimed. */
    static List<String> allow(Context c) {
        // The list is stored as a JSON array string, and unparsable JSON yields an empty list.
        List<String> out = new ArrayList<>();
        String raw = p(c).getString("allow", "[]");
        try {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (JSONException ignored) { }
        return out;
    }

    /**
     * Overwrites the whole list and keeps its order.
     */
    static void setAllow(Context c, List<String> pkgs) {
        JSONArray a = new JSONArray();
        for (String s : pkgs) a.put(s);
        p(c).edit().putString("allow", a.toString()).apply();
    }

    // --- Asukoha saatmine vanemale ---
    static boolean shareLoc(Context c) { return p(c).getBoolean("share_loc", true); }
    static void setShareLoc(Context c, boolean v) { p(c).edit().putBoolean("share_loc", v).apply(); }
    static long locSentAt(Context c) { return p(c).getLong("loc_sent", 0); }
    /**
     * Defaults to 10 minutes when it was never set.
     */
    static long locEvery(Context c) { return p(c).getLong("loc_every", 10 * 60_000L); }
    static void setLocEvery(Context c, long ms) { p(c).edit().putLong("loc_every", ms).apply(); }
    /**
     * SharedPreferences has no double type, so each coordinate is stored as its raw long bits. A
     * coordinate that was never set reads as 0.0.
     */
    static double locLat(Context c) { return Double.longBitsToDouble(p(c).getLong("loc_lat", 0)); }
    static double locLon(Context c) { return Double.longBitsToDouble(p(c).getLong("loc_lon", 0)); }
    static void setLocLast(Context c, double lat, double lon) {
        p(c).edit().putLong("loc_lat", Double.doubleToLongBits(lat))
                   .putLong("loc_lon", Double.doubleToLongBits(lon)).apply(); }
    static void setLocSentAt(Context c, long ms) { p(c).edit().putLong("loc_sent", ms).apply(); }

    static boolean devParent(Context c) { return p(c).getBoolean("dev_parent", false); }
    static void setDevParent(Context c, boolean v) { p(c).edit().putBoolean("dev_parent", v).apply(); }
    static boolean autoClaim(Context c) { return p(c).getBoolean("auto_claim", true); }
    static void setAutoClaim(Context c, boolean v) { p(c).edit().putBoolean("auto_claim", v).apply(); }
    // Bussi lemmikpeatused, JSON-massiiv.
    static String busFavs(Context c) { return p(c).getString("bus_favs", "[]"); }
    static void setBusFavs(Context c, String v) { p(c).edit().putString("bus_favs", v).apply(); }
    static long pinTriedAt(Context c) { return p(c).getLong("pin_tried", 0); }
    static void setPinTriedAt(Context c, long ms) { p(c).edit().putLong("pin_tried", ms).apply(); }
    static long updUntil(Context c) { return p(c).getLong("upd_until", 0); }
    static void setUpdUntil(Context c, long ms) { p(c).edit().putLong("upd_until", ms).apply(); }

    // --- Push-kanal ---
    static String pushToken(Context c) { return p(c).getString("push_token", null); }
    static void setPushToken(Context c, String t) { p(c).edit().putString("push_token", t).apply(); }
    static String pushSent(Context c) { return p(c).getString("push_sent", null); }
    static void setPushSent(Context c, String t) { p(c).edit().putString("push_sent", t).apply(); }

    // --- Võrguta režiim ---
    static String offlineSecret(Context c) { return p(c).getString("off_secret", ""); }
    static void setOfflineSecret(Context c, String s) { p(c).edit().putString("off_secret", s).apply(); }
    /**
     * OfflineDecision.compute unlocks the phone while this time is after the current time, and 0
     * means no offline unlock.
     */
    static long offlineUntil(Context c) { return p(c).getLong("off_until", 0); }
    static void setOfflineUntil(Context c, long ms) { p(c).edit().putLong("off_until", ms).apply(); }
    static String pendingUnlock(Context c) { return p(c).getString("off_pending", null); }
    /**
     * Null removes the key, so pendingUnlock returns null again.
     */
    static void setPendingUnlock(Context c, String s) {
        SharedPreferences.Editor e = p(c).edit();
        if (s == null) e.remove("off_pending"); else e.putString("off_pending", s);
        e.apply();
    }

    // ---- Health Connect ----
    /** Health Connecti luba on antud. */
    static boolean hcGranted(Context c) { return p(c).getBoolean("hc_granted", false); }
    static void setHcGranted(Context c, boolean v) { p(c).edit().putBoolean("hc_granted", v).apply(); }
}
