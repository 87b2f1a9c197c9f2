/*
 * Checks that MainActivity's layout provides the WebView that Capacitor uses, and that this
 * WebView ignores pause calls, so the page keeps running in the background. installWebView is
 * shared with the other test classes, which call it before building any MainActivity.
 */
package com.rallerel.musicapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        installWebView();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    // Capacitor's Bridge reads the installed WebView's version; the host has none.
    static void installWebView() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    @Test
    public void startsWithTheKeepAliveWebViewOfItsLayout() {
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        assertTrue(webView instanceof SoftMediaWebView);
        // The same instance is found by the layout id, so the Bridge uses the layout's view rather
        // than one of its own.
        assertSame(activity.findViewById(R.id.webview), webView);
    }

    @Test
    public void webViewIgnoresPause() {
        WebView webView = controller.get().getBridge().getWebView();
        // Even after stop and direct pause calls, the shadow records no onPause, so
        // SoftMediaWebView's override must not reach WebView.onPause.
        controller.pause().stop();
        webView.onPause();
        webView.pauseTimers();
        assertFalse(shadowOf(webView).wasOnPauseCalled());
    }
}
