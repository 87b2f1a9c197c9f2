// Stand-in, for tests only: the part of Android's media session service that hands a controller's
// commands to its session. This Robolectric shadow keeps each MediaSession by its token, so that
// ShadowDispatchingTransportControls can find the session a controller was made for.
package com.rallerel.musicapp.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.session.MediaSession;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaSession.class)
public class ShadowDispatchingMediaSession {
    private static final Map<MediaSession.Token, MediaSession> SESSIONS = new ConcurrentHashMap<>();

    @RealObject
    private MediaSession realSession;

    @Implementation
    protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
        reflector(MediaSessionReflector.class, realSession).__constructor__(context, tag, sessionInfo);
        // Sessions are never removed from this map, even after release, while on a device a
        // released session takes no more commands.
        SESSIONS.put(realSession.getSessionToken(), realSession);
    }

    static MediaSession sessionFor(MediaSession.Token token) {
        return SESSIONS.get(token);
    }

    @ForType(MediaSession.class)
    interface MediaSessionReflector {
        @Direct
        void __constructor__(Context context, String tag, Bundle sessionInfo);
    }
}
