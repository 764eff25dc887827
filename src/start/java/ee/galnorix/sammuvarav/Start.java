package ee.galnorix.sammuvarav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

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
            Files.writeString(f.toPath(), "key=demo\ntarget=5000\nallow=com.android.chrome\noff_secret=demo-secret\n");
            rules = f.getPath();
        }
        ParentServer server = new ParentServer(0, rules).start();
        // The host's part: a WebView package, and the overlay permission that the user gave.
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(wv);
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();

        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = launched.get();
        JSObject pair = new JSObject().put("key", "demo").put("child", "Mari").put("base", server.base());
        ((SammuPlugin) a.getBridge().getPlugin("Sammu").getInstance())
                .configure(new PluginCall(null, "Sammu", "1", "configure", pair) {
                    @Override public void resolve() { }
                });
        launched.pause().stop(); // the child goes home

        Robolectric.buildService(SammuService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (Looper l : ShadowLooper.getAllLoopers())
            if ("sammu-tick".equals(l.getThread().getName())) shadowOf(l).idle();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("page:    " + a.getBridge().getWebView().getUrl() + " (assets/public/index.html)");
        System.out.println("server:  " + server.base() + " received " + server.checks);
        System.out.println("locked:  " + Prefs.locked(app));
        System.out.println("message: " + new org.json.JSONObject(Prefs.lastDecision(app)).optString("msg"));
        System.out.println("overlay: " + (LockOverlay.showing() ? "up" : "not shown"));
        server.stop();
    }
}
