package com.evrebex.maxhub.screensharesdk.common.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * The media (music) stream's volume.
 */
public final class AudioUtil {

    private AudioUtil() {
    }

    /**
     * @return the media volume index, or 0 without a context
     */
    public static int getMediaVolume(Context context) {
        AudioManager audioManager = getAudioManager(context);
        return audioManager == null ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Sets the media volume index without showing the volume UI. The index is kept between 0 and
     * the stream's maximum.
     */
    public static void setMediaVolume(Context context, int volume) {
        AudioManager audioManager = getAudioManager(context);
        if (audioManager == null) {
            return;
        }
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int index = Math.max(0, Math.min(max, volume));
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        } catch (SecurityException e) {
            // Do Not Disturb may forbid volume changes
            RLog.w("AudioUtil", "setMediaVolume " + index + " refused: " + e.getMessage());
        }
    }

    private static AudioManager getAudioManager(Context context) {
        if (context == null) {
            return null;
        }
        return (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
