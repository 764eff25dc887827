/*
 * Runs the whole app once under Robolectric against ParentServer. It writes default rules if none
 * are given, launches MainActivity, calls the plugin's configure with the server's address and
 * sends the activity to the background. It then builds the service from the start intent that
 * configure queued and waits for its tick thread. Last, it prints the page URL, the checks the
 * server received, the lock state, the decision message and whether the overlay is up.
 */
package ee.galnorix.sammuvarav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import server.ParentServer;

/**
 * Starts the app under Robolectric as the launcher does, pairs it with the stand-in parent server
 * the way the page does, lets SammuService tick once and prints what the phone shows.
 * Run: mvn -q test -Dtest=Start [-Drules=RULES.properties]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        String rules = System.getProperty("rules");
        if (rules == null) {
            File f = File.createTempFile("rules", ".properties");
            // The key in these rules is the same one that configure sends below.
            Files.writeString(f.toPath(), "key=demo\ntarget=5000\nallow=com.android.chrome\noff_secret=demo-secret\n");
            rules = f.getPath();
        }
        // base() supplies the address the app is paired with.
        ParentServer server = new ParentServer(0, rules).start();
        // The host's part: the overlay permission that the user gave.
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();

        ActivityController<MainActivity> launched = TestHost.launch(new Intent(app, MainActivity.class));
        MainActivity a = launched.get();
        TestHost.call(a, "configure", new JSObject().put("key", "demo").put("child", "Mari").put("base", server.base()));
        // With the activity stopped, MainActivity is not in front, so a locked decision brings up
        // the overlay in tick.
        launched.pause().stop(); // the child goes home

        // Robolectric does not run started services by itself; the intent queued by configure is
        // taken and driven through create and startCommand, which posts the first tick.
        Robolectric.buildService(SammuService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waiting on the sammu-tick thread lets the check finish before anything is printed.
        TestHost.settle("sammu-tick");

        System.out.println("page:    " + a.getBridge().getWebView().getUrl() + " (assets/public/index.html)");
        System.out.println("server:  " + server.base() + " received " + server.checks);
        System.out.println("locked:  " + Prefs.locked(app));
        System.out.println("message: " + new org.json.JSONObject(Prefs.lastDecision(app)).optString("msg"));
        System.out.println("overlay: " + (LockOverlay.showing() ? "up" : "not shown"));
        server.stop();
    }
}
