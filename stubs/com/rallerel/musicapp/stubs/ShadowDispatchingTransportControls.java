// Stand-in, for tests only: on a device Android's media session service carries a controller's
// transport controls to the session's callback; Robolectric does not. This shadow calls the
// session's own dispatch methods, which run the callback on its handler as on a device.
package com.rallerel.musicapp.stubs;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaController.TransportControls.class)
public class ShadowDispatchingTransportControls {
    @RealObject
    private MediaController.TransportControls realControls;

    @Implementation
    protected void play() {
        dispatch("dispatchPlay");
    }

    @Implementation
    protected void pause() {
        dispatch("dispatchPause");
    }

    @Implementation
    protected void stop() {
        dispatch("dispatchStop");
    }

    @Implementation
    protected void skipToNext() {
        dispatch("dispatchNext");
    }

    @Implementation
    protected void skipToPrevious() {
        dispatch("dispatchPrevious");
    }

    @Implementation
    protected void seekTo(long pos) {
        dispatch("dispatchSeekTo", ClassParameter.from(long.class, pos));
    }

    private void dispatch(String method, ClassParameter<?>... args) {
        MediaController controller = ReflectionHelpers.getField(realControls, "this$0");
        MediaSession session = ShadowDispatchingMediaSession.sessionFor(controller.getSessionToken());
        // The caller is always this app's own package, pid and uid; on a device, the session
        // service names whichever process sent the command.
        MediaSessionManager.RemoteUserInfo caller = new MediaSessionManager.RemoteUserInfo(
                RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid());
        ClassParameter<?>[] params = new ClassParameter<?>[args.length + 1];
        params[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, caller);
        System.arraycopy(args, 0, params, 1, args.length);
        ReflectionHelpers.callInstanceMethod(session, method, params);
    }
}
