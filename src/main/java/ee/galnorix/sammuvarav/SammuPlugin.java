/*
 * Capacitor plugin that connects the web page to the native side. Pairing settings go into Prefs,
 * status gathers the stored lock state, the last decision and the step figures into one object,
 * and lock forwards to Lock. HealthSteps blocks, so each Health Connect call runs on a new thread,
 * and the permission screen reports back through healthResult. unlockCode checks a parent's code
 * against the offline secret from the server's last reply, stores an hour-long offline window and
 * wakes SammuService.
 */
package ee.galnorix.sammuvarav;

import android.content.Context;

import androidx.activity.result.ActivityResult;
import androidx.health.connect.client.PermissionController;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.time.LocalDate;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** Veebirakenduse sild (Capacitor.Plugins.Sammu): sidumine, olek, lukk ja võrguta avamiskood. */
@CapacitorPlugin(name = "Sammu")
public class SammuPlugin extends Plugin {

    @PluginMethod
    public void configure(PluginCall call) {
        Context c = getContext();
        Prefs.configure(c, call.getString("key"), call.getString("child"), call.getString("base"));
        // The key is read back from Prefs rather than taken from the call, so the service starts
        // only if a key actually ended up stored.
        if (Prefs.key(c) != null) SammuService.start(c);
        call.resolve();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        Prefs.clear(getContext());
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        Context c = getContext();
        Object decision = JSONObject.NULL;
        // lastDecision holds the server's raw JSON text; if nothing is stored or it fails to
        // parse, decision stays JSON null instead of failing the whole status call.
        try { decision = new JSONObject(Prefs.lastDecision(c)); } catch (Exception ignored) { }
        call.resolve(new JSObject().put("paired", Prefs.key(c) != null).put("locked", Prefs.locked(c))
                .put("decision", decision).put("steps", StepCounter.todayCached(c))
                .put("hours", StepCounter.hoursJson(c, StepCounter.today()))
                .put("sensor", StepCounter.available(c)).put("owner", Lock.isOwner(c))
                .put("overlay", Lock.canOverlay(c)).put("lockTask", Lock.lockTaskKind(c))
                .put("openBlocked", LockOverlay.openBlocked()));
    }

    @PluginMethod
    public void lock(PluginCall call) {
        JSArray allow = call.getArray("allow");
        try {
            // A missing or non-true "locked" counts as unlocked, and a missing allow array is
            // passed on as null rather than an empty list.
            Lock.apply(getActivity(), Boolean.TRUE.equals(call.getBoolean("locked", false)),
                    allow == null ? null : allow.<String>toList());
            // Any exception from Lock.apply is rejected back to the page with the exception text
            // after "lock: ".
            call.resolve();
        } catch (Exception e) { call.reject("lock: " + e); }
    }

    /** Health Connecti andmed; HealthSteps blokeerib, seega eraldi lõimes. */
    @PluginMethod
    public void health(PluginCall call) {
        Context c = getContext();
        new Thread(() -> {
            // best is computed first so hours are fetched only for that one package; with no best
            // origin the reply carries JSON null and no hours key at all.
            String best = HealthSteps.bestOrigin(c);
            JSObject r = new JSObject().put("available", HealthSteps.available(c))
                    .put("granted", HealthSteps.granted(c)).put("polar", HealthSteps.polarToday(c))
                    .put("sources", HealthSteps.sourcesToday(c))
                    .put("best", best == null ? JSONObject.NULL : best);
            if (best != null) {
                JSONArray h = new JSONArray();
                // hoursFor gives one count per local hour of today for that package, so index 7
                // holds the steps from 07:00 to 07:59.
                for (int v : HealthSteps.hoursFor(c, LocalDate.now(), best)) h.put(v);
                r.put("hours", h);
            }
            call.resolve(r);
        }, "sammu-health").start();
    }

    @PluginMethod
    public void healthPermission(PluginCall call) {
        // The Health Connect contract builds the permission screen for the read-steps permission
        // alone, and its result is routed to healthResult by that method's name.
        startActivityForResult(call, PermissionController.createRequestPermissionResultContract()
                .createIntent(getContext(), Collections.singleton(HealthSteps.READ_STEPS)), "healthResult");
    }

    @ActivityCallback
    private void healthResult(PluginCall call, ActivityResult result) {
        Context c = getContext();
        new Thread(() -> {
            // The ActivityResult is never inspected; the grant is re-read from HealthSteps off the
            // main thread and cached in Prefs.
            boolean g = HealthSteps.granted(c);
            Prefs.setHcGranted(c, g);
            call.resolve(new JSObject().put("granted", g));
        }, "sammu-health").start();
    }

    /** Vanema 6-kohaline kood avab telefoni võrguta tunniks; avamine teatatakse serverile. */
    @PluginMethod
    public void unlockCode(PluginCall call) {
        Context c = getContext();
        // A missing code is passed on as the empty string rather than null.
        String code = call.getString("code", "");
        long now = System.currentTimeMillis();
        if (!OfflineDecision.verifyCode(Prefs.offlineSecret(c), code, now)) {
            call.resolve(new JSObject().put("ok", false));
            return;
        }
        // 3 600 000 ms is one hour, so a code accepted at 10:00 opens until 11:00; until is
        // returned so the page can show it.
        long until = now + 3_600_000L;
        Prefs.setOfflineUntil(c, until);
        // The accepted code is kept as a pending unlock; SammuService.check sends it as
        // offline_unlock and clears it only after a 2xx reply, so it survives failed attempts
        // until the server has it.
        Prefs.setPendingUnlock(c, code);
        SammuService.poke(c);
        call.resolve(new JSObject().put("ok", true).put("until", until));
    }
}
