/*
 * Helpers every test uses to drive the app. launch builds MainActivity with a WebView package set.
 * call sends a method to the Sammu plugin over the bridge and blocks for its answer. settle drains
 * a named thread's looper and then the main one. stepSensor and feed add a step counter and push
 * one reading to whoever listens.
 */
package ee.galnorix.sammuvarav;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

/** The host's part in the tests and in Start: starting the app as the launcher does, the plugin's calls, the step sensor. */
final class TestHost {
    private TestHost() { }

    static ActivityController<MainActivity> launch(Intent intent) {
        // The WebView package is set before setup runs the activity through create, start and
        // resume, so one is reported while the activity and its bridge are built.
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(wv);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Calls a plugin method through the bridge, as a message from the page arrives, and waits for its answer. */
    static JSObject call(MainActivity a, String method, JSObject data) throws Exception {
        CompletableFuture<JSObject> out = new CompletableFuture<>();
        // The call has no message handler; the overridden answers complete the future, and a
        // reject makes get throw with the message in its cause.
        a.getBridge().callPluginMethod("Sammu", method, new PluginCall(null, "Sammu", "t", method, data) {
            @Override public void resolve(JSObject d) { out.complete(d); }
            @Override public void resolve() { out.complete(new JSObject()); }
            @Override public void reject(String msg) { out.completeExceptionally(new Exception(msg)); }
        });
        // Blocks up to 30 s for the answer, which may come from another thread.
        return out.get(30, TimeUnit.SECONDS);
    }

    /** Waits until the looper of the named thread has run what is queued, then runs the main looper. */
    static void settle(String thread) {
        // Only a live thread of that name is idled; a finished one is skipped.
        for (Looper l : ShadowLooper.getAllLoopers())
            if (thread.equals(l.getThread().getName()) && l.getThread().isAlive()) shadowOf(l).idle();
        // The main looper runs last, after whatever the tick posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Sensor stepSensor(Context c) {
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        // Registered with the shadow sensor manager so the app finds a step counter.
        shadowOf((SensorManager) c.getSystemService(Context.SENSOR_SERVICE)).addSensor(s);
        return s;
    }

    /** Delivers one step-counter reading once a reader listens. */
    static void feed(Context c, Sensor s, float value) throws InterruptedException {
        org.robolectric.shadows.ShadowSensorManager sm = shadowOf((SensorManager) c.getSystemService(Context.SENSOR_SERVICE));
        // Waits up to about 4 s (200 × 20 ms) for a reader on another thread to register, then
        // sends anyway, which reaches no one if none did.
        for (int i = 0; i < 200 && sm.getListeners().isEmpty(); i++) Thread.sleep(20);
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[]{value}).build());
    }
}
