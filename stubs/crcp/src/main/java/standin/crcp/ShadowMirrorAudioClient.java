/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of MirrorAudioClient's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.audio.client.IAudioSource;
import com.evrebex.maxhub.crcp.audio.client.IAudioSourceFactory;
import com.evrebex.maxhub.crcp.audio.client.MirrorAudioClient;
import com.google.gson.JsonArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;

import standin.board.ServiceIds;
import standin.board.Wire;

/**
 * Mirror audio (audio_mirror.c): start asks each board that plays audio (audio_mirror.s) to take it (audio_start);
 * the board's audio_request makes, as the native side does, an audio source from the factory, gives it an Output and
 * starts it. stop ends it at the boards and stops the source; the native side does one of these at a time.
 */
@Implements(value = MirrorAudioClient.class, isInAndroidSdk = false)
public class ShadowMirrorAudioClient {

    /** The native side of a MirrorAudioClient: the source it started, if any. */
    static final class State extends ServiceState {
        volatile IAudioSource source;
        /** Between start and stop; a board's late answer after a stop is ignored. */
        boolean started;

        State(Object factory) {
            super(factory);
        }

        @Override
        synchronized void onMessage(CrcpSession session, Wire.Msg msg) {
            if (!"audio_request".equals(msg.type()) || !started) {
                super.onMessage(session, msg);
                return;
            }
            IAudioSource src = ((IAudioSourceFactory) args[0]).createAudioSource(msg.str("codec"));
            if (src == null) {
                return;
            }
            source = src;
            src.setOutput(newOutput(NativeHandles.put(session)));
            src.start();
            MirrorAudioClient.IListener l = listener();
            if (l != null) {
                CrcpState.guard("onStarted", l::onStarted);
            }
        }
    }

    @RealObject
    private MirrorAudioClient real;

    @Implementation
    protected static long createNativeInstance(IAudioSourceFactory factory) {
        return NativeHandles.put(new State(factory));
    }

    @Implementation
    protected static String getServiceId() {
        return ServiceIds.PHONE_AUDIO_CLIENT;
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }

    @Implementation
    protected void setListener(MirrorAudioClient.IListener listener) {
        State st = NativeHandles.of(real);
        if (st != null) {
            st.listener = listener;
        }
    }

    @Implementation
    protected void start(int mode) {
        State st = NativeHandles.of(real);
        if (st == null || st.crcp == null) {
            return;
        }
        synchronized (st) {
            st.started = true;
        }
        JsonArray codecs = new JsonArray();
        for (String c : ((IAudioSourceFactory) st.args[0]).getCodecList()) {
            codecs.add(c);
        }
        for (CrcpSession s : st.crcp.sessions()) {
            if (s.services.contains(ServiceIds.AUDIO_MIRROR_S)) {
                s.conn.sendQuietly(Wire.Msg.of("audio_start").put("svc", ServiceIds.AUDIO_MIRROR_S)
                        .put("mode", mode).put("codecs", codecs));
            }
        }
    }

    @Implementation
    protected void stop() {
        State st = NativeHandles.of(real);
        if (st == null) {
            return;
        }
        if (st.crcp != null) {
            for (CrcpSession s : st.crcp.sessions()) {
                s.conn.sendQuietly(Wire.Msg.of("audio_stop").put("svc", ServiceIds.AUDIO_MIRROR_S));
            }
        }
        synchronized (st) {
            st.started = false;
            IAudioSource src = st.source;
            st.source = null;
            if (src != null) {
                src.stop();
                MirrorAudioClient.IListener l = st.listener();
                if (l != null) {
                    CrcpState.guard("onStopped", l::onStopped);
                }
            }
        }
    }

    /** IAudioSource.Output's constructor is the native side's to call. */
    static IAudioSource.Output newOutput(long handle) {
        try {
            Constructor<IAudioSource.Output> c = IAudioSource.Output.class.getDeclaredConstructor(long.class);
            c.setAccessible(true);
            return c.newInstance(handle);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
