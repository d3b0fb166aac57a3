/*
 * Stand-in for the phone's Bluetooth stack (Android's Bluetooth service), written for this project: the adapter.
 */
package standin.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Discovery finds the devices in range ({@link BluetoothStack}): one ACTION_FOUND each while it runs. The hidden
 * getConnectionState says whether a profile (A2DP) is connected.
 */
@Implements(BluetoothAdapter.class)
public class ShadowBluetoothStackAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!isEnabled()) {
            return false;
        }
        super.startDiscovery();
        for (String mac : BluetoothStack.inRange()) {
            BluetoothStack.post(() -> {
                if (isDiscovering()) {
                    BluetoothDevice device = BluetoothStack.device(mac);
                    Intent found = BluetoothStack.intent(BluetoothDevice.ACTION_FOUND, device)
                            .putExtra(BluetoothDevice.EXTRA_NAME, device.getName())
                            .putExtra(BluetoothDevice.EXTRA_CLASS, device.getBluetoothClass());
                    BluetoothStack.broadcast(found);
                }
            });
        }
        return true;
    }

    @Implementation
    protected int getConnectionState() {
        ShadowBluetoothStackA2dp a2dp = BluetoothStack.a2dp();
        return a2dp != null && a2dp.anyConnected()
                ? BluetoothAdapter.STATE_CONNECTED : BluetoothAdapter.STATE_DISCONNECTED;
    }
}
