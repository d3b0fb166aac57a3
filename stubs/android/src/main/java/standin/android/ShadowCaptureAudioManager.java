/*
 * Stand-in for the audio service's registration of an app's playback-capture policy (AudioPlaybackCapture on a
 * MediaProjection), which Robolectric's AudioManager shadow leaves out, written for this project.
 */
package standin.android;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Robolectric's AudioManager, plus the registration AudioRecord.Builder asks for when it records what other apps
 * play: the policy is registered, so its record sink opens (Robolectric's AudioRecord then reads the source set by
 * {@link ScreenCapture#playTone}).
 */
@Implements(AudioManager.class)
public class ShadowCaptureAudioManager extends ShadowAudioManager {

    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        policy.setRegistration("standin-capture-" + System.identityHashCode(policy));
        return AudioManager.SUCCESS;
    }
}
