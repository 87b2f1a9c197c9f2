/*
 * Robolectric tests that drive MediaNotificationService as the page would. Calls on the
 * MediaBridge that the activity registered produce started-service intents; deliverStarted hands
 * each one to a single ServiceController and idles the main looper. Results are read back from the
 * last foreground notification, the MediaPlayer the service created, the wake lock, audio focus
 * requests and the last JavaScript the WebView evaluated, which is how events reach the page. Two
 * custom shadows let an activity's MediaController reach the service's MediaSession.
 */
package com.rallerel.musicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;

import com.rallerel.musicapp.stubs.ShadowDispatchingMediaSession;
import com.rallerel.musicapp.stubs.ShadowDispatchingTransportControls;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDispatchingMediaSession.class, ShadowDispatchingTransportControls.class})
public class MediaNotificationServiceTest {
    private static final String STREAM_URL = "https://streams.example/track.m4a";

    private MainActivity activity;
    private MainActivity.MediaBridge page;
    private ServiceController<MediaNotificationService> service;
    private int startId;
    private MediaPlayer player;

    @Before
    public void startApp() {
        MainActivityTest.installWebView();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (MainActivity.MediaBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("SoftMediaBridge");
        // Every data source reports a 60 000 ms duration and prepares with no delay; one test sets
        // a 300 ms delay instead.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(60_000, 0));
        // Keeps the latest player the service created, so later asserts check the current stream.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    @Test
    public void webPlayerIsMirroredInTheNotification() {
        // The " | Official Video" suffix is cut from the title, the three buttons are previous,
        // pause and next, and the wake lock is held while playing.
        page.updateMediaState("My Song | Official Video", "The Artist", "", true, 1000, 200_000);
        deliverStarted();
        Notification notification = notification();
        assertEquals("My Song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The Artist", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.actions.length);
        assertEquals("Pause", notification.actions[1].title);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        page.updateMediaState("My Song", "The Artist", "", false, 2000, 200_000);
        deliverStarted();
        assertEquals("Play", notification().actions[1].title);
        // Once the state is no longer playing, the button flips to Play and the wake lock is
        // released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void titlesAreCleaned() {
        // A title made only of filler words falls back to "Soft Music"; filler segments are
        // stripped from either end of a dash-separated title.
        assertEquals("Soft Music", titleAfterUpdate("Audio Jukebox - Video"));
        assertEquals("Soft Music", titleAfterUpdate("Songs"));
        assertEquals("My Song", titleAfterUpdate("Video - My Song - Audio"));
        assertEquals("My Song", titleAfterUpdate("My Song (Official Music Video)"));
        assertEquals("Soft Music", titleAfterUpdate(""));

        page.updateMediaState("Kept Title", "The Artist", "", true, 0, 0);
        deliverStarted();
        // A stream started with an empty title keeps the title shown before it.
        page.playStream("abc123", STREAM_URL, "", "", "", 0);
        deliverStarted();
        assertEquals("Kept Title", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void artworkIsDecodedFromDataUriAndHttp() throws Exception {
        // The large icon's width tells which image is showing: 3 for the data URI, 4 for the http
        // one.
        String dataUri = "data:image/png;base64," + Base64.getEncoder().encodeToString(png(3, 5));
        page.updateMediaState("My Song", "The Artist", dataUri, true, 0, 0);
        deliverStarted();
        assertEquals(3, awaitLargeIconWidth(3));

        // Port 0 lets the OS pick a free port for a plain http image on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] image = png(4, 6);
        server.createContext("/art.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(image);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/art.png";
            page.updateMediaState("My Song", "The Artist", url, true, 0, 0);
            deliverStarted();
            assertEquals(4, awaitLargeIconWidth(4));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void streamPlaysNativelyFromTheOffsetAndReportsProgress() {
        page.playStream("abc123", STREAM_URL, "Stream Song", "The Artist", "", 5000);
        deliverStarted();
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertEquals(5000, player.getCurrentPosition());
        assertEquals("Stream Song", notification().extras.getString(Notification.EXTRA_TITLE));
        // Half a second of playback from 5000 ms gives the 5500 checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String progress = pageScript();
        assertTrue(progress, progress.contains("softNativeProgress") && progress.contains("\"videoId\":\"abc123\""));
        assertTrue(progress, progress.contains("\"position\":5500"));
    }

    @Test
    public void streamKeepsOneFocusClientAndPausesOnLoss() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(60_000, 300));
        page.playStream("abc123", STREAM_URL, "Stream Song", "The Artist", "", 0);
        deliverStarted();
        // With a 300 ms preparation delay, focus is requested during preparation; after start, the
        // latest request must still use that same listener.
        AudioManager.OnAudioFocusChangeListener preparing = focusListener();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(State.STARTED, shadowOf(player).getState());
        // Android takes a request with another listener for another app's, and the first loses focus.
        assertSame(preparing, focusListener());

        // Losing focus pauses the stream and flips the button to Play.
        preparing.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(State.PAUSED, shadowOf(player).getState());
        assertEquals("Play", notification().actions[1].title);
    }

    @Test
    public void streamEndErrorAndEmptyUrlReachThePage() {
        page.playStream("abc123", STREAM_URL, "Stream Song", "The Artist", "", 0);
        deliverStarted();
        // 61 s runs past the 60 s duration, so the completion sends "next" to the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(pageScript().contains("\"action\":\"next\""));

        page.playStream("def456", STREAM_URL, "Next Song", "The Artist", "", 0);
        deliverStarted();
        MediaPlayer failing = player;
        // A blank stream URL starts no new player and leaves the current one playing.
        page.playStream("ghi789", " ", "Other Song", "The Artist", "", 0);
        deliverStarted();
        assertSame(failing, player);
        assertEquals(State.STARTED, shadowOf(failing).getState());

        // MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO is reported as stream_expired, with the id
        // of the stream that failed, and the player is released.
        shadowOf(failing).invokeErrorListener(1, -1004);
        String script = pageScript();
        assertTrue(script, script.contains("\"action\":\"stream_expired\"") && script.contains("\"param\":\"def456\""));
        assertEquals(State.END, shadowOf(failing).getState());
    }

    @Test
    public void pageControlsTheStream() {
        page.playStream("abc123", STREAM_URL, "Stream Song", "The Artist", "", 0);
        deliverStarted();
        page.pauseStream();
        deliverStarted();
        assertEquals(State.PAUSED, shadowOf(player).getState());
        assertEquals("Play", notification().actions[1].title);
        page.resumeStream();
        deliverStarted();
        assertEquals(State.STARTED, shadowOf(player).getState());
        page.seekStream(30_000);
        deliverStarted();
        assertEquals(30_000, player.getCurrentPosition());
        page.setDucking(true);
        deliverStarted();
        // Ducking sets the volume to 0.6, and undoing it sets 1.0.
        assertEquals(0.6f, shadowOf(player).getLeftVolume(), 0.001f);
        page.setDucking(false);
        deliverStarted();
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0.001f);
        page.stopStream();
        deliverStarted();
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void notificationButtonsReachThePage() {
        page.updateMediaState("My Song", "The Artist", "", true, 0, 0);
        deliverStarted();
        // Action 0 is previous, 1 is play or pause, and 2 is next.
        tap(0);
        assertTrue(pageScript().contains("\"action\":\"previous\""));
        tap(2);
        assertTrue(pageScript().contains("\"action\":\"next\""));
        tap(1);
        assertTrue(pageScript().contains("\"action\":\"pause\""));
        assertEquals("Play", notification().actions[1].title);
        tap(1);
        assertTrue(pageScript().contains("\"action\":\"play\""));
        assertEquals("Pause", notification().actions[1].title);

        page.playStream("abc123", STREAM_URL, "Stream Song", "The Artist", "", 0);
        deliverStarted();
        // During a native stream, the play or pause button acts on the player itself.
        tap(1);
        assertEquals(State.PAUSED, shadowOf(player).getState());

        // Dismissing the notification fires its delete intent, which stops the service.
        deliver(shadowOf(notification().deleteIntent).getSavedIntent());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void mediaKeysInTheAppReachTheSession() {
        page.updateMediaState("My Song", "The Artist", "", true, 0, 0);
        deliverStarted();
        // The controller comes from the token that the service handed to MainActivity.
        activity.getMediaController().getTransportControls().skipToNext();
        assertTrue(pageScript().contains("\"action\":\"next\""));

        // An activity started after the service gets the session too.
        startApp();
        activity.getMediaController().getTransportControls().skipToPrevious();
        assertTrue(pageScript().contains("\"action\":\"previous\""));
    }

    private String titleAfterUpdate(String title) {
        page.updateMediaState(title, "The Artist", "", true, 0, 0);
        deliverStarted();
        return notification().extras.getString(Notification.EXTRA_TITLE);
    }

    // Runs the service with the intent that MainActivity started, as Android would.
    private void deliverStarted() {
        // Each call consumes one started intent; the assert fails if the bridge call started
        // nothing.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(intent);
        deliver(intent);
    }

    private void deliver(Intent intent) {
        if (service == null) {
            // The first delivery creates the service, and later ones reuse that instance, as
            // Android does for a running service.
            service = Robolectric.buildService(MediaNotificationService.class, intent).create();
        } else {
            service.withIntent(intent);
        }
        // startId rises with every command, as Android numbers them.
        service.startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Sends the intent of a notification button.
    private void tap(int action) {
        // Delivers the intent wrapped in the button's PendingIntent.
        deliver(shadowOf(notification().actions[action].actionIntent).getSavedIntent());
    }

    private AudioManager.OnAudioFocusChangeListener focusListener() {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        return shadowOf(audio).getLastAudioFocusRequest().listener;
    }

    private Notification notification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private String pageScript() {
        // Idles first, so events posted to the page have been evaluated.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    // The artwork is loaded on a thread of its own.
    private int awaitLargeIconWidth(int width) throws InterruptedException {
        Bitmap icon = null;
        // Up to 250 × 20 ms, which is 5 s; a previously loaded image may still be shown, so the
        // loop waits for the expected width.
        for (int i = 0; i < 250 && (icon == null || icon.getWidth() != width); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            icon = notification().getLargeIcon().getBitmap();
        }
        return icon.getWidth();
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank image of the given size; only its dimensions matter to the asserts.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}
