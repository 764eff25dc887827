/*
 * Draws a full-screen system overlay window over other apps while the lock is on, and removes it
 * once the lock is off or MainActivity is in front. All static state is touched only inside MAIN
 * posts, so show, hide and the watcher run in order on the main thread. show adds the window once
 * and afterwards only updates its message; adding it also starts WATCH, a 5 s loop that hides the
 * overlay or keeps SammuService running. The overlay's button calls openApp, which falls back to a
 * full-screen notification and a changed hint when MainActivity does not come to front.
 */
package ee.galnorix.sammuvarav;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

/**
 * Täisekraani ülekate, mis katab telefoni, kui lukk on peal ja Sammuvärav pole esiplaanil.
 */
final class LockOverlay {
    private static final String TAG = "LockOverlay";
    /**
     * Every change to the fields below goes through this handler, so they are only read and
     * written on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static View view;           // ülekatte vaade (null → pole näidatud)
    private static TextView msgView;    // teate tekst ülekattel
    private static TextView hintView;   // vihje nupu all
    private static String lastMsg = ""; // viimati näidatud teade
    /**
     * Counts failed openApp attempts and is never reset in this class.
     */
    private static int openBlocked = 0; // mitu korda rakenduse avamine ülekattelt ebaõnnestus

    private LockOverlay() {}

    /** Mitu korda rakenduse avamine ülekattelt ebaõnnestus. */
    static int openBlocked() { return openBlocked; }

    /** Kas ülekate on praegu ekraanil. */
    static boolean showing() { return view != null; }

    /** Näitab ülekatet teatega; kui see on juba ekraanil, uuendab ainult teadet. */
    static void show(Context c, String msg) {
        // The application context is kept so the window and watcher do not hold the caller; a null
        // message becomes an empty one.
        final Context app = c.getApplicationContext();
        final String m = msg == null ? "" : msg;
        MAIN.post(() -> {
            try {
                // aknast eemaldatud vaade loetakse puuduvaks
                if (view != null && !view.isAttachedToWindow()) { view = null; msgView = null; }
                if (view != null) {
                    // The text is set only when it differs from the last one, and the window is
                    // not rebuilt.
                    if (!m.equals(lastMsg) && msgView != null) { msgView.setText(m); lastMsg = m; }
                    return;
                }
                // Without overlay permission nothing is shown and nothing is logged.
                if (!Lock.canOverlay(app)) return;
                WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
                if (wm == null) return;
                View v = build(app, m);
                // MATCH_PARENT in both directions with FLAG_LAYOUT_IN_SCREEN makes the window
                // cover the full screen as an application overlay above other apps.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);
                lp.gravity = Gravity.TOP | Gravity.START;
                wm.addView(v, lp);
                view = v;
                lastMsg = m;
                // Removing before posting keeps a single WATCH loop running, even after repeated
                // shows.
                MAIN.removeCallbacks(WATCH);
                MAIN.postDelayed(WATCH, 5000);
            } catch (Exception e) { Log.w(TAG, "show: " + e); view = null; }
        });
    }

