package ee.galnorix.sammuvarav;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /** Praegu elus olev MainActivity (null → puudub). */
    private static volatile MainActivity live;

    /** Kas MainActivity on esiplaanil. */
    private static volatile boolean front;
    static boolean inFront() { return front; }

    /** Viimase onResume() aeg (ms). */
    static volatile long resumedAt;

    /** Kutsub veebirakenduses window.sgPoke(), kui see on olemas. */
    static void jsPoke() {
        MainActivity a = live;
        if (a == null) return;
        // runOnUiThread lets jsPoke be called from any thread.
        a.runOnUiThread(() -> {
            try { a.getBridge().getWebView().evaluateJavascript("window.sgPoke && window.sgPoke()", null); }
            catch (Exception ignored) { }
        });
    }

    @Override
    public void onDestroy() {
        // Cleared only if no newer instance has replaced it, since a new onCreate can run before
        // the old onDestroy.
        if (live == this) live = null;
        super.onDestroy();
    }

    private final Handler selfCheck = new Handler(Looper.getMainLooper());
    /**
     * Kuni rakendus on esiplaanil, eemaldab iga 2 s järel ülekatte, kui see on nähtav.
     */
    private final Runnable noOverlay = new Runnable() { @Override public void run() {
        if (!front) return;
        if (LockOverlay.showing()) LockOverlay.hide(MainActivity.this);
        selfCheck.postDelayed(this, 2000);
    }};

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        goTab(intent);
    }

    /** Lisa "tab" olemasolul avab veebirakenduses selle vahekaardi (window.sgGo). */
    private void goTab(Intent intent) {
        String tab = intent == null ? null : intent.getStringExtra("tab");
        // Only 2–12 lowercase letters pass, so the value cannot contain quotes that would break
        // the JS string literal built below.
        if (tab == null || !tab.matches("[a-z]{2,12}")) return;
        // Removed so a later goTab on the same intent does nothing.
        intent.removeExtra("tab");
        // saadetakse mitu korda, kuna veebivaade ei pruugi veel valmis olla
        Handler h = new Handler(Looper.getMainLooper());
        for (int delay : new int[]{400, 2000, 5000}) h.postDelayed(() -> {
            try { getBridge().getWebView().evaluateJavascript(
                    "window.sgGo && window.sgGo('" + tab + "')", null); }
            catch (Exception ignored) { }
        }, delay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SammuPlugin.class); // enne super.onCreate()
        super.onCreate(savedInstanceState);
        try { WebView.setWebContentsDebuggingEnabled(Prefs.devParent(this)); } catch (Exception e) { }
        live = this;
        goTab(getIntent());
        if (Prefs.key(this) != null) SammuService.start(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumedAt lets LockOverlay.openApp see whether this resume happened after its launch
        // attempt.
        resumedAt = System.currentTimeMillis();
        front = true;
        LockOverlay.hide(this);
        // Removing first keeps one 2 s chain across repeated resumes; onPause ends it.
        selfCheck.removeCallbacks(noOverlay);
        selfCheck.postDelayed(noOverlay, 2000);
        // Lock task is reapplied on every resume while the locked flag is set, restoring it after
        // it was stopped.
        if (Prefs.locked(this)) Lock.apply(this, true, Prefs.allow(this));
    }

    @Override
    public void onPause() { super.onPause(); front = false; selfCheck.removeCallbacks(noOverlay); }

    /**
     * Lukus ei tee tagasinupp midagi; muidu küsib veebirakenduselt, kas see käsitles tagasinupu ise.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (Prefs.locked(this)) return;
        try {
            getBridge().getWebView().evaluateJavascript(
                    "(window.sgBack && window.sgBack()) ? 'y' : 'n'",
                    v -> { if (!"\"y\"".equals(v)) super.onBackPressed(); });
        } catch (Exception e) { super.onBackPressed(); }
    }
}
