/*
 * Runs a foreground media service that mirrors playback on the lock screen, in the notification
 * shade and for media buttons, and can also play an audio stream itself through MediaPlayer. Two
 * modes are kept apart by isNativeStreamPlayback: in web mode the service only reflects state
 * reported by ACTION_UPDATE intents and forwards user commands to MainActivity, while in native
 * mode it owns a MediaPlayer, reports progress to MainActivity every 500 ms and holds audio focus.
 * Commands arrive either as intents in onStartCommand or through the MediaSessionCompat callback.
 * Both paths change the shared fields (title, artist, position, duration, isPlaying) and then
 * republish them through updatePlaybackState, updateMediaSessionMetadata and
 * buildAndShowNotification. Wake and Wi-Fi locks are taken when playback starts and dropped on a
 * paused web report, on stream stop and on destroy, and artwork is fetched on a background thread
 * that discards results overtaken by a newer URL.
 */
package com.rallerel.musicapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaNotificationService extends Service {

    private static final String TAG = "SoftMediaService";
    public static final String CHANNEL_ID = "soft_media_channel";
    /**
     * The single id used for the foreground notification; buildAndShowNotification cancels this
     * app's notifications with any other id, so every state change updates this one entry in
     * place.
     */
    public static final int NOTIFICATION_ID = 1001;

    /**
     * The *_STREAM actions drive the native MediaPlayer directly, ACTION_UPDATE carries state
     * reported by the web side, ACTION_SET_DUCKING changes the native volume, and the plain play,
     * pause, next, previous, seek and stop actions are routed through the session's transport
     * controls.
     */
    public static final String ACTION_UPDATE = "com.rallerel.musicapp.ACTION_UPDATE";
    public static final String ACTION_PLAY = "com.rallerel.musicapp.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.rallerel.musicapp.ACTION_PAUSE";
    public static final String ACTION_NEXT = "com.rallerel.musicapp.ACTION_NEXT";
    public static final String ACTION_PREVIOUS = "com.rallerel.musicapp.ACTION_PREVIOUS";
    public static final String ACTION_SEEK = "com.rallerel.musicapp.ACTION_SEEK";
    public static final String ACTION_STOP = "com.rallerel.musicapp.ACTION_STOP";
    public static final String ACTION_PLAY_STREAM = "com.rallerel.musicapp.ACTION_PLAY_STREAM";
    public static final String ACTION_PAUSE_STREAM = "com.rallerel.musicapp.ACTION_PAUSE_STREAM";
    public static final String ACTION_RESUME_STREAM = "com.rallerel.musicapp.ACTION_RESUME_STREAM";
    public static final String ACTION_SEEK_STREAM = "com.rallerel.musicapp.ACTION_SEEK_STREAM";
    public static final String ACTION_STOP_STREAM = "com.rallerel.musicapp.ACTION_STOP_STREAM";
    public static final String ACTION_SET_DUCKING = "com.rallerel.musicapp.ACTION_SET_DUCKING";

    /**
     * EXTRA_POSITION is read by four actions with two meanings: the start offset for
     * ACTION_PLAY_STREAM, and the target or current position for ACTION_SEEK_STREAM, ACTION_SEEK
     * and ACTION_UPDATE, always in milliseconds.
     */
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_ARTIST = "extra_artist";
    public static final String EXTRA_ARTWORK_URL = "extra_artwork_url";
    public static final String EXTRA_IS_PLAYING = "extra_is_playing";
    public static final String EXTRA_POSITION = "extra_position";
    public static final String EXTRA_DURATION = "extra_duration";
    public static final String EXTRA_VIDEO_ID = "extra_video_id";
    public static final String EXTRA_STREAM_URL = "extra_stream_url";
    public static final String EXTRA_DUCKED = "extra_ducked";

    /**
     * Created once in onCreate and released in onDestroy; its callback is the one handler for
     * play, pause, skip, seek and stop, whether they come from notification buttons, media keys or
     * other controllers.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Non-null only between playNativeStream and releaseMediaPlayer; every stream action checks
     * for null and does nothing when no player exists.
     */
    private MediaPlayer mediaPlayer;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Set to true only by playNativeStream and back to false only when an ACTION_UPDATE arrives,
     * so it records which side currently owns playback.
     */
    private boolean isNativeStreamPlayback = false;
    /**
     * Sent with each progress report and with the stream_expired message so the web side can tell
     * which item they belong to; it holds an empty string when no id was given.
     */
    private String currentVideoId = "";
    private String currentStreamUrl = "";
    /**
     * Holds the self-rescheduling progress task while one is queued; startProgressUpdates and
     * stopProgressUpdates keep at most one chain alive.
     */
    private Runnable progressRunnable;
    /**
     * Bound to the main looper, so progress ticks run on the same thread as the service callbacks.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());

    // Current playback state
    private String currentTitle = "Soft Music";
    private String currentArtist = "Soft";
    /**
     * Volatile because the artwork thread reads it after its download to decide whether its result
     * is still the one wanted.
     */
    private volatile String currentArtworkUrl = "";
    private Bitmap currentArtworkBitmap = null;
    private boolean isPlaying = false;
    /**
     * Both are milliseconds, the unit used by MediaPlayer, PlaybackStateCompat and
     * MediaMetadataCompat alike.
     */
    private long currentPositionMs = 0;
    private long currentDurationMs = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before the first notification on API 26 and later, and the
        // session before any notification, because the MediaStyle built in
        // buildAndShowNotification reads its token.
        createNotificationChannel();
        initMediaSession();
        // At creation the native flag is still false, so only the wake and Wi-Fi locks are taken
        // here and no audio focus is requested.
        acquireLocks();
    }

    private void acquireLocks() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // The isHeld check lets acquireLocks be called on every play event without
                // stacking new locks on top of held ones.
                if (wakeLock == null || !wakeLock.isHeld()) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Soft:MediaPlaybackWakeLock");
                    // Not reference counted, so the single release in releaseLocks frees it
                    // however many times it was acquired; the timeout of 30 × 60 × 1000 =
                    // 1,800,000 ms lets it lapse on its own, after which isHeld is false and the
                    // next acquireLocks call creates and acquires a fresh lock.
                    wakeLock.setReferenceCounted(false);
                    // Keep the processor awake for up to 30 mins at a time
                    wakeLock.acquire(30 * 60 * 1000L /*30 minutes*/);
                }
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                if (wifiLock == null || !wifiLock.isHeld()) {
                    // Same pattern as the wake lock: a non-counted lock created only when none is
                    // held, so one release in releaseLocks always frees it.
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Soft:MediaPlaybackWifiLock");
                    wifiLock.setReferenceCounted(false);
                    wifiLock.acquire();
                }
            }
            // Audio focus belongs to native mode only; in web mode the service plays nothing
            // itself, so it asks for focus only while its own MediaPlayer is in use.
            if (isNativeStreamPlayback) {
                requestAudioFocus();
            }
        } catch (Exception e) {
            // Any failure is only logged, and the service keeps running without whichever lock
            // could not be taken.
            Log.w(TAG, "Error acquiring locks: " + e.getMessage());
        }
    }

    /**
     * Fetched lazily by requestAudioFocus and kept in fields so that releaseLocks can abandon the
     * same request or listener that was registered.
     */
    private android.media.AudioManager audioManager;
    private android.media.AudioFocusRequest audioFocusRequest;
    private android.media.AudioManager.OnAudioFocusChangeListener audioFocusListener;

    private void requestAudioFocus() {
        try {
            // Repeats the caller's mode check, so focus is never requested while the web side owns
            // playback.
            if (!isNativeStreamPlayback) return;
            if (audioManager == null) {
                audioManager = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            if (audioManager != null) {
                // The request and its listener are made once and reused: Android takes a request
                // with another listener for another app's, and the earlier listener would lose
                // focus and pause the player that has just started.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                    // On API 26 and later a request built earlier is sent again unchanged rather
                    // than rebuilt.
                    audioManager.requestAudioFocus(audioFocusRequest);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                    // AUDIOFOCUS_GAIN asks for focus of unknown length; accepting a delayed gain
                    // means the request may be granted later instead of refused outright.
                    audioFocusRequest = new android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(focusChange -> {
                            // Only a permanent loss pauses the player; transient losses and duck
                            // requests do nothing here, and volume lowering arrives separately
                            // through ACTION_SET_DUCKING. Setting isPlaying to false also ends the
                            // progress chain at its next tick.
                            if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS && isNativeStreamPlayback) {
                                if (mediaPlayer != null) {
                                    try {
                                        mediaPlayer.pause();
                                        isPlaying = false;
                                        updatePlaybackState();
                                        buildAndShowNotification();
                                    } catch (Exception ignored) {}
                                }
                            }
                        })
                        .build();
                    audioManager.requestAudioFocus(audioFocusRequest);
                } else {
                    // Before API 26 the older listener-based call is used; the listener is created
                    // once and reused for the same reason as the request above.
                    if (audioFocusListener == null) audioFocusListener = focusChange -> {
                        if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS && isNativeStreamPlayback) {
                            if (mediaPlayer != null) {
                                try {
                                    mediaPlayer.pause();
                                    isPlaying = false;
                                    updatePlaybackState();
                                    buildAndShowNotification();
                                } catch (Exception ignored) {}
                            }
                        }
                    };
                    // The result of the request is not read, so playback goes on whatever focus
                    // answer comes back.
                    audioManager.requestAudioFocus(audioFocusListener, android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.AUDIOFOCUS_GAIN);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Safe to call repeatedly: each lock is released only while held, so a second call or a call
     * before any acquire does nothing.
     */
    private void releaseLocks() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            // Focus is abandoned only in native mode, the only mode that requests it.
            if (audioManager != null && isNativeStreamPlayback && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                }
            } else if (audioManager != null && isNativeStreamPlayback && audioFocusListener != null) {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error releasing locks: " + e.getMessage());
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 on; earlier versions post to the default
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Soft Music Playback",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Controls and playback notification for Soft Music Player");
            channel.setShowBadge(false);
            // The notification is rebuilt on every state change and position update, so the
            // channel has no sound and no vibration to keep those updates silent.
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private void initMediaSession() {
        // The session is activated and its token published only after the callback is set, so no
        // command can arrive before it has a handler.
        mediaSession = new MediaSessionCompat(this, "SoftMediaSession");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Tapping the lock screen widget or notification shade will open the app
        Intent intent = new Intent(this, MainActivity.class);
        // These flags bring an existing MainActivity instance to the front instead of stacking a
        // new one on each tap.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists from API 23, so it is added only there; request code 0 keeps this
        // intent apart from the notification's action intents, which use 1 to 4.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        mediaSession.setSessionActivity(pendingIntent);

        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                // In native mode the player is started first and the shared state changes only if
                // start succeeds; an exception leaves isPlaying as it was.
                if (isNativeStreamPlayback && mediaPlayer != null) {
                    try {
                        mediaPlayer.start();
                        isPlaying = true;
                        acquireLocks();
                        updatePlaybackState();
                        buildAndShowNotification();
                        startProgressUpdates();
                    } catch (Exception e) {
                        Log.e(TAG, "Error resuming native stream: " + e.getMessage());
                    }
                }
                // The web side is told in both modes; in web mode it is the one that actually
                // plays, and in native mode it is kept in step with the player.
                MainActivity.sendMediaActionToWeb("play");
                // In web mode state is set optimistically before the web side confirms; a later
                // ACTION_UPDATE corrects it if needed.
                if (!isNativeStreamPlayback) {
                    isPlaying = true;
                    updatePlaybackState();
                    buildAndShowNotification();
                }
            }

            @Override
            public void onPause() {
                // Mirrors onPlay: pause the player, publish the paused state and stop the progress
                // chain; the locks stay held.
                if (isNativeStreamPlayback && mediaPlayer != null) {
                    try {
                        mediaPlayer.pause();
                        isPlaying = false;
                        updatePlaybackState();
                        buildAndShowNotification();
                        stopProgressUpdates();
                    } catch (Exception e) {
                        Log.e(TAG, "Error pausing native stream: " + e.getMessage());
                    }
                }
                MainActivity.sendMediaActionToWeb("pause");
                if (!isNativeStreamPlayback) {
                    isPlaying = false;
                    updatePlaybackState();
                    buildAndShowNotification();
                }
            }

            @Override
            public void onSkipToNext() {
                // Skips are only forwarded; this service changes no state of its own for next or
                // previous.
                MainActivity.sendMediaActionToWeb("next");
            }

            @Override
            public void onSkipToPrevious() {
                MainActivity.sendMediaActionToWeb("previous");
            }

            @Override
            public void onSeekTo(long pos) {
                if (isNativeStreamPlayback && mediaPlayer != null) {
                    try {
                        // The position is cast to int milliseconds, which covers positions up to
                        // about 24.8 days.
                        mediaPlayer.seekTo((int) pos);
                        currentPositionMs = pos;
                        updatePlaybackState();
                    } catch (Exception e) {
                        Log.e(TAG, "Error seeking native stream: " + e.getMessage());
                    }
                }
                // The seek is forwarded in both modes, and in web mode only the published position
                // changes here.
                MainActivity.sendMediaActionToWebWithParam("seek", pos);
                if (!isNativeStreamPlayback) {
                    currentPositionMs = pos;
                    updatePlaybackState();
                }
            }

            @Override
            public void onStop() {
                // In native mode the player is released before the service stops, so no playback
                // continues after stopSelf.
                if (isNativeStreamPlayback) {
                    releaseMediaPlayer();
                }
                MainActivity.sendMediaActionToWeb("pause");
                // stopSelf leads to onDestroy, which releases locks and the session and removes
                // the notification.
                stopSelf();
            }
        });

        // The token goes to MainActivity through a static setter, so the activity can reach this
        // session without binding to the service.
        mediaSession.setActive(true);
        
        // Hand the session token to the main activity
        MainActivity.setSessionTokenForActivity(mediaSession.getSessionToken());
    }

    /**
     * Returns "Soft Music" for null input, for input that cleans down to empty, and for input made
     * only of generic media words. For example, "Song ｜ Artist (Official Video)" becomes "Song -
     * Artist", and "Title - Official Music Video HD" loses everything from the dash on and becomes
     * "Title".
     */
    private String cleanText(String input) {
        if (input == null) return "Soft Music";
        // Replace full-width and ASCII vertical bars with dashes
        String cleaned = input.replace("｜", " - ").replace("|", " - ");
        
        // Remove appended common YouTube video terms like Official Music Video, Official Video, etc.
        cleaned = cleaned.replaceAll("(?i)\\s*[\\|\\-–—/•:]\\s*(?:Official\\s*(?:Music\\s*)?Video|Music\\s*Video|Official\\s*Video|Video\\s*Song|Full\\s*Video\\s*Song|Video|Audio\\s*Jukebox|Video\\s*Jukebox|Lofi\\s*(?:Audio\\s*)?Jukebox|Jukebox|Audio)\\b.*", "");
        // Removes one bracketed or parenthesised tag anywhere in the text, such as " (Official
        // Video)" or " [HD Video]"; unlike the rule above, text after the tag is kept.
        cleaned = cleaned.replaceAll("(?i)\\s*[\\[\\(](?:Official\\s*(?:Music\\s*)?Video|Music\\s*Video|Official\\s*Video|Audio\\s*Jukebox|Video\\s*Jukebox|Lofi\\s*(?:Audio\\s*)?Jukebox|Jukebox|Video\\s*Song|Full\\s*Video|Full\\s*Song|4K\\s*Video|HD\\s*Video|Audio|Video)[\\]\\)]", "");
        // Catches a bare trailing type word left behind by the earlier rules, such as the " -
        // Audio" at the end of "Name - Audio".
        cleaned = cleaned.replaceAll("(?i)\\s*[\\|\\-–—/•:]\\s*(?:Video|Audio|Jukebox)\\s*$", "");
        
        // Remove leading "Audio Jukebox -", "Video -", etc.
        cleaned = cleaned.replaceAll("(?i)^(?:Audio\\s*Jukebox|Video\\s*Jukebox|Lofi\\s*(?:Audio\\s*)?Jukebox|Jukebox|Video|Audio)\\s*[-–—|/•:]\\s*", "");
        // Remove trailing types like "- Audio Jukebox", "- Video", etc.
        cleaned = cleaned.replaceAll("(?i)\\s*[-–—|/•:]\\s*(?:Audio\\s*Jukebox|Video\\s*Jukebox|Lofi\\s*(?:Audio\\s*)?Jukebox|Jukebox|Video|Audio)\\s*$", "");
        
        // Clean whitespace
        cleaned = cleaned.replaceAll("\\s+", " ").trim();
        
        // Fallback if empty or matches generic types
        if (cleaned.isEmpty() || cleaned.equalsIgnoreCase("Audio Jukebox") || cleaned.equalsIgnoreCase("Video") || 
            cleaned.equalsIgnoreCase("Audio") || cleaned.equalsIgnoreCase("Audio Jukebox - Video") || 
            cleaned.equalsIgnoreCase("Video - Audio Jukebox") || cleaned.equalsIgnoreCase("Jukebox") ||
            cleaned.matches("(?i)^(?:Audio\\s*Jukebox|Video\\s*Jukebox|Lofi\\s*(?:Audio\\s*)?Jukebox|Jukebox|Video|Audio|Song|Songs)(\\s*[-–—|/•:]\\s*(?:Audio\\s*Jukebox|Video\\s*Jukebox|Lofi\\s*(?:Audio\\s*)?Jukebox|Jukebox|Video|Audio|Song|Songs))*$")) {
            // For example, "Audio Jukebox - Video" first loses " - Video", becomes "Audio
            // Jukebox", and lands here, so the generic name is shown instead of an empty-looking
            // title.
            return "Soft Music";
        }
        return cleaned;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Starts or replaces native playback; the remaining extras are passed to
            // playNativeStream, which also switches the service into native mode.
            if (ACTION_PLAY_STREAM.equals(action)) {
                String videoId = intent.getStringExtra(EXTRA_VIDEO_ID);
                String streamUrl = intent.getStringExtra(EXTRA_STREAM_URL);
                String title = intent.getStringExtra(EXTRA_TITLE);
                String artist = intent.getStringExtra(EXTRA_ARTIST);
                String artworkUrl = intent.getStringExtra(EXTRA_ARTWORK_URL);
                // The start offset in milliseconds; 0 or a missing extra starts from the
                // beginning.
                long offset = intent.getLongExtra(EXTRA_POSITION, 0);

                // Unlike ACTION_UPDATE, empty strings keep the previous title and artist here
                // instead of turning into the fallback name.
                if (title != null && !title.isEmpty()) currentTitle = cleanText(title);
                if (artist != null && !artist.isEmpty()) currentArtist = cleanText(artist);
                
                // Post the notification immediately so the service is in the foreground
                buildAndShowNotification();
                acquireLocks();
                playNativeStream(videoId, streamUrl, title, artist, artworkUrl, offset);
            } else if (ACTION_RESUME_STREAM.equals(action)) {
                // Resumes the existing native player and restarts the locks and the progress
                // chain; nothing happens when no player exists.
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.start();
                        isPlaying = true;
                        acquireLocks();
                        updatePlaybackState();
                        buildAndShowNotification();
                        startProgressUpdates();
                    } catch (Exception e) {
                        Log.e(TAG, "Error resuming stream: " + e.getMessage());
                    }
                }
            } else if (ACTION_PAUSE_STREAM.equals(action)) {
                // Pausing keeps the wake and Wi-Fi locks held; only the progress chain stops.
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.pause();
                        isPlaying = false;
                        updatePlaybackState();
                        buildAndShowNotification();
                        stopProgressUpdates();
                    } catch (Exception e) {
                        Log.e(TAG, "Error pausing stream: " + e.getMessage());
                    }
                }
            } else if (ACTION_SEEK_STREAM.equals(action)) {
                // The native player is seeked without telling the web side, unlike onSeekTo, which
                // forwards every seek.
                long pos = intent.getLongExtra(EXTRA_POSITION, 0);
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.seekTo((int) pos);
                        currentPositionMs = pos;
                        updatePlaybackState();
                    } catch (Exception e) {
                        Log.e(TAG, "Error seeking stream: " + e.getMessage());
                    }
                }
            } else if (ACTION_STOP_STREAM.equals(action)) {
                // The mode flag stays true here, so releaseLocks also abandons audio focus; the
                // notification stays up in the paused state and the service keeps running.
                releaseMediaPlayer();
                releaseLocks();
                isPlaying = false;
                updatePlaybackState();
                buildAndShowNotification();
            } else if (ACTION_UPDATE.equals(action)) {
                // A state report from the web side ends native playback, so the two modes never
                // run at once. Locks are released while still in native mode, so that audio focus
                // is abandoned too; the lines below take them again while the web player plays.
                if (isNativeStreamPlayback) {
                    releaseMediaPlayer();
                    releaseLocks();
                    isNativeStreamPlayback = false;
                }
                // Each report carries the full state: a missing playing flag means paused, and a
                // missing position or duration means 0.
                String title = intent.getStringExtra(EXTRA_TITLE);
                String artist = intent.getStringExtra(EXTRA_ARTIST);
                String artworkUrl = intent.getStringExtra(EXTRA_ARTWORK_URL);
                boolean playing = intent.getBooleanExtra(EXTRA_IS_PLAYING, false);
                long position = intent.getLongExtra(EXTRA_POSITION, 0);
                long duration = intent.getLongExtra(EXTRA_DURATION, 0);

                // A null title keeps the previous one, while an empty string passes through
                // cleanText and becomes "Soft Music".
                if (title != null) currentTitle = cleanText(title);
                if (artist != null) currentArtist = cleanText(artist);
                currentPositionMs = position;
                currentDurationMs = duration;
                isPlaying = playing;

                // State is published at once with the current bitmap; if the artwork URL changed,
                // the new image is published again once it has loaded.
                updateMediaSessionMetadata();
                updatePlaybackState();
                buildAndShowNotification();

                // Load image asynchronously if the URL changed
                if (artworkUrl != null && !artworkUrl.equals(currentArtworkUrl)) {
                    currentArtworkUrl = artworkUrl;
                    loadArtworkAsync(artworkUrl);
                }

                // The locks follow the reported state, so a paused web player lets the device
                // sleep.
                if (isPlaying) {
                    acquireLocks();
                } else {
                    releaseLocks();
                }
            } else if (ACTION_SET_DUCKING.equals(action)) {
                boolean ducked = intent.getBooleanExtra(EXTRA_DUCKED, false);
                if (mediaPlayer != null) {
                    try {
                        // Only the native player is affected: ducked sets both channels to 0.6 of
                        // full volume and undocked restores 1.0.
                        float vol = ducked ? 0.60f : 1.0f;
                        mediaPlayer.setVolume(vol, vol);
                    } catch (Exception e) {
                        // ignore safely
                    }
                }
            } else if (ACTION_PLAY.equals(action)) {
                // These actions come from the notification buttons and are routed through the
                // session's transport controls, so they run the same callback code as media keys
                // and other controllers.
                mediaSession.getController().getTransportControls().play();
            } else if (ACTION_PAUSE.equals(action)) {
                mediaSession.getController().getTransportControls().pause();
            } else if (ACTION_NEXT.equals(action)) {
                mediaSession.getController().getTransportControls().skipToNext();
            } else if (ACTION_PREVIOUS.equals(action)) {
                mediaSession.getController().getTransportControls().skipToPrevious();
            } else if (ACTION_SEEK.equals(action)) {
                long seekPos = intent.getLongExtra(EXTRA_POSITION, 0);
                mediaSession.getController().getTransportControls().seekTo(seekPos);
            } else if (ACTION_STOP.equals(action)) {
                mediaSession.getController().getTransportControls().stop();
            }
        }

        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new intents are pending; playback state is not kept across such a restart.
        return START_NOT_STICKY;
    }

    /**
     * Builds a new MediaPlayer for the URL and prepares it asynchronously; playback starts in the
     * prepared listener, and any setup failure is reported to the web side as stream_expired.
     */
    private void playNativeStream(String videoId, String streamUrl, String title, String artist, String artworkUrl, long offset) {
        if (streamUrl == null || streamUrl.trim().isEmpty()) {
            Log.w(TAG, "Cannot play empty stream URL");
            return;
        }
        
        // The mode switches to native before the old player is released, so later calls on this
        // path see native mode.
        isNativeStreamPlayback = true;
        currentVideoId = videoId != null ? videoId : "";
        currentStreamUrl = streamUrl;
        if (title != null && !title.isEmpty()) currentTitle = cleanText(title);
        if (artist != null && !artist.isEmpty()) currentArtist = cleanText(artist);
        
        // Any previous player is released first, together with its progress chain, so two players
        // never play at once.
        releaseMediaPlayer();
        
        try {
            // Initialize MediaPlayer with the request headers for the stream
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(
                    new android.media.AudioAttributes.Builder()
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .build()
            );
            // The player keeps a partial wake lock of its own while it plays, apart from the
            // service's lock.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // The headers are passed with the data source and sent with the stream's HTTP
            // requests.
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
            headers.put("Referer", "https://music.youtube.com/");
            headers.put("Origin", "https://music.youtube.com");
            
            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(streamUrl), headers);

            mediaPlayer.setOnPreparedListener(mp -> {
                try {
                    // The offset is applied only if it lies inside the track: 90000 on a 200000 ms
                    // track starts at 1:30, while 0 or 250000 start from the beginning.
                    if (offset > 0 && offset < mp.getDuration()) {
                        mp.seekTo((int) offset);
                    }
                    mp.start();
                    isPlaying = true;
                    currentPositionMs = mp.getCurrentPosition();
                    currentDurationMs = mp.getDuration();
                    
                    acquireLocks();
                    updatePlaybackState();
                    updateMediaSessionMetadata();
                    buildAndShowNotification();
                    // Progress ticks start only once the player is prepared and playing, and the
                    // start itself is reported to the web side right after.
                    startProgressUpdates();
                    
                    // Report native start of playback to web bridge
                    MainActivity.sendNativePlaybackProgress(currentVideoId, currentPositionMs, currentDurationMs, true);
                } catch (Exception e) {
                    Log.e(TAG, "Error in onPrepared: " + e.getMessage(), e);
                }
            });

            // At the end of the track the service stops its progress ticks and asks the web side
            // for the next item; the finished player is kept until a new stream replaces it.
            mediaPlayer.setOnCompletionListener(mp -> {
                isPlaying = false;
                updatePlaybackState();
                buildAndShowNotification();
                stopProgressUpdates();
                MainActivity.sendMediaActionToWeb("next");
            });

            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener, and the web side gets stream_expired instead of a next request.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.w(TAG, "MediaPlayer error occurred: what=" + what + " extra=" + extra);
                // Release the failed player
                releaseMediaPlayer();
                isPlaying = false;
                updatePlaybackState();
                buildAndShowNotification();
                stopProgressUpdates();
                // Tell the web side the stream expired
                MainActivity.sendMediaActionToWebWithParam("stream_expired", currentVideoId);
                return true;
            });

            // prepareAsync returns at once; the prepared or error listener runs later and decides
            // between playing and reporting stream_expired.
            mediaPlayer.prepareAsync();
            acquireLocks();
            
            // Load artwork asynchronously
            if (artworkUrl != null && !artworkUrl.equals(currentArtworkUrl)) {
                currentArtworkUrl = artworkUrl;
                loadArtworkAsync(artworkUrl);
            } else {
                updateMediaSessionMetadata();
                updatePlaybackState();
                buildAndShowNotification();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error initializing MediaPlayer for stream: " + e.getMessage(), e);
            // Notify web bridge of stream expiration/error
            MainActivity.sendMediaActionToWebWithParam("stream_expired", currentVideoId);
        }
    }

    /**
     * Any earlier chain is removed first so only one task reports progress. Each tick reads
     * position and duration, sends them to MainActivity, and queues itself again after 500 ms.
     */
    private void startProgressUpdates() {
        stopProgressUpdates();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // The chain ends itself once isPlaying is false or the player is gone, so a pause
                // stops reporting even if stopProgressUpdates is not called.
                if (mediaPlayer != null && isPlaying) {
                    try {
                        currentPositionMs = mediaPlayer.getCurrentPosition();
                        currentDurationMs = mediaPlayer.getDuration();
                        MainActivity.sendNativePlaybackProgress(currentVideoId, currentPositionMs, currentDurationMs, true);
                    } catch (Exception ignored) {}
                    progressHandler.postDelayed(this, 500);
                }
            }
        };
        progressHandler.post(progressRunnable);
    }

    /**
     * Removing the queued task and clearing the field lets startProgressUpdates begin a fresh
     * chain later.
     */
    private void stopProgressUpdates() {
        if (progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    /**
     * The progress chain stops before the player is released so that no tick reads a released
     * player.
     */
    private void releaseMediaPlayer() {
        stopProgressUpdates();
        if (mediaPlayer != null) {
            try {
                // stop is called only while playing; reset and release follow in every case, and
                // their exceptions are ignored.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception ignored) {}
            // Cleared even if release threw, so later calls treat the player as gone.
            mediaPlayer = null;
        }
    }

    private void updatePlaybackState() {
        // Only playing or paused is ever published; stop, buffering and error are not reported as
        // separate states.
        int state = isPlaying
                ? PlaybackStateCompat.STATE_PLAYING
                : PlaybackStateCompat.STATE_PAUSED;

        // The same full set of actions is advertised in both modes, and a speed of 1.0 lets
        // controllers advance the shown position on their own between updates while playing.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_STOP
                                | PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackStateCompat.ACTION_SEEK_TO
                )
                .setState(state, currentPositionMs, 1.0f)
                .build();

        mediaSession.setPlaybackState(playbackState);
    }

    private void updateMediaSessionMetadata() {
        // Title and artist go into both the plain and the display keys, and the duration is in
        // milliseconds.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Soft")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "Soft Music")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, currentDurationMs);

        // Without loaded artwork the launcher icon is used, and whichever bitmap is chosen is
        // stored under all three art keys.
        Bitmap art = currentArtworkBitmap;
        if (art == null) {
            try {
                art = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            } catch (Exception e) {
                // handle safely
            }
        }

        if (art != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art)
                   .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art)
                   .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, art);
        }

        mediaSession.setMetadata(builder.build());
    }

    /**
     * Runs on a new thread per call. Artwork comes from a data URI, from app assets for local
     * paths, or over HTTP as a last resort, and the launcher icon is used when all of these fail.
     */
    private void loadArtworkAsync(String url) {
        new Thread(() -> {
            Bitmap result = null;
            HttpURLConnection connection = null;
            try {
                if (url != null && url.startsWith("data:image/")) {
                    // Everything after the first comma is decoded as Base64 and then as image
                    // bytes.
                    String base64 = url.substring(url.indexOf(",") + 1);
                    byte[] decodedString = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
                    result = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                } else if (url != null && (
                        url.contains("localhost/") ||
                        url.contains("webapp.example/") ||
                        (!url.startsWith("http://") && !url.startsWith("https://"))
                      )) {
                    
                    // A local path is cut out of the URL: text ending in
                    // "localhost/img/a%20b.png?v=2" becomes "img/a%20b.png?v=2", then loses its
                    // query as "img/a%20b.png", and is decoded to "img/a b.png".
                    String assetPath = url;
                    if (url.contains("localhost/")) {
                        // 10 is the length of "localhost/", so the path starts right after the
                        // host; the 15 below is likewise the length of the other host prefix.
                        assetPath = url.substring(url.indexOf("localhost/") + 10);
                    } else if (url.contains("webapp.example/")) {
                        assetPath = url.substring(url.indexOf("webapp.example/") + 15);
                    }

                    // Strip query parameters if any
                    if (assetPath.contains("?")) {
                        assetPath = assetPath.substring(0, assetPath.indexOf("?"));
                    }

                    try {
                        // Percent escapes are decoded because asset file names are stored
                        // unescaped.
                        assetPath = android.net.Uri.decode(assetPath);
                    } catch (Exception e) {}

                    // Ensure no leading slash
                    if (assetPath.startsWith("/")) {
                        assetPath = assetPath.substring(1);
                    }

                    // The "public/" folder is tried first and the bare path second; if both fail
                    // the stream stays null and the HTTP fallback below may still run.
                    InputStream is = null;
                    try {
                        // Try common web resource paths first
                        is = getAssets().open("public/" + assetPath);
                    } catch (Exception e) {
                        try {
                            is = getAssets().open(assetPath);
                        } catch (Exception e2) {
                            // failed both paths
                        }
                    }

                    if (is != null) {
                        result = BitmapFactory.decodeStream(is);
                        is.close();
                    }
                }

                // Fall back to downloading over HTTP
                if (result == null && url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    // Also reached for local http URLs whose assets could not be opened, so those
                    // are tried over the network too.
                    URL imageUrl = new URL(url);
                    connection = (HttpURLConnection) imageUrl.openConnection();
                    connection.setDoInput(true);
                    // Each timeout is 5000 ms, so a slow host fails within about ten seconds
                    // instead of blocking the thread indefinitely.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    result = BitmapFactory.decodeStream(input);
                    input.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "Artwork download error: " + e.getMessage());
            } finally {
                // Disconnecting also closes a stream left open by an error.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // A failed load still yields the launcher icon, so the previous track's artwork is
            // never left in place.
            if (result == null) {
                try {
                    result = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                } catch (Exception ignored) {}
            }

            // A newer artwork asked for since this one started is kept.
            if (!url.equals(currentArtworkUrl)) {
                return;
            }
            // The bitmap, including the launcher icon after a failure, replaces the earlier
            // artwork and is republished through the metadata, the playback state and the
            // notification.
            currentArtworkBitmap = result;
            updateMediaSessionMetadata();
            updatePlaybackState();
            buildAndShowNotification();
        }).start();
    }

    /**
     * Rebuilds the whole notification from the shared fields and calls startForeground with it,
     * which both posts the notification and keeps the service in the foreground.
     */
    private void buildAndShowNotification() {
        // Cancel all other notifications posted by this app
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                android.app.NotificationManager mgr = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (mgr != null) {
                    android.service.notification.StatusBarNotification[] activeNotifications = mgr.getActiveNotifications();
                    if (activeNotifications != null) {
                        for (android.service.notification.StatusBarNotification sbn : activeNotifications) {
                            // Only entries with the media id are kept, so this notification is the
                            // only one the app shows.
                            if (sbn != null && sbn.getId() != NOTIFICATION_ID) {
                                mgr.cancel(sbn.getTag(), sbn.getId());
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        // Intent to launch app
        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // Play/Pause actions via Service directly
        PendingIntent previousIntent = PendingIntent.getService(this, 1,
                new Intent(this, MediaNotificationService.class).setAction(ACTION_PREVIOUS),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // The action flips with isPlaying, so the middle button always sends the opposite of the
        // current state under its own request code 2.
        PendingIntent playPauseIntent = PendingIntent.getService(this, 2,
                new Intent(this, MediaNotificationService.class).setAction(isPlaying ? ACTION_PAUSE : ACTION_PLAY),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        PendingIntent nextIntent = PendingIntent.getService(this, 3,
                new Intent(this, MediaNotificationService.class).setAction(ACTION_NEXT),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // Used as both the delete intent and the MediaStyle cancel intent, so swiping the
        // notification away or tapping cancel sends ACTION_STOP, which reaches onStop and stops
        // the service.
        PendingIntent stopIntent = PendingIntent.getService(this, 4,
                new Intent(this, MediaNotificationService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // Icon and label follow the same isPlaying value as the action above, so the button never
        // shows play while sending pause.
        int playPauseIcon = isPlaying ? R.drawable.ic_pause : R.drawable.ic_play_arrow;
        String playPauseTitle = isPlaying ? "Pause" : "Play";

        // The notification is ongoing only while playing, so it can be swiped away when paused,
        // which fires the stop intent. The compact view indexes 0, 1 and 2 are previous,
        // play/pause and next in the order they are added.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(currentTitle)
                .setContentText(currentArtist)
                .setSubText("Soft")
                .setContentIntent(contentPendingIntent)
                .setDeleteIntent(stopIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(isPlaying)
                .setShowWhen(false)
                
                // Action icons
                .addAction(R.drawable.ic_skip_previous, "Previous", previousIntent)
                .addAction(playPauseIcon, playPauseTitle, playPauseIntent)
                .addAction(R.drawable.ic_skip_next, "Next", nextIntent)
                
                // Use Media Style notification
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(stopIntent));

        // Set the large icon (CD Artwork)
        Bitmap largeIcon = currentArtworkBitmap;
        // Artwork is the large icon when loaded; otherwise the launcher icon is decoded again on
        // each rebuild.
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        } else {
            // Fall back to the app icon
            Bitmap fallback = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            if (fallback != null) {
                builder.setLargeIcon(fallback);
            }
        }

        Notification notification = builder.build();
        
        // Move to the foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the media playback type is passed to startForeground, matching what the
            // service does.
            startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onDestroy() {
        // Player, locks and session are released in that order; releaseLocks still sees the mode
        // flag, so focus taken in native mode is abandoned here.
        super.onDestroy();
        releaseMediaPlayer();
        releaseLocks();
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        // true removes the notification along with the foreground state.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started through intents; binding is not supported, so null is returned.
        return null;
    }
}
