/*
 * Stand-in for the phone's Bluetooth stack (Android's Bluetooth service), written for this project: bonding.
 */
package standin.android;

import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * createBond pairs with a device in range that accepts it (BONDING, then BONDED and in the adapter's bonded set),
 * or ends in NONE when it refuses or is out of range; removeBond (hidden, called by reflection) drops the bond and
 * the A2DP connection with it. Each state change is broadcast (ACTION_BOND_STATE_CHANGED).
 */
@Implements(BluetoothDevice.class)
public class ShadowBluetoothStackDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice real;

    @Implementation
    @Override
    protected boolean createBond() {
        if (getBondState() != BluetoothDevice.BOND_NONE) {
            return false;
        }
        BluetoothStack.post(() -> {
            bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
            BluetoothStack.post(() -> bond(BluetoothStack.acceptsPairing(real.getAddress())
                    ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING));
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        if (getBondState() != BluetoothDevice.BOND_BONDED) {
            return false;
        }
        ShadowBluetoothStackA2dp a2dp = BluetoothStack.a2dp();
        if (a2dp != null) {
            a2dp.drop(real);
        }
        BluetoothStack.post(() -> bond(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED));
        return true;
    }

    private void bond(int state, int previous) {
        setBondState(state);
        BluetoothStack.setBonded(real, state == BluetoothDevice.BOND_BONDED);
        BluetoothStack.broadcast(BluetoothStack.intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED, real)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }
}
