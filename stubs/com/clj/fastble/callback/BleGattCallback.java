/*
 * Stand-in for FastBle 2.x's com.clj.fastble.callback.BleGattCallback (not served by any Maven registry), with only
 * the callbacks this project uses.
 */
package com.clj.fastble.callback;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;

public abstract class BleGattCallback {

    /**
     * Called on the main thread once the device is connected and its services are discovered.
     */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /**
     * Called on the main thread when the link drops or a connection attempt fails; the gatt is already closed.
     */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
