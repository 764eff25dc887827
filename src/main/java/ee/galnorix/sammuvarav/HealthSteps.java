/*
 * Reads today's and per-hour step counts from Health Connect for the rest of the app. Every Health
 * Connect call is a Kotlin suspend function, so each helper first checks permission through
 * granted and then runs its request through await, which blocks the calling thread for up to 8 s.
 * Failures are logged and turned into -1, zeros or an empty result instead of being thrown.
 * sourcesToday reads raw records and sums them per package, and bestOrigin picks one package from
 * that summary.
 */
package ee.galnorix.sammuvarav;

import android.content.Context;
import android.util.Log;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.aggregate.AggregationResult;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.request.AggregateRequest;
import androidx.health.connect.client.time.TimeRangeFilter;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sammude lugemine Health Connectist.
 */
public final class HealthSteps {
    private HealthSteps() {}

    /**
     * Package whose data is preferred: polarToday counts only its steps, and bestOrigin returns it
     * as soon as it appears among today's sources.
     */
    static final String POLAR_PKG = "fi.polar.polarflow";
    static final String TAG = "HealthSteps";
    /** Health Connecti samm-luba. */
    static final String READ_STEPS =
            androidx.health.connect.client.permission.HealthPermission.getReadPermission(
                    kotlin.jvm.JvmClassMappingKt.getKotlinClass(
                            StepsRecord.class));

    /** Health Connect on saadaval. */
    static boolean available(Context c) {
        // Any Throwable, including a Health Connect class missing at runtime, counts as
        // unavailable instead of reaching the caller.
        try {
            return HealthConnectClient.getSdkStatus(c)
                    == HealthConnectClient.SDK_AVAILABLE;
        } catch (Throwable t) { return false; }
    }

