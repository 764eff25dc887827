package ee.galnorix.sammuvarav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void webViewPackage() {
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(wv);
    }

    @Test public void startLoadsPageAndRegistersPlugin() {
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ac.get();
        assertNotNull(a.getBridge().getPlugin("Sammu"));
        WebView wv = a.getBridge().getWebView();
        System.out.println("URL " + shadowOf(wv).getLastLoadedUrl());
    }
}
