/*
 * Turns the device's cumulative step sensor into a total for each day plus an hourly breakdown,
 * both kept in the Prefs store. readToday takes one sensor reading on a temporary thread and hands
 * it to update. update converts the count since boot into today's total by comparing it with the
 * last raw reading, then passes the growth to addHour, whose cells add up to step_hsum. Day keys
 * are yyyy-MM-dd in the device time zone.
 */
package ee.galnorix.sammuvarav;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/** Sammude lugemine TYPE_STEP_COUNTER sensorist, tänane summa ja tunnijaotus. */
public final class StepCounter {

    private StepCounter() { }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** Sellel seadmel on natiivne sammuloendur. */
    static boolean available(Context c) {
        SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }

    /** Kui kaua oodatakse sensori esimest lugemit. */
    static final int READ_SENSOR_TIMEOUT_MS = 4000;

    /** Loeb sensori ja uuendab tänast summat; blokeerib kuni 4 s, seega mitte UI-lõimest. */
    static int readToday(Context c) {
        SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // -1 marks a device without a step sensor, which is distinct from 0 steps.
        if (sensor == null) return -1;
        // The listener runs on its own looper, so this thread can wait on the latch without
        // blocking event delivery.
        HandlerThread ht = new HandlerThread("sammu-steps");
        ht.start();
        final float[] result = {-1f};
        final CountDownLatch latch = new CountDownLatch(1);
        SensorEventListener listener = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent event) {
                result[0] = event.values[0];
                latch.countDown();
            }
            @Override public void onAccuracyChanged(Sensor s, int acc) { }
        };
        try {
            sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL,
                    new Handler(ht.getLooper()));
            // Returns after the first event or after 4 s; if no event came, result stays -1.
            latch.await(READ_SENSOR_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
            // jäta puhvrist
        } finally {
            // The listener is removed and the thread stopped even after a timeout or an error.
            try { sm.unregisterListener(listener); } catch (Exception ignored) { }
            ht.quitSafely();
        }
        if (result[0] < 0) return todayCached(c); // sensor ei vastanud: puhverdatud väärtus
        return update(c, (long) result[0]);
    }

    static int todayCached(Context c) {
        SharedPreferences p = Prefs.p(c);
        // A total saved on an earlier day reads as 0.
        return today().equals(p.getString("step_day", "")) ? p.getInt("step_today", 0) : 0;
    }

    /** Tänane summa sensori kumulatiivsest lugemist (taaskäivitusel loendur nullist). */
    static synchronized int update(Context c, long eventSteps) {
        SharedPreferences p = Prefs.p(c);
        String today = today();
        String day = p.getString("step_day", "");
        long last = p.getLong("step_last", -1);
        int acc = p.getInt("step_today", 0);
        int add = 0;
        // On a new day, the counter's growth since the last reading goes to today; for example,
        // last 10,000 and now 10,300 gives 300. A drop after a reboot gives 0.
        if (!today.equals(day)) {
            day = today; add = (last >= 0 && eventSteps >= last) ? (int) (eventSteps - last) : 0;
            acc = add;
        } else if (last >= 0) {
            // On the same day, last 10,000, now 10,250 and a stored 4000 give 4250. If the counter
            // fell because of a reboot reset, the whole raw value is new, so 120 adds 120.
            if (eventSteps < last) add = (int) eventSteps; else add = (int) (eventSteps - last);
            acc = acc + add;
        } else {
            // The very first reading only sets the baseline, so today starts at 0.
            acc = 0;
        }
        p.edit().putString("step_day", day).putLong("step_last", eventSteps)
                .putInt("step_today", acc).apply();
        // Passes on only the part of today's total that the hourly cells do not hold yet.
        addHour(c, day, acc - hourSum(p, day));
        return acc;
    }

    private static int hourSum(SharedPreferences p, String day) {
        return day.equals(p.getString("step_hday", "")) ? p.getInt("step_hsum", 0) : 0;
    }

    /** Lisab sammukasvu jooksva tunni lahtrisse. */
    static synchronized void addHour(Context c, String day, int add) {
        if (add <= 0) return;
        SharedPreferences p = Prefs.p(c);
        if (!day.equals(p.getString("step_hday", ""))) {
            // Selle päeva tunnijaotust veel pole ja kasv on suur: seda ei panda ühte tundi,
            // tunnid jäävad nulliks ja summaks võetakse tänane seis.
            if (add > 300) {
                // update applied step_today before this call, and apply() updates memory at once,
                // so this reads the new total.
                p.edit().putString("step_h_" + day, "[]").putString("step_hday", day)
                        .putInt("step_hsum", p.getInt("step_today", 0)).apply();
                return;
            }
        }
        int[] h = hours(c, day);
        // Adds the growth to the cell for the current local hour, 0 to 23.
        h[Calendar.getInstance().get(Calendar.HOUR_OF_DAY)] += add;
        StringBuilder sb = new StringBuilder("[");
        int sum = 0;
        for (int i = 0; i < 24; i++) { if (i > 0) sb.append(','); sb.append(h[i]); sum += h[i]; }
        p.edit().putString("step_h_" + day, sb.append(']').toString())
                .putString("step_hday", day).putInt("step_hsum", sum).apply();
    }

    /** Päeva sammud tunniti (24 lahtrit). */
    static int[] hours(Context c, String day) {
        int[] h = new int[24];
        try {
            JSONArray a = new JSONArray(Prefs.p(c).getString("step_h_" + day, "[]"));
            // Missing or corrupt data gives zeros, and any entries past the 24th are ignored.
            for (int i = 0; i < Math.min(24, a.length()); i++) h[i] = a.optInt(i, 0);
        } catch (Exception ignored) { }
        return h;
    }

    /** Päeva sammud tunniti JSON-massiivina. */
    static JSONArray hoursJson(Context c, String day) {
        JSONArray a = new JSONArray();
        for (int x : hours(c, day)) a.put(x);
        return a;
    }

}
