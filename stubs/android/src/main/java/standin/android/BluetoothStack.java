/*
 * Stand-in for the phone's Bluetooth stack and the devices in its range (Android's Bluetooth service), written for
 * this project. Robolectric's Bluetooth shadows keep the states a test sets; the shadows of this package add what
 * the stack does by itself when the app asks (discovery, bonding, A2DP connect, unbonding), with the platform's
 * broadcasts. This class holds the devices in range and the phone's adapter set-up.
 */
package standin.android;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * <pre>
 * BluetoothStack.powerOn("Phone");                          // the adapter on, named, A2DP ready
 * BluetoothStack.addAudioSink("00:11:22:AA:BB:CC", "Board", true); // a speaker in range that accepts pairing
 * </pre>
 */
public final class BluetoothStack {

    /** A display with a loudspeaker (major class audio/video), offering audio. */
    static final int DISPLAY_AND_LOUDSPEAKER = 0x20043C;

    /** Whether a device in range accepts pairing, by address. */
    private static final Map<String, Boolean> IN_RANGE = new ConcurrentHashMap<>();
    private static volatile BluetoothA2dp a2dp;

    private BluetoothStack() {
    }

    /** The phone's adapter: enabled, named, and its A2DP profile proxy available. */
    public static void powerOn(String phoneName) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        adapter.setName(phoneName);
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
    }

    /** An A2DP speaker comes into range (discoverable); it accepts pairing or refuses it. */
    public static void addAudioSink(String mac, String name, boolean acceptsPairing) {
        BluetoothDevice device = device(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, DISPLAY_AND_LOUDSPEAKER)));
        IN_RANGE.put(mac, acceptsPairing);
    }

    /** Nothing in range any more (between tests; Robolectric resets its own shadows' state). */
    public static void clear() {
        IN_RANGE.clear();
        a2dp = null;
    }

    static Set<String> inRange() {
        return IN_RANGE.keySet();
    }

    static boolean acceptsPairing(String mac) {
        return Boolean.TRUE.equals(IN_RANGE.get(mac));
    }

    static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    static ShadowBluetoothStackA2dp a2dp() {
        BluetoothA2dp p = a2dp;
        return p == null ? null : Shadow.extract(p);
    }

    static void setBonded(BluetoothDevice device, boolean bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> set = new HashSet<>(adapter.getBondedDevices());
        if (bonded) {
            set.add(device);
        } else {
            set.remove(device);
        }
        shadowOf(adapter).setBondedDevices(set);
    }

    static Intent intent(String action, BluetoothDevice device) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** Runs on the main looper after what is queued there, as the stack's events come one after another. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
