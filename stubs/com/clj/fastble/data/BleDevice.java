/*
 * Stand-in for FastBle 2.x's com.clj.fastble.data.BleDevice (not served by any Maven registry): a device found by
 * BleManager.scan. Only the members this project calls.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getName() {
        return device.getName();
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
