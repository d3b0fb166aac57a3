/*
 * Stand-in for Android's screen-capture service (MediaProjectionManagerService and SurfaceFlinger's mirroring),
 * which Robolectric does not have, written for this project.
 */
package standin.android;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Proxy;

/**
 * What the system gives an app whose capture prompt the person confirmed: the result Intent carrying a projection
 * token (EXTRA_MEDIA_PROJECTION), from which MediaProjectionManager.getMediaProjection builds the MediaProjection.
 * The token answers as the system does: it may project video and audio, and stop() tells the app's callback.
 * What other apps play, captured through the projection, is given by {@link #playTone}.
 */
public final class ScreenCapture {

    static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    private ScreenCapture() {
    }

    /** The data Intent of a confirmed capture prompt (result code Activity.RESULT_OK). */
    public static Intent confirmed() {
        Binder token = new Binder();
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return token;
                        case "start":
                        case "registerCallback": callback[0] = (IMediaProjectionCallback) args[0]; return null;
                        case "stop": stop(callback[0]); return null;
                        case "canProjectAudio":
                        case "canProjectVideo":
                        case "isValid": return true;
                        case "canProjectSecureVideo": return false;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "getTaskId": return -1;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "ScreenCapture projection";
                        default: return null;
                    }
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra(EXTRA_MEDIA_PROJECTION, token);
        return data;
    }

    private static void stop(IMediaProjectionCallback callback) {
        if (callback != null) {
            try {
                callback.onStop();
            } catch (RemoteException ignored) {
                // same process
            }
        }
    }

    /**
     * From now on the phone plays a sine tone that audio capture records (16-bit PCM at the rate and channels the
     * recorder asked for, delivered in real time).
     */
    public static void playTone(int hz) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int channels = record.getChannelCount();
                int rate = record.getSampleRate();
                int frames = size / (2 * channels);
                for (int i = 0; i < frames; i++, sample++) {
                    short v = (short) (Math.sin(2 * Math.PI * hz * sample / rate) * 8000);
                    for (int c = 0; c < channels; c++) {
                        int at = offset + (i * channels + c) * 2;
                        data[at] = (byte) v;
                        data[at + 1] = (byte) (v >> 8);
                    }
                }
                try {
                    Thread.sleep(frames * 1000L / rate);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return frames * 2 * channels;
            }
        });
    }
}
