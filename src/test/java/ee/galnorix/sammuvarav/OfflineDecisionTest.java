/*
 * Checks OfflineDecision, the phone's own lock decision for when the server cannot be asked. It
 * covers the six-digit code made from a secret and a ten-minute time step, and the slack allowed
 * when a typed code is checked. It also covers the curfew and checkpoint clock rules, the check
 * that the clock has not moved since the last stored decision, and the order in which compute lets
 * rules override each other. Values stored through Prefs within a test change what later calls in
 * that test decide.
 */
package ee.galnorix.sammuvarav;

import static org.junit.Assert.*;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineDecisionTest {
    private static final String RFC4226 = "12345678901234567890";
    private final Application c = RuntimeEnvironment.getApplication();

    @Test public void codeIsTheHotpOfTheTenMinuteStep() throws Exception {
        // RFC 4226's test values for counters 0 and 1.
        assertEquals("755224", OfflineDecision.code(RFC4226, 0));
        // The counter is the time in milliseconds divided by 600 000: both 600 000 and 1 199 999
        // give counter 1, so the code changes only on a ten-minute boundary.
        assertEquals("287082", OfflineDecision.code(RFC4226, 600_000));
        assertEquals("287082", OfflineDecision.code(RFC4226, 1_199_999));
    }

    @Test public void verifyCodeTakesTheNeighbourStepsOnly() throws Exception {
        // 1 800 000 ms is step 3, so codes of steps 2 and 4 are accepted and step 5 is refused:
        // one step of slack either way.
        long t = 1_800_000;
        String now = OfflineDecision.code(RFC4226, t);
        assertTrue(OfflineDecision.verifyCode(RFC4226, OfflineDecision.code(RFC4226, t - 600_000), t));
        assertTrue(OfflineDecision.verifyCode(RFC4226, OfflineDecision.code(RFC4226, t + 600_000), t));
        // A space between the two groups of digits is ignored.
        assertTrue(OfflineDecision.verifyCode(RFC4226, now.substring(0, 3) + " " + now.substring(3), t));
        assertFalse(OfflineDecision.verifyCode(RFC4226, OfflineDecision.code(RFC4226, t + 1_200_000), t));
        // One digit too many or too few fails, so a prefix or partial match is not enough.
        assertFalse(OfflineDecision.verifyCode(RFC4226, now + "1", t));
        assertFalse(OfflineDecision.verifyCode(RFC4226, now.substring(1), t));
        // With no secret set, no code verifies.
        assertFalse(OfflineDecision.verifyCode("", now, t));
    }

    @Test public void curfewCheckpointsAndClockTrust() throws Exception {
        assertTrue(OfflineDecision.inCurfew("01:00", "06:00", "03:00"));
        assertFalse(OfflineDecision.inCurfew("01:00", "06:00", "00:30"));
        // A start later than the end wraps past midnight: 22:00 and 05:59 lie inside 21:30–06:00,
        // while 06:00 itself is outside, so the end is exclusive.
        assertTrue(OfflineDecision.inCurfew("21:30", "06:00", "22:00"));
        assertTrue(OfflineDecision.inCurfew("21:30", "06:00", "05:59"));
        assertFalse(OfflineDecision.inCurfew("21:30", "06:00", "06:00"));
        // A start that is not in HH:MM form gives no curfew rather than an exception.
        assertFalse(OfflineDecision.inCurfew("0", "06:00", "03:00"));

        JSONArray cps = new JSONArray("[[\"08:00\",1000],[\"12:00\",3000],[\"18:00\",6000]]");
        // Each pair is a time and the steps due by then; the target is that of the latest
        // checkpoint already passed, and 0 before the first: at 13:00 only 08:00 and 12:00 have
        // passed, giving 3000.
        assertEquals(0, OfflineDecision.cpTarget(cps, "07:59"));
        assertEquals(3000, OfflineDecision.cpTarget(cps, "13:00"));

        // Without a stored decision the clock is not trusted; storing one sets the reference, and
        // a time ten minutes past that moment, with no real time gone by, is refused.
        assertFalse(OfflineDecision.clockTrusted(c, System.currentTimeMillis()));
        Prefs.setLastDecision(c, "{}");
        assertTrue(OfflineDecision.clockTrusted(c, System.currentTimeMillis()));
        assertFalse(OfflineDecision.clockTrusted(c, System.currentTimeMillis() + 600_000));
    }

    @Test public void computeFollowsThePriorityOrder() throws Exception {
        long now = System.currentTimeMillis();
        // Every rule applies at first; each round drops the one that won.
        JSONObject src = new JSONObject().put("day", StepCounter.today()).put("target", 1000).put("steps", 0)
                .put("parent_lock", true).put("parent_until", OfflineDecision.iso(now + 3_600_000))
                .put("curfew", OfflineDecision.hhmm(now)).put("night_end", OfflineDecision.hhmm(now + 60_000))
                .put("homework", new JSONArray().put("matemaatika")).put("hw_deadline", "00:00")
                .put("daily_max", 60).put("usage_min", 60).put("free_day", true).put("free_until", "00:00");
        // The stored decision makes the clock trusted; the hour-long offline window is what a
        // correct unlock code opens.
        Prefs.setLastDecision(c, src.toString());
        Prefs.setOfflineUntil(c, now + 3_600_000);
        // An open offline window wins even over parent_lock and 0 steps; it is cleared again
        // before the rounds below.
        JSONObject d = OfflineDecision.compute(c, src, 0, now);
        assertFalse(d.getBoolean("locked"));
        assertTrue(d.getString("msg").startsWith("📴 Vanem avas (võrguta)"));
        Prefs.setOfflineUntil(c, 0);

        // Per round: the reason expected to win, the field removed afterwards so the next rule can
        // win, and whether that reason locks; parent_until and free_day unlock, the rest lock.
        String[] reasons = {"parent_lock", "parent", "curfew", "homework", "time", "free_day", "steps"};
        String[] drop = {"parent_lock", "parent_until", "curfew", "homework", "daily_max", "free_day", "free_until"};
        boolean[] locked = {true, false, true, true, true, false, true};
        for (int i = 0; i < reasons.length; i++) {
            d = OfflineDecision.compute(c, src, 10, now);
            assertEquals(reasons[i], d.getString("reason"));
            assertEquals(reasons[i], locked[i], d.getBoolean("locked"));
            src.remove(drop[i]);
        }
        src.put("free_until", "24:00");
        // Only a free_until still ahead gives morning: 24:00 is ahead at any time of day, while
        // 00:00 gave steps above.
        assertEquals("morning", OfflineDecision.compute(c, src, 10, now).getString("reason"));

        // The server's steps count only when they are from today.
        src.put("free_until", "00:00").put("steps", 1000);
        // The server's 1000 steps meet the target of 1000 although the phone reports only 10.
        assertFalse(OfflineDecision.compute(c, src, 10, now).getBoolean("locked"));
        src.put("day", "2000-01-01");
        // From another day only the phone's 10 count, so the target is missed.
        assertTrue(OfflineDecision.compute(c, src, 10, now).getBoolean("locked"));

        // With the clock moved, the last lock decision stands.
        src.put("locked", true);
        // Ten minutes past the stored decision the clock is not trusted, so the stored locked flag
        // holds even with 5000 steps.
        d = OfflineDecision.compute(c, src, 5000, now + 600_000);
        assertTrue(d.getBoolean("locked"));
        assertEquals("offline_clock", d.getString("reason"));
    }
}
