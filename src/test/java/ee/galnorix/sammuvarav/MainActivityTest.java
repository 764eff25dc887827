/*
 * Tests MainActivity's start-up and its bridge to the page. DebugShadow replaces WebView's static
 * debugging switch so the tests can see whether the activity turned it on. lastScript advances the
 * main looper six seconds and returns the last JavaScript the web view evaluated. The tests check
 * that the page is served with the Sammu plugin registered and that a paired start starts
 * SammuService. They also check that the dev-parent flag turns on web debugging, that resource ids
 * map to the expected names, that a tab extra becomes one sgGo call, and that Back reaches the
 * page only while unlocked.
 */
package ee.galnorix.sammuvarav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DebugShadow.class)
public class MainActivityTest {
    /** Robolectric's web view keeps no debugging flag; this one records it. */
    @Implements(WebView.class)
    public static class DebugShadow extends ShadowWebView {
        static boolean debugging;
        /**
         * Records the last value passed instead of calling the platform.
         */
        @Implementation public static void setWebContentsDebuggingEnabled(boolean on) { debugging = on; }
    }

    private final Application c = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> ac;

    @After public void close() { if (ac != null) ac.pause().stop().destroy(); }

    private String lastScript() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return shadowOf(ac.get().getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Test public void startServesPageRegistersPluginAndStartsServiceWhenPaired() throws Exception {
        Prefs.configure(c, "k1", null, null);
        // dev-parent is set before launch; the last assertion expects the activity then to turn on
        // web contents debugging.
        Prefs.setDevParent(c, true);
        ac = TestHost.launch(new Intent(c, MainActivity.class));
        MainActivity a = ac.get();
        assertTrue(a.getBridge().getPlugin("Sammu").getInstance() instanceof SammuPlugin);
        String url = shadowOf(a.getBridge().getWebView()).getLastLoadedUrl();
        // A minimal main-frame GET for the page root is built by hand so the bridge's local server
        // can be asked for the HTML directly.
        WebResourceRequest page = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url + "/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // With \A as the delimiter, next() returns the whole stream as one string.
        String html = new Scanner(a.getBridge().getLocalServer().shouldInterceptRequest(page).getData(), "UTF-8")
                .useDelimiter("\\A").next();
        assertTrue(html.contains("Capacitor.registerPlugin('Sammu')"));
        assertEquals(SammuService.class.getName(), shadowOf(c).getNextStartedService().getComponent().getClassName());
        assertTrue(DebugShadow.debugging);
    }

    @Test public void rJavaIdsNameTheirResources() {
        // The two arrays are parallel: ids[i] must resolve to the package name plus names[i]; e.g.
        // R.style.AppTheme_NoActionBar resolves to style/AppTheme.NoActionBar, with a dot.
        int[] ids = {R.style.AppTheme, R.style.AppTheme_NoActionBar, R.style.AppTheme_NoActionBarLaunch,
                R.string.app_name, R.string.title_activity_main, R.drawable.ic_stat_sammu, R.drawable.splash,
                R.mipmap.ic_launcher, R.mipmap.ic_launcher_round, R.xml.config, R.xml.device_admin};
        String[] names = {"style/AppTheme", "style/AppTheme.NoActionBar", "style/AppTheme.NoActionBarLaunch",
                "string/app_name", "string/title_activity_main", "drawable/ic_stat_sammu", "drawable/splash",
                "mipmap/ic_launcher", "mipmap/ic_launcher_round", "xml/config", "xml/device_admin"};
        for (int i = 0; i < ids.length; i++)
            assertEquals("ee.galnorix.sammuvarav:" + names[i], c.getResources().getResourceName(ids[i]));
    }

    @Test public void tabRunsSgGoOnStartAndOnNewIntent() {
        ac = TestHost.launch(new Intent(c, MainActivity.class).putExtra("tab", "koolitoo"));
        assertEquals("window.sgGo && window.sgGo('koolitoo')", lastScript());
        // The tab extra is removed once used; an unpaired start queues no service and leaves
        // debugging off.
        assertFalse(ac.get().getIntent().hasExtra("tab"));
        assertNull(shadowOf(c).getNextStartedService());
        assertFalse(DebugShadow.debugging);

        // newIntent delivers a second tab to the running activity, and that gives a fresh sgGo
        // call.
        ac.newIntent(new Intent(c, MainActivity.class).putExtra("tab", "kodu"));
        assertEquals("window.sgGo && window.sgGo('kodu')", lastScript());
    }

    @Test public void badTabRunsNothingAndBackIsDeadWhileLocked() {
        // A value with quotes and one with a capital letter are both refused, so no script with
        // sgGo is ever evaluated for them.
        ac = TestHost.launch(new Intent(c, MainActivity.class).putExtra("tab", "x');alert('"));
        ac.newIntent(new Intent(c, MainActivity.class).putExtra("tab", "Kodu"));
        assertFalse(String.valueOf(lastScript()).contains("sgGo"));

        Prefs.setLocked(c, true);
        ac.get().onBackPressed();
        // While locked, Back evaluates no sgBack and does not finish the activity.
        assertFalse(String.valueOf(lastScript()).contains("sgBack"));
        assertFalse(ac.get().isFinishing());
        Prefs.setLocked(c, false);
        ac.get().onBackPressed();
        // Once unlocked, Back asks the page through sgBack, whose script returns 'y' or 'n'.
        assertEquals("(window.sgBack && window.sgBack()) ? 'y' : 'n'", lastScript());
    }
}
