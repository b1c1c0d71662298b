/*
 * Stand-in for FastBle 2.x's com.clj.fastble.callback.BleNotifyCallback (not served by any Maven registry), with
 * only the callback this project uses.
 */
package com.clj.fastble.callback;

public abstract class BleNotifyCallback {

    /**
     * Called on the main thread with the bytes of each notification.
     */
    public abstract void onCharacteristicChanged(byte[] data);
}
