/*
 * Stand-in for FastBle 2.x's com.clj.fastble.callback.BleScanCallback (not served by any Maven registry), with only
 * the callback this project uses.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

public abstract class BleScanCallback {

    /**
     * Called on the main thread for each device the scan finds.
     */
    public abstract void onScanning(BleDevice bleDevice);
}