    static void hide(Context c) {
        final Context app = c.getApplicationContext();
        // Posted like show, so a hide issued after a show always runs after the window was added.
        MAIN.post(() -> {
            if (view == null) return;
            try {
                WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) wm.removeView(view);
            } catch (Exception e) { Log.w(TAG, "hide: " + e); }
            // Fields are cleared even if removeView failed, so a later show builds a new window.
            view = null; msgView = null; hintView = null;
            MAIN.removeCallbacks(WATCH);
        });
    }

    /** Iga 5 s: eemaldab ülekatte, kui lukk on maas või rakendus esiplaanil; muidu hoiab SammuService'i elus. */
    private static final Runnable WATCH = new Runnable() { @Override public void run() {
        // A null view means the overlay was removed; returning here without rescheduling ends the
        // loop.
        if (view == null) return;
        try {
            Context a = view.getContext().getApplicationContext();
            // hide posts the removal and cancels pending runs, and the return also skips
            // rescheduling.
            if (!Prefs.locked(a) || MainActivity.inFront()) { hide(a); return; }
            // A service that is not alive is started; a live one that has not ticked recently is
            // only kicked.
            if (SammuService.alive()) {
                // teenus pole 3 min jooksul tiksunud
                if (System.currentTimeMillis() - SammuService.lastTickAt > 180000L) {
                    SammuService.kick();
                }
            } else SammuService.start(a);
        } catch (Exception e) { Log.w(TAG, "watch: " + e); }
        // Also reached after a caught exception, so errors do not stop the watcher.
        MAIN.postDelayed(this, 5000);
    }};

    /**
     * Avab MainActivity. Kui see 1,5 s pärast ikka esiplaanile ei jõudnud, näitab täisekraanteadet
     * ja vihjet ülekattel.
     */
    private static void openApp(Context a) {
        if (MainActivity.inFront()) { hide(a); return; }
        // If MainActivity resumes within the next 1.5 s, resumedAt changes; the delayed check
        // compares against this to tell a successful open from a blocked one.
        final long resumedBefore = MainActivity.resumedAt; // et teada, kas app tegelikult jõudis esiplaanile
        try {
            Intent i = new Intent(a, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            a.startActivity(i);
        } catch (Exception e) { Log.w(TAG, "open: " + e); }
        // Proceeds only if the overlay is still up and no resume happened since the start attempt.
        MAIN.postDelayed(() -> {
            if (view == null || MainActivity.resumedAt != resumedBefore) return;
            openBlocked++;
            Log.w(TAG, "open: akent ei tulnud (taustakäivituse piirang?) #" + openBlocked);
            try {
                String CH = "ava";
                NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // The channel is created once with high importance and reused afterwards.
                    if (nm.getNotificationChannel(CH) == null) {
                        NotificationChannel ch = new NotificationChannel(CH, "Sammuvärava avamine", NotificationManager.IMPORTANCE_HIGH);
                        nm.createNotificationChannel(ch);
                    }
                    Intent tap = new Intent(a, MainActivity.class);
                    tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Request code and notification id 9 are fixed, so a repeated fallback
                    // replaces the earlier notification instead of adding another.
                    PendingIntent pi = PendingIntent.getActivity(a, 9, tap,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // With a full-screen intent and high priority the system may launch
                    // MainActivity directly or show a heads-up prompt; a tap opens MainActivity
                    // and auto-cancel removes the notification.
                    Notification n = new NotificationCompat.Builder(a, CH)
                            .setSmallIcon(R.drawable.ic_stat_sammu)
                            .setContentTitle("Ava Sammuvärav")
                            .setContentText("Vajuta siia — telefon on lukus, siit näed, mis avab.")
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setAutoCancel(true)
                            .setContentIntent(pi)
                            .setFullScreenIntent(pi, true)
                            .build();
                    nm.notify(9, n);
                }
                // The hint field is read into a local because hide may set it to null at any time
                // between posts.
                TextView hint = hintView;
                if (hint != null) hint.setText("Android ei lasknud akent avada — tõmba ülevalt alla ja "
                        + "vajuta teadet „Ava Sammuvärav“.");
            } catch (Exception err) { Log.w(TAG, "open-varutee: " + err); }
        }, 1500);
    }

    private static int dp(Context c, int v) {
        // Converts dp to pixels by display density and truncates, e.g. 28 dp at density 2.75 gives
        // 77 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }

    private static View build(Context app, String msg) {
        // Builds the view tree and, as a side effect, sets msgView and hintView; show stores the
        // returned root in view.
        LinearLayout box = new LinearLayout(app);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.parseColor("#F20B1020"));
        box.setPadding(dp(app, 28), dp(app, 28), dp(app, 28), dp(app, 28));
        box.setClickable(true); // puudutused ei läbi ülekatet

        TextView icon = new TextView(app);
        icon.setText("🔒");
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 56);
        icon.setGravity(Gravity.CENTER);
        box.addView(icon);

        TextView title = new TextView(app);
        title.setText("Telefon on lukus");
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(app, 12), 0, dp(app, 8));
        box.addView(title);

        msgView = new TextView(app);
        msgView.setText(msg);
        msgView.setTextColor(Color.parseColor("#C9D3EA"));
        msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        msgView.setGravity(Gravity.CENTER);
        msgView.setPadding(0, 0, 0, dp(app, 24));
        box.addView(msgView);

        Button btn = new Button(app);
        btn.setText("Ava Sammuvärav");
        btn.setAllCaps(false);
        btn.setTextColor(Color.parseColor("#0B1020"));
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        GradientDrawable round = new GradientDrawable();
        round.setColor(Color.parseColor("#B8FF1C"));
        round.setCornerRadius(dp(app, 14));
        btn.setBackground(round);
        btn.setPadding(dp(app, 28), dp(app, 14), dp(app, 28), dp(app, 14));
        // Taps go through openApp, which just hides the overlay if MainActivity is already in
        // front.
        btn.setOnClickListener(v -> openApp(app));
        box.addView(btn);

        TextView hint = new TextView(app);
        hint.setText("Helistamine, sõnumid ja lubatud äpid avanevad Sammuväravast.");
        hint.setTextColor(Color.parseColor("#8797B6"));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(app, 18), 0, 0);
        box.addView(hint);
        // Kept so the fallback in openApp can replace this text later.
        hintView = hint;
        return box;
    }
}