    /**
     * HC on Kotlin suspend — blokeeriv kutse CountDownLatchi abil (ootab kuni 8 s).
     */
    @SuppressWarnings("unchecked")
    private static <T> T await(java.util.function.Function<kotlin.coroutines.Continuation<? super T>, Object> f)
            throws Exception {
        // The latch and reference let this thread wait for resumeWith, which may run on another
        // thread; out receives either the value or a kotlin.Result.Failure box.
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        final java.util.concurrent.atomic.AtomicReference<Object> out =
                new java.util.concurrent.atomic.AtomicReference<>();
        Object r = f.apply(new kotlin.coroutines.Continuation<T>() {
            @Override public kotlin.coroutines.CoroutineContext getContext() {
                return kotlin.coroutines.EmptyCoroutineContext.INSTANCE;
            }
            @Override public void resumeWith(Object result) {
                out.set(result);
                latch.countDown();
            }
        });
        // If the suspend function finished without suspending, its return value is the result and
        // the latch is never waited on.
        if (r != kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED()) return (T) r;
        // A timeout surfaces as an Exception, which every caller here catches and maps to its own
        // fallback value.
        if (!latch.await(8, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new Exception("Health Connect ei vastanud");
        }
        Object v = out.get();
        // A failed resumption arrives as a Result.Failure object, so its exception is rethrown
        // wrapped rather than returned as the value.
        if (v instanceof kotlin.Result.Failure) {
            throw new Exception(((kotlin.Result.Failure) v).exception);
        }
        return (T) v;
    }

    /** Sammuluba antud (Health Connect). Puudub / viga → false. */
    static boolean granted(Context c) {
        if (!available(c)) return false;
        try {
            HealthConnectClient hc = HealthConnectClient.getOrCreate(c);
            // This is a blocking round trip of its own, so polarToday, hoursFor and sourcesToday
            // each make one extra call before their real request.
            java.util.Set<String> g = await(cont -> hc.getPermissionController().getGrantedPermissions(cont));
            // Only the step read permission is checked; other granted permissions are ignored.
            return g != null && g.contains(READ_STEPS);
        } catch (Throwable t) {
            Log.i(TAG, "granted: " + t);
            return false;
        }
    }

    static TimeRangeFilter today() {
        // The range runs from local midnight to now in the device's default zone, e.g. at 14:30 it
        // covers 00:00 to 14:30 of today.
        java.time.ZoneId z = java.time.ZoneId.systemDefault();
        return TimeRangeFilter.between(
                LocalDate.now(z).atStartOfDay(), LocalDateTime.now(z));
    }

    /**
     * Tänased sammud Polari koondisest. -1 → Health Connect puudub, luba pole või viga.
     */
    static long polarToday(Context c) {
        // -1 means no data could be read and is distinct from 0, which is a successful query that
        // found no steps from that package.
        if (!granted(c)) return -1;
        try {
            HealthConnectClient hc = HealthConnectClient.getOrCreate(c);
            java.util.Set<DataOrigin> polar = new java.util.HashSet<>();
            polar.add(new DataOrigin(POLAR_PKG));
            AggregateRequest req = new AggregateRequest(
                    java.util.Collections.singleton(StepsRecord.COUNT_TOTAL), today(), polar);
            AggregationResult res = await(cont -> hc.aggregate(req, cont));
            Long s = (res == null) ? null : res.get(StepsRecord.COUNT_TOTAL);
            // An aggregate without a step value yields 0, not -1.
            return s == null ? 0 : s;
        } catch (Throwable t) {
            Log.w(TAG, "polarToday: " + t);
            return -1;
        }
    }

    /** Paketi sammud antud päeval tunnikaupa (indeks = kell). */
    static int[] hoursFor(Context c, LocalDate day, String pkg) {
        // The array is indexed by local hour 0 to 23 and stays all zeros when permission is
        // missing or the request fails.
        int[] h = new int[24];
        if (!granted(c)) return h;
        try {
            HealthConnectClient hc = HealthConnectClient.getOrCreate(c);
            java.time.ZoneId z = java.time.ZoneId.systemDefault();
            LocalDateTime start = day.atStartOfDay();
            LocalDateTime end = day.plusDays(1).atStartOfDay();
            // For today the range stops at now, so the current hour's bucket is partial and later
            // hours stay 0.
            if (day.equals(LocalDate.now(z))) end = LocalDateTime.now(z);
            java.util.Set<DataOrigin> os = new java.util.HashSet<>();
            os.add(new DataOrigin(pkg));
            androidx.health.connect.client.request.AggregateGroupByDurationRequest req =
                    new androidx.health.connect.client.request.AggregateGroupByDurationRequest(
                            java.util.Collections.singleton(StepsRecord.COUNT_TOTAL),
                            TimeRangeFilter.between(start, end),
                            java.time.Duration.ofHours(1), os);
            java.util.List<androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration> res =
                    await(cont -> hc.aggregateGroupByDuration(req, cont));
            if (res != null) for (androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration d : res) {
                // Each one-hour bucket goes to the hour of its start time in the default zone,
                // e.g. a bucket starting at 14:00 local adds to h[14]; because of +=, two buckets
                // mapping to the same hour are summed.
                int hr = d.getStartTime().atZone(z).getHour();
                Long v = d.getResult().get(StepsRecord.COUNT_TOTAL);
                if (v != null && hr >= 0 && hr < 24) h[hr] += v;
            }
        } catch (Throwable t) {
            Log.w(TAG, "hoursFor: " + t);
        }
        return h;
    }

    /** Tänaste sammude allikas: Polar, kui olemas, muidu enim samme andnud pakett (v.a meie oma). null → puudub. */
    static String bestOrigin(Context c) {
        // Relies on the per-package totals, so it costs a full record read and returns null when
        // that list is empty.
        JSONArray srcs = sourcesToday(c);
        // bestSteps starts at -1, so a package reporting 0 steps can still be chosen.
        String best = null; long bestSteps = -1;
        for (int i = 0; i < srcs.length(); i++) {
            JSONObject o = srcs.optJSONObject(i); if (o == null) continue;
            String p = o.optString("pkg");
            // POLAR_PKG is returned as soon as it is seen, whatever its step count.
            if (POLAR_PKG.equals(p)) return p;
            // The app's own package is never chosen; among the rest the highest total wins and a
            // tie keeps the first one met, e.g. {own: 900, A: 500, B: 1200} gives B.
            if (!p.equals(c.getPackageName()) && o.optLong("steps") > bestSteps) {
                bestSteps = o.optLong("steps"); best = p;
            }
        }
        return best;
    }

    /**
     * Tänased Health Connecti sammud paketi kaupa: [{pkg, steps}].
     */
    static JSONArray sourcesToday(Context c) {
        JSONArray out = new JSONArray();
        // Without permission the array is empty, the same as a day with no records.
        if (!granted(c)) return out;
        try {
            HealthConnectClient hc = HealthConnectClient.getOrCreate(c);
            TimeRangeFilter day = today();
            java.util.Map<String, Long> by = new java.util.HashMap<>();
            String page = null;
            // Counts are summed per source package over every page of up to 1000 records. Output
            // order follows the HashMap, so it is unspecified.
            do {
                // The empty origin set applies no origin filter, so records from every app are
                // read in ascending time order, 1000 per page, continuing from page.
                androidx.health.connect.client.request.ReadRecordsRequest<StepsRecord> req =
                        new androidx.health.connect.client.request.ReadRecordsRequest<>(
                                kotlin.jvm.JvmClassMappingKt.getKotlinClass(StepsRecord.class),
                                day, java.util.Collections.emptySet(), true, 1000, page);
                androidx.health.connect.client.response.ReadRecordsResponse<StepsRecord> resp =
                        await(cont -> hc.readRecords(req, cont));
                if (resp != null) for (StepsRecord r : resp.getRecords()) {
                    String pkg = r.getMetadata().getDataOrigin().getPackageName();
                    by.put(pkg, by.getOrDefault(pkg, 0L) + r.getCount());
                }
                // A null page token ends the loop, and so does a null response.
                page = (resp == null) ? null : resp.getPageToken();
            } while (page != null);
            // The array is filled only after every page is read, so an error on any page leaves
            // the result empty.
            for (java.util.Map.Entry<String, Long> e : by.entrySet()) {
                out.put(new JSONObject().put("pkg", e.getKey()).put("steps", e.getValue()));
            }
        } catch (Throwable t) { Log.w(TAG, "sources: " + t); }
        return out;
    }
}
