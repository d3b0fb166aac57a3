/*
 * Turns Bluetooth system broadcasts into callbacks on three optional listeners. Device discovery
 * goes to the scan listener, bond-state changes go to the pair listener, and adapter switch-off,
 * ACL link loss and A2DP profile changes go to the connect listener. A flag that the owner sets
 * through setIsRegister gates delivery, so broadcasts that arrive while it is false are dropped
 * before anything is read. Each listener is null-checked before every call, so an unset listener
 * simply misses its events.
 */
package com.evrebex.maxhub.screensharesdk.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

public class BtReceiver extends BroadcastReceiver {

  private static final String TAG = "BtReceiver";

  private ConnectListener mConnectListener;
  private PairListener mPairListener;
  private ScanListener mScanListener;
  /**
   * Starts false, so every broadcast is ignored until setIsRegister(true) is called. Being
   * volatile, a write from another thread is seen by the next onReceive.
   */
  private volatile boolean mIsRegister = false;

  public void setConnectListener(ConnectListener connectListener) {
    mConnectListener = connectListener;
  }

  public void setPairListener(PairListener pairListener) {
    mPairListener = pairListener;
  }

  public void setScanListener(ScanListener scanListener) {
    mScanListener = scanListener;
  }

  public void setIsRegister(boolean isRegister) {
    mIsRegister = isRegister;
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    if (!mIsRegister) {
      return;
    }

    String action = intent.getAction();
    RLog.d(TAG, "onReceive action: " + action);

    // Read for every action. Adapter state broadcasts carry no device extra, so disconnected can
    // receive null from that path.
    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    // 发现设备
    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
      if (mScanListener != null) {
        mScanListener.onDeviceFound(device);
      }
    } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {

    } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
      // 配对状态变化
      switch (device.getBondState()) {
        // BOND_NONE is reported as pairFailed, whether pairing was rejected, was cancelled or an
        // existing bond was removed.
        case BluetoothDevice.BOND_NONE:
          RLog.d(TAG, "Cancel pair");
          if (mPairListener != null) {
            mPairListener.pairFailed(device);
          }
          break;
        case BluetoothDevice.BOND_BONDING:
          RLog.d(TAG, "Pairing");
          if (mPairListener != null) {
            mPairListener.pairing(device);
          }
          break;
        case BluetoothDevice.BOND_BONDED:
          RLog.d(TAG, "Pair success");
          if (mPairListener != null) {
            mPairListener.paired(device);
          }
          break;
        default:
          break;
      }
    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
        && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF
        || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
    ) {
      // 蓝牙关闭或蓝牙连接断开
      if (mConnectListener != null) {
        // Reached when the adapter turns STATE_OFF or when any ACL link drops. Because && binds
        // tighter than ||, ACL_DISCONNECTED matches regardless of EXTRA_STATE, while other adapter
        // states such as STATE_ON match no branch and are ignored.
        mConnectListener.disconnected(device);
      }
    } else if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
      // 蓝牙音频连接状态
      int profileState = intent
          .getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);
      // A missing EXTRA_STATE defaults to STATE_DISCONNECTED, so such an intent is reported as a
      // disconnection. The CONNECTING and DISCONNECTING states are only logged.
      if (profileState == BluetoothA2dp.STATE_DISCONNECTED) {
        RLog.d(TAG, "onReceive: A2dp disconnected");
        if (mConnectListener != null) {
          mConnectListener.disconnected(device);
        }
      } else if (profileState == BluetoothA2dp.STATE_CONNECTING) {
        RLog.d(TAG, "onReceive: A2dp connecting");
      } else if (profileState == BluetoothA2dp.STATE_CONNECTED) {
        RLog.d(TAG, "onReceive: A2dp connected");
        if (mConnectListener != null) {
          mConnectListener.connectSuccess(device);
        }
      } else if (profileState == BluetoothA2dp.STATE_DISCONNECTING) {
        RLog.d(TAG, "onReceive: A2dp disconnecting");
      }
    }

  }

  /**
   * connectSuccess fires only for A2DP STATE_CONNECTED, while disconnected has three sources. One
   * link drop can therefore arrive more than once, for example from both the ACL and the A2DP
   * broadcast.
   */
  public interface ConnectListener {

    /**
     * 连接建立
     *
     * @param device
     */
    void connectSuccess(BluetoothDevice device);

    /**
     * 连接断开
     *
     * @param device
     */
    void disconnected(BluetoothDevice device);
  }

  /**
   * Only paired must be implemented; pairing and pairFailed default to no-ops.
   */
  public interface PairListener {

    default void pairing(BluetoothDevice device) {

    }

    void paired(BluetoothDevice device);

    default void pairFailed(BluetoothDevice device) {

    }

  }

  /**
   * Called once per ACTION_FOUND broadcast with no de-duplication, so a device found again is
   * reported again.
   */
  public interface ScanListener {

    void onDeviceFound(BluetoothDevice device);
  }

}
