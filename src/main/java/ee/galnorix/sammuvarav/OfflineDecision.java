/*
 * Rebuilds the phone's lock decision without a network, starting from the last online decision
 * JSON. compute first asks clockTrusted whether the wall clock and elapsed realtime have moved
 * together since that decision was saved. If they have not, it only repeats the saved locked
 * state. Otherwise it re-runs the rules in a fixed order, using local "HH:mm" time, local step
 * counts and stored parent unlocks. code and verifyCode make and check 6-digit codes from a shared
 * secret, one code per 10-minute step.
 */
package ee.galnorix.sammuvarav;

import android.content.Context;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineDecision {

    private OfflineDecision() { }

    static final long STEP_MS = 600_000;

    /**
     * Both formatters use the device time zone. hhmm always gives a zero-padded "HH:mm", which the
     * plain string comparisons below rely on.
     */
    static String hhmm(long ms) { return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms)); }
    static String iso(long ms) { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(ms)); }

    /**
     * Only the first 19 characters are read, so any zone or fraction suffix is dropped. Null,
     * short or unparsable input gives 0, which compute treats as no parent unlock.
     */
    static long parseIso(String s) {
        if (s == null || s.length() < 19) return 0;
        try { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(s.substring(0, 19)).getTime(); }
        catch (Exception e) { return 0; }
    }

    /** TOTP-laadne kood: HMAC-SHA1, 10-min samm, 6 numbrit. */
    static String code(String secret, long ms) throws Exception {
        // Counts whole 10-minute steps since the epoch; for example, ms = 1,250,000 gives step 2,
        // and it stays 2 until 1,800,000.
        long step = Math.floorDiv(ms, STEP_MS);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] c = new byte[8];
        for (int i = 7; i >= 0; i--) { c[i] = (byte) (step & 0xffL); step >>= 8; }
        byte[] h = mac.doFinal(c);
        // The low 4 bits of the last byte choose an offset from 0 to 15. SHA-1 output is 20 bytes,
        // so o+3 is at most 18 and stays in range.
        int o = h[h.length - 1] & 0x0f;
        // Takes 31 bits from the offset, with the top bit masked, then mod 1,000,000 and
        // zero-padding always give exactly 6 digits.
        long bin = ((h[o] & 0x7fL) << 24) | ((h[o + 1] & 0xffL) << 16) | ((h[o + 2] & 0xffL) << 8) | (h[o + 3] & 0xffL);
        return String.format(Locale.US, "%06d", bin % 1000000L);
    }

    /** Kontrollib koodi, lubades ±1 sammu kellanihet. */
    static boolean verifyCode(String secret, String in, long ms) {
        if (secret == null || secret.isEmpty() || in == null) return false;
        String digits = in.replaceAll("[^0-9]", "");
        if (digits.length() != 6) return false;
        try {
        // Accepts the code of the previous, current or next step, and any HMAC failure counts as a
        // mismatch. Input such as "123 456" is checked as "123456" because non-digits were
        // stripped first.
        for (int w = -1; w <= 1; w++) if (code(secret, ms + w * STEP_MS).equals(digits)) return true;
        } catch (Exception e) { return false; }
        return false;
    }

    static boolean inCurfew(String curfew, String nightEnd, String now) {
        if (curfew == null || curfew.isEmpty() || "0".equals(curfew)) return false;
        String end = (nightEnd == null || nightEnd.isEmpty()) ? "06:00" : nightEnd;
        // A curfew before noon is a window within the same night, such as "01:00" to "06:00".
        // Otherwise the window wraps midnight: "21:00" matches "23:10" and "05:59" but not
        // "12:00".
        if (curfew.compareTo("12:00") < 0) return now.compareTo(curfew) >= 0 && now.compareTo(end) < 0;
        return now.compareTo(curfew) >= 0 || now.compareTo(end) < 0;
    }

    /** Kell on usaldatav, kui seinakella ja elapsedRealtime muutus viimasest online-otsusest klapib (alla 5 min vahe). */
    static boolean clockTrusted(Context c, long ms) {
        long dw = Prefs.decWall(c), de = Prefs.decElapsed(c);
        long e = SystemClock.elapsedRealtime();
        // Elapsed realtime restarts at boot, so a value below the stored one counts as untrusted.
        if (dw <= 0 || de <= 0 || e < de) return false;
        // The wall and elapsed deltas must agree within 5 minutes. For example, 3,600,000 against
        // 3,500,000 ms differs by 100,000, so the clock is trusted, but moving the clock by an
        // hour is not.
        return Math.abs((ms - dw) - (e - de)) < 300000;
    }

    /** Viimase kontrollpunkti siht, mille kellaaeg on juba käes; muidu 0. */
    static int cpTarget(JSONArray cps, String now) {
        // The last entry in array order whose "HH:mm" time has come sets the target. With
        // [["10:00",3000],["14:00",6000]], "12:30" gives 3000 and any time before "10:00" gives 0.
        int t = 0;
        for (int i = 0; i < cps.length(); i++) {
            JSONArray cp = cps.optJSONArray(i);
            if (cp == null || cp.length() < 2) continue;
            if (now.compareTo(cp.optString(0, "99:99")) >= 0) t = cp.optInt(1, t);
        }
        return t;
    }

    /**
     * decide()-analoog offline režiimile. {@code source} = viimane online-otsus (JSON),
     * {@code stepsToday} = kohapeal loetud tänased sammud.
     * Tagastab sama kujuga vastuse, lisaks steps, now ja offline lipp.
     */
    static JSONObject compute(Context c, JSONObject source, int stepsToday, long ms) throws Exception {
        JSONObject dec = new JSONObject(source.toString());
        if (!clockTrusted(c, ms)) {
            // Kellale ei saa loota: kehtib viimane lukuotsus.
            boolean keep = source.optBoolean("locked", false);
            dec.put("locked", keep); dec.put("reason", keep ? "offline_clock" : JSONObject.NULL);
            dec.put("msg", "📴 " + (keep ? "Võrku pole ja telefoni kell muutus — kehtib viimane lukuotsus, kuni võrk tuleb." : source.optString("msg", "Telefon on lahti.")));
            dec.put("offline", true); return dec;
        }
        String now = hhmm(ms);
        String day = StepCounter.today();
        // Server steps count only if the saved decision is from today, and the larger of the two
        // counts wins.
        int steps = Math.max(stepsToday, day.equals(source.optString("day", "")) ? source.optInt("steps", 0) : 0);
        int target = source.optInt("target", 0);
        // Praegu kehtiv kontrollpunkti siht (tänane või baas-ajakava).
        JSONArray effCp = source.optJSONArray(day.equals(source.optString("day", "")) ? "checkpoints" : "checkpoints_base");
        if (effCp != null && effCp.length() > 0) target = cpTarget(effCp, now);
        long offlineUntil = Prefs.offlineUntil(c);
        long parentUntil = parseIso(source.optString("parent_until", ""));
        JSONArray hw = day.equals(source.optString("day", "")) ? source.optJSONArray("homework") : null;
        boolean locked; String reason; String msg;
        // The first matching branch wins, so an offline parent unlock beats even parent_lock.
        // Steps matter only when no parent, curfew, homework, time-limit or free-day rule applies.
        if (offlineUntil > ms) {
            locked = false; reason = "parent"; msg = "Vanem avas (võrguta) kuni " + hhmm(offlineUntil) + ".";
        } else if (source.optBoolean("parent_lock", false)) {
            locked = true; reason = "parent_lock"; msg = "🔒 Vanem lukustas telefoni. Avab vanem.";
        } else if (parentUntil > ms) {
            locked = false; reason = "parent"; msg = "Vanema lahtilukustus kuni " + hhmm(parentUntil) + ".";
        } else if (inCurfew(source.optString("curfew", "0"), source.optString("night_end", "06:00"), now)) {
            locked = true; reason = "curfew"; msg = "Öörahu kuni " + source.optString("night_end", "06:00") + " — telefon on ööseks lukus.";
        } else if (hw != null && hw.length() > 0 && now.compareTo(source.optString("hw_deadline", "20:00")) >= 0) {
            locked = true; reason = "homework"; msg = "📚 Homsed koolitööd tegemata — telefon on lukus alates " + source.optString("hw_deadline", "20:00") + ".";
        } else if (day.equals(source.optString("day", "")) && source.optInt("daily_max", 0) > 0
                && source.optInt("usage_min", 0) >= source.optInt("daily_max", 0)) {
            locked = true; reason = "time"; msg = "Päeva ekraaniaeg on täis.";
        } else if (day.equals(source.optString("day", "")) && source.optBoolean("free_day", false)) {
            locked = false; reason = "free_day"; msg = "🎟 Vaba päev — täna sammud lukku ei pane.";
        } else if (steps >= target || now.compareTo(source.optString("free_until", "12:00")) >= 0) {
            locked = steps < target; reason = locked ? "steps" : null;
            msg = steps < target ? "Veel " + (target - steps) + " sammu, siis avaneb telefon (täna " + steps + " / siht " + target + ")."
                    : "Kõik reeglid täidetud — head kasutamist!";
        } else {
            locked = false; reason = "morning";
            msg = "Hommik on vaba kuni " + source.optString("free_until", "12:00")
                    + " — siis loevad sammud (täna " + steps + " / siht " + target + ").";
        }
        dec.put("locked", locked); dec.put("reason", reason == null ? JSONObject.NULL : reason);
        dec.put("msg", "📴 " + msg); dec.put("steps", steps);
        dec.put("now", now); dec.put("offline", true);
        return dec;
    }
}
