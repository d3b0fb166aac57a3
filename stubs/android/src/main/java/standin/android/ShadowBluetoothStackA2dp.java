/*
 * Stand-in for the phone's Bluetooth stack (Android's Bluetooth service), written for this project: A2DP.
 */
package standin.android;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

import static org.robolectric.Shadows.shadowOf;

/**
 * The hidden connect (called by reflection) connects a bonded device in range: CONNECTING, then CONNECTED, each
 * broadcast (ACTION_CONNECTION_STATE_CHANGED); {@link #drop} disconnects it when its bond goes.
 */
@Implements(BluetoothA2dp.class)
public class ShadowBluetoothStackA2dp extends ShadowBluetoothA2dp {

    @Implementation
    protected boolean connect(BluetoothDevice device) {
        if (device == null || device.getBondState() != BluetoothDevice.BOND_BONDED
                || !BluetoothStack.inRange().contains(device.getAddress())) {
            return false;
        }
        BluetoothStack.post(() -> {
            state(device, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_DISCONNECTED);
            BluetoothStack.post(() -> state(device, BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING));
        });
        return true;
    }

    /** Hidden; setPriority, called by reflection, comes here: the stack takes any policy for a known device. */
    @Implementation
    protected boolean setConnectionPolicy(BluetoothDevice device, int connectionPolicy) {
        return device != null;
    }

    boolean anyConnected() {
        return !getConnectedDevices().isEmpty();
    }

    void drop(BluetoothDevice device) {
        if (getConnectionState(device) != BluetoothProfile.STATE_DISCONNECTED) {
            BluetoothStack.post(() -> state(device, BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTED));
        }
    }

    private void state(BluetoothDevice device, int state, int previous) {
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            removeDevice(device);
        } else {
            addDevice(device, state);
        }
        shadowOf(device).setConnected(state == BluetoothProfile.STATE_CONNECTED);
        BluetoothStack.broadcast(BluetoothStack.intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, device)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previous));
    }
}
