// Stand-in for the phone's Health Connect service under Robolectric (the host lacks it): a shadow of
// the platform HealthConnectManager (API 34+) that answers aggregate, aggregateGroupByDuration and
// readRecords (in pages) from the StepsRecords put into `records`. Android builds the real manager
// once a test publishes the "healthconnect" binder service (see available()); robolectric.properties
// registers it.
package healthconnect;

import android.health.connect.AggregateRecordsGroupedByDurationResponse;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.LocalTimeRangeFilter;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.TimeRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.os.OutcomeReceiver;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = HealthConnectManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowHealthConnectManager {
    /** The phone's step records. */
    public static final List<StepsRecord> records = new CopyOnWriteArrayList<>();

    /** Publishes (or withdraws) the Health Connect service. */
    public static void available(boolean on) {
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class,
                new IHealthConnectService.Default());
        ShadowServiceManager.setServiceAvailability("healthconnect", on);
    }

    private static Instant instant(LocalDateTime t) { return t.atZone(ZoneId.systemDefault()).toInstant(); }

    private static Instant[] range(TimeRangeFilter f) {
        if (f instanceof LocalTimeRangeFilter) {
            LocalTimeRangeFilter l = (LocalTimeRangeFilter) f;
            return new Instant[]{instant(l.getStartTime()), instant(l.getEndTime())};
        }
        TimeInstantRangeFilter t = (TimeInstantRangeFilter) f;
        return new Instant[]{t.getStartTime(), t.getEndTime()};
    }

    /** Steps of the records that start in [from, to) and come from one of the origins (none: all). */
    private static List<StepsRecord> select(Instant from, Instant to, Set<DataOrigin> origins) {
        List<StepsRecord> out = new ArrayList<>();
        for (StepsRecord r : records) {
            boolean origin = origins.isEmpty();
            for (DataOrigin o : origins)
                origin |= o.getPackageName().equals(r.getMetadata().getDataOrigin().getPackageName());
            if (origin && !r.getStartTime().isBefore(from) && r.getStartTime().isBefore(to)) out.add(r);
        }
        return out;
    }

    private static Map<Integer, AggregateResult<?>> total(List<StepsRecord> rs, Instant at) {
        long sum = 0;
        List<String> origins = new ArrayList<>();
        for (StepsRecord r : rs) {
            sum += r.getCount();
            origins.add(r.getMetadata().getDataOrigin().getPackageName());
        }
        AggregateResult<Long> res = new AggregateResult<>(sum).setDataOrigins(origins)
                .setZoneOffset(ZoneId.systemDefault().getRules().getOffset(at));
        // Only the steps total is answered in this stub, whatever aggregation types the request
        // names; the platform manager gives a result for each requested type.
        return Collections.singletonMap(StepsRecord.STEPS_COUNT_TOTAL.getAggregationTypeIdentifier(), res);
    }

    /**
     * Results here always go to onResult; the platform manager can instead report failures through
     * onError.
     */
    @Implementation
    protected <T> void aggregate(AggregateRecordsRequest<T> req, Executor ex,
            OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> out) {
        Instant[] r = range(req.getTimeRangeFilter());
        AggregateRecordsResponse<T> resp =
                new AggregateRecordsResponse<>(total(select(r[0], r[1], req.getDataOriginsFilters()), r[0]));
        ex.execute(() -> out.onResult(resp));
    }

    @Implementation
    protected <T> void aggregateGroupByDuration(AggregateRecordsRequest<T> req, Duration step, Executor ex,
            OutcomeReceiver<List<AggregateRecordsGroupedByDurationResponse<T>>, HealthConnectException> out) {
        Instant[] r = range(req.getTimeRangeFilter());
        List<AggregateRecordsGroupedByDurationResponse<T>> groups = new ArrayList<>();
        for (Instant s = r[0]; s.isBefore(r[1]); s = s.plus(step)) {
            Instant e = s.plus(step).isBefore(r[1]) ? s.plus(step) : r[1];
            List<StepsRecord> rs = select(s, e, req.getDataOriginsFilters());
            if (!rs.isEmpty()) groups.add(new AggregateRecordsGroupedByDurationResponse<>(s, e, total(rs, s)));
        }
        ex.execute(() -> out.onResult(groups));
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected <T extends Record> void readRecords(ReadRecordsRequest<T> req, Executor ex,
            OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> out) {
        // Only filter requests work here: a ReadRecordsRequestUsingIds, which the platform manager
        // accepts, fails this cast, and step records come back whatever record type is asked for.
        ReadRecordsRequestUsingFilters<T> f = (ReadRecordsRequestUsingFilters<T>) req;
        Instant[] r = range(f.getTimeRangeFilter());
        List<StepsRecord> all = select(r[0], r[1], f.getDataOrigins());
        // Always ascending by start time here; the request's ascending flag, which the platform
        // manager honours, is ignored.
        all.sort((a, b) -> a.getStartTime().compareTo(b.getStartTime()));
        // Pages of getPageSize() records; the token is the next page's first index, -1 after the last.
        int from = f.getPageToken() == -1 ? 0 : (int) f.getPageToken();
        int to = Math.min(all.size(), from + f.getPageSize());
        ReadRecordsResponse<T> resp =
                new ReadRecordsResponse<>((List<T>) all.subList(from, to), to < all.size() ? to : -1);
        ex.execute(() -> out.onResult(resp));
    }
}
