/*
 * Robolectric tests for the update popup that AppUpdateChecker shows when the release-info file
 * names a newer version. ReleaseInfoServer answers the app's https request from a local server.
 * Before each test, AppUpdateChecker's static fields are reset by reflection, so every test starts
 * as in a fresh process. A check runs on a background thread and posts its result to the main
 * looper, so the tests poll IS_CHECKING and then idle the looper before looking at dialogs.
 */
package com.rallerel.musicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.rallerel.musicapp.stubs.ReleaseInfoServer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateCheckerTest {
    /**
     * 30301 must stay above the app's versionCode, while 30300 in the cases below must stay at or
     * below it.
     */
    private static final String NEWER = "{\"versionCode\":30301,\"versionName\":\"3.3.1\","
            + "\"downloadUrl\":\"https://downloads.example/soft.apk\"}";

    private ReleaseInfoServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void restartProcess() throws Exception {
        // AppUpdateChecker keeps its state for the life of the process: once an earlier check is done,
        // restore it as a restart would.
        awaitCheckDone();
        ReflectionHelpers.setStaticField(AppUpdateChecker.class, "hasDismissedThisSession", false);
        ReflectionHelpers.setStaticField(AppUpdateChecker.class, "activeDialog", null);
        ReflectionHelpers.setStaticField(AppUpdateChecker.class, "currentActivity", null);
        ReflectionHelpers.setStaticField(AppUpdateChecker.class, "pendingUpdate", null);
        ReflectionHelpers.setStaticField(AppUpdateChecker.class, "isActivityResumed", false);
        // A new server per test rewrites the port property, so the https redirect reaches this
        // instance.
        server = new ReleaseInfoServer();
        MainActivityTest.installWebView();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void newerVersionShowsOnePopupAndUpdateOpensTheDownload() {
        server.serve(200, NEWER);
        Dialog dialog = startAndAwaitPopup();
        assertEquals("Version 3.3.1 is available.",
                ((TextView) dialog.findViewById(R.id.tv_update_version)).getText().toString());
        // The back key must not close the popup, and a pause and resume must not open a second
        // one: exactly one dialog is ever shown.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        controller.pause().resume();
        idle();
        assertTrue(dialog.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        dialog.findViewById(R.id.btn_update_now).performClick();
        assertFalse(dialog.isShowing());
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://downloads.example/soft.apk"), browser.getData());
        // The download is opened in a new task, so it does not stack on the app's own task.
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void popupShowsAgainOnTheRecreatedActivity() {
        server.serve(200, NEWER);
        Dialog dialog = startAndAwaitPopup();
        // The new activity shows the pending update again without a second request, so the request
        // count stays at 1.
        controller.recreate();
        idle();
        assertFalse(dialog.isShowing());
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertEquals(1, server.requestCount());
    }

    @Test
    public void laterEndsChecksForTheProcess() {
        server.serve(200, NEWER);
        Dialog dialog = startAndAwaitPopup();
        // Later marks the session as dismissed: the resume below starts no new request and shows
        // no new dialog.
        dialog.findViewById(R.id.btn_update_later).performClick();
        assertFalse(dialog.isShowing());

        controller.pause().resume();
        awaitCheckDone();
        assertEquals(1, server.requestCount());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void invalidOrNotNewerConfigShowsNothing() {
        // setup runs a first check while the server still gives its default 404, so after case i
        // the count is i + 2; for the first case it is 2.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        String[][] cases = {
            {"200", "{\"versionCode\":30300,\"versionName\":\"3.3.0\",\"downloadUrl\":\"https://downloads.example/a.apk\"}"},
            {"200", "{\"versionCode\":30301,\"versionName\":\"3.3.1\"}"},
            {"200", "{\"versionCode\":0,\"downloadUrl\":\"https://downloads.example/a.apk\"}"},
            {"200", "{\"versionName\":\"3.3.1\",\"downloadUrl\":\"https://downloads.example/a.apk\"}"},
            {"404", NEWER},
            {"200", ""},
        };
        for (int i = 0; i < cases.length; i++) {
            server.serve(Integer.parseInt(cases[i][0]), cases[i][1]);
            controller.pause().resume();
            awaitCheckDone();
            assertEquals(cases[i][1], i + 2, server.requestCount());
            assertNull(cases[i][1], ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void updateFoundWhilePausedShowsOnNextResume() {
        server.serve(200, NEWER);
        // Neither resume() nor pause() idles the main looper, so the check's result is handled after the pause.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        controller.pause();
        awaitCheckDone();
        // The activity is made visible so that a dialog could appear; none does while the activity
        // is paused.
        controller.visible();
        assertNull(ShadowDialog.getLatestDialog());

        // The resume is what shows the update held while the activity was paused.
        controller.resume();
        idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private Dialog startAndAwaitPopup() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitCheckDone();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    // The fetch runs on AppUpdateChecker's own thread; what it posts runs when the main looper idles.
    private void awaitCheckDone() {
        AtomicBoolean checking = ReflectionHelpers.getStaticField(AppUpdateChecker.class, "IS_CHECKING");
        // Waits at most 500 × 20 ms, which is 10 s.
        for (int i = 0; i < 500 && checking.get(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails instead of going on while a check is still running; the idle then runs the posted
        // result.
        assertFalse(checking.get());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
