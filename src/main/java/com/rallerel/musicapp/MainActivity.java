/*
 * Hosts the Capacitor web page and links it to MediaNotificationService in both directions. On
 * create, it registers a MediaBridge on the WebView as SoftMediaBridge, records itself in a static
 * field and installs the session token if the service has already published one. The page's calls
 * become service intents. The service's calls come back through the static send methods, which
 * become window events on the page only while an activity is recorded. Lifecycle callbacks are
 * also forwarded to AppUpdateChecker.
 */
package com.rallerel.musicapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

/**
 * The launcher. The page reaches MediaNotificationService through the SoftMediaBridge interface,
 * and the service answers through the static members below with window events on the page.
 */
public class MainActivity extends BridgeActivity {
    /**
     * The page's window listeners must use exactly these names; renaming one here cuts the page
     * off from media actions or progress without any error.
     */
    private static final String MEDIA_ACTION_EVENT = "softMediaAction";
    private static final String NATIVE_PROGRESS_EVENT = "softNativeProgress";

    // The running activity; the service outlives it, and while it is null nothing is sent.
    private static volatile MainActivity runningActivity = null;
    /**
     * Held statically so that a token published before any activity exists is still applied by the
     * next onCreate.
     */
    private static volatile MediaSessionCompat.Token sessionToken = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built on the application context, so the bridge keeps no reference to this activity.
        bridge.getWebView().addJavascriptInterface(new MediaBridge(getApplicationContext()), "SoftMediaBridge");
        // The activity is recorded before the token is read, so a token the service sets at the
        // same moment is applied either here or by setSessionTokenForActivity once it sees this
        // activity; both fields are volatile, so neither side can miss it.
        runningActivity = this;
        applySessionToken();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUpdateChecker.onActivityResumed(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUpdateChecker.onActivityPaused();
    }

    @Override
    public void onDestroy() {
        AppUpdateChecker.onActivityDestroyed(this);
        // The field is cleared only if it still points at this instance, so an activity that
        // registered itself after this one keeps receiving events.
        if (runningActivity == this) {
            runningActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Fire and forget: with no running activity, the action is dropped, not queued.
     */
    public static void sendMediaActionToWeb(String action) {
        triggerWebEvent(MEDIA_ACTION_EVENT, new JSObject().put("action", action));
    }

    // The service passes a long (a seek position) or a String (the video id of a failed stream).
    public static void sendMediaActionToWebWithParam(String action, Object param) {
        // For example, a failed stream becomes {"action":"stream_expired","param":"def456"}; a
        // long param is written as a JSON number.
        triggerWebEvent(MEDIA_ACTION_EVENT, new JSObject().put("action", action).put("param", param));
    }

    /**
     * For example, a stream started at 5000 ms reports position 5500 after half a second of
     * playback.
     */
    public static void sendNativePlaybackProgress(String videoId, long positionMs, long durationMs, boolean isPlaying) {
        JSObject data = new JSObject()
                .put("videoId", videoId)
                .put("position", positionMs)
                .put("duration", durationMs)
                .put("isPlaying", isPlaying);
        triggerWebEvent(NATIVE_PROGRESS_EVENT, data);
    }

    // Media keys pressed in the app go to the session, whether the activity or the service came first.
    public static void setSessionTokenForActivity(MediaSessionCompat.Token token) {
        // Stored before anything else so that an activity created later picks it up in onCreate.
        sessionToken = token;
        MainActivity activity = runningActivity;
        if (activity != null) {
            activity.applySessionToken();
        }
    }

    private void applySessionToken() {
        if (sessionToken != null) {
            // Makes media keys pressed while this activity is in front go to the service's session
            // through this controller.
            MediaControllerCompat.setMediaController(this, new MediaControllerCompat(this, sessionToken));
        }
    }

    private static void triggerWebEvent(String eventName, JSObject data) {
        MainActivity activity = runningActivity;
        if (activity != null) {
            // The payload is passed as a JSON string, and Capacitor raises it as a window event of
            // that name on the page.
            activity.bridge.triggerWindowJSEvent(eventName, data.toString());
        }
    }

    /**
     * Called by the page: each method starts MediaNotificationService with one action. The
     * actions after which the service posts its notification at once start it in the foreground.
     */
    static class MediaBridge {
        private final Context context;

        MediaBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void updateMediaState(String title, String artist, String artworkUrl, boolean isPlaying, long position, long duration) {
            // startForegroundService obliges the service to call startForeground shortly
            // afterwards, or Android stops the app.
            ContextCompat.startForegroundService(context, serviceIntent(MediaNotificationService.ACTION_UPDATE)
                    .putExtra(MediaNotificationService.EXTRA_TITLE, title)
                    .putExtra(MediaNotificationService.EXTRA_ARTIST, artist)
                    .putExtra(MediaNotificationService.EXTRA_ARTWORK_URL, artworkUrl)
                    .putExtra(MediaNotificationService.EXTRA_IS_PLAYING, isPlaying)
                    .putExtra(MediaNotificationService.EXTRA_POSITION, position)
                    .putExtra(MediaNotificationService.EXTRA_DURATION, duration));
        }

        @JavascriptInterface
        public void playStream(String videoId, String streamUrl, String title, String artist, String artworkUrl, long position) {
            // position is the offset in ms at which native playback begins; 5000 makes the player
            // start at 5000.
            ContextCompat.startForegroundService(context, serviceIntent(MediaNotificationService.ACTION_PLAY_STREAM)
                    .putExtra(MediaNotificationService.EXTRA_VIDEO_ID, videoId)
                    .putExtra(MediaNotificationService.EXTRA_STREAM_URL, streamUrl)
                    .putExtra(MediaNotificationService.EXTRA_TITLE, title)
                    .putExtra(MediaNotificationService.EXTRA_ARTIST, artist)
                    .putExtra(MediaNotificationService.EXTRA_ARTWORK_URL, artworkUrl)
                    .putExtra(MediaNotificationService.EXTRA_POSITION, position));
        }

        @JavascriptInterface
        public void pauseStream() {
            context.startService(serviceIntent(MediaNotificationService.ACTION_PAUSE_STREAM));
        }

        @JavascriptInterface
        public void resumeStream() {
            context.startService(serviceIntent(MediaNotificationService.ACTION_RESUME_STREAM));
        }

        @JavascriptInterface
        public void seekStream(long position) {
            context.startService(serviceIntent(MediaNotificationService.ACTION_SEEK_STREAM)
                    .putExtra(MediaNotificationService.EXTRA_POSITION, position));
        }

        @JavascriptInterface
        public void stopStream() {
            context.startService(serviceIntent(MediaNotificationService.ACTION_STOP_STREAM));
        }

        @JavascriptInterface
        public void setDucking(boolean ducked) {
            // true lowers the player's volume to 0.6 and false restores 1.0, as
            // MediaNotificationServiceTest checks.
            context.startService(serviceIntent(MediaNotificationService.ACTION_SET_DUCKING)
                    .putExtra(MediaNotificationService.EXTRA_DUCKED, ducked));
        }

        private Intent serviceIntent(String action) {
            // Explicit intent to the service class; the action selects the command, and callers
            // attach its extras.
            return new Intent(context, MediaNotificationService.class).setAction(action);
        }
    }
}
