/*
 * Stand-in for FastBle 2.x's com.clj.fastble.BleManager (not served by any Maven registry). It keeps only the
 * members this project calls (init, scan, cancelScan, connect, notify, write), does the work over android.bluetooth
 * (BluetoothLeScanner, BluetoothGatt) and, like FastBle, calls back on the main thread. It holds one connection.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;

import java.util.UUID;

public class BleManager {

    private static final BleManager instance = new BleManager();
    /**
     * Client Characteristic Configuration descriptor: the device sends notifications once
     * ENABLE_NOTIFICATION_VALUE is written to it.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * FastBle's default scan time.
     */
    private static final long SCAN_TIMEOUT = 10000;

    private Application context;
    private Handler handler;
    private ScanCallback scanCallback;
    private BluetoothGatt bluetoothGatt;
    private BleNotifyCallback notifyCallback;
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    public static BleManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        context = application;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Scans for Bluetooth LE devices for 10 s, ending any scan still running. Does nothing while
     * Bluetooth is off.
     */
    public void scan(final BleScanCallback callback) {
        cancelScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                callback.onScanning(new BleDevice(result.getDevice()));
            }
        };
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT);
        adapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    public void cancelScan() {
        handler.removeCallbacks(scanTimeout);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (scanCallback != null && adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
    }

    /**
     * Connects and discovers the services before reporting success. A failed discovery drops the
     * link, which is reported through onDisConnected like any other drop.
     */
    public BluetoothGatt connect(final BleDevice bleDevice, final BleGattCallback callback) {
        bluetoothGatt = bleDevice.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDisConnected(false, bleDevice, gatt, status);
                        }
                    });
                }
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    gatt.disconnect();
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnectSuccess(bleDevice, gatt, status);
                    }
                });
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Read now: the next notification replaces the characteristic's value.
                final byte[] value = characteristic.getValue();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (notifyCallback != null) {
                            notifyCallback.onCharacteristicChanged(value);
                        }
                    }
                });
            }
        });
        return bluetoothGatt;
    }

    /**
     * Turns on notifications of the characteristic; they reach the callback on the main thread.
     */
    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, BleNotifyCallback callback) {
        BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(UUID.fromString(uuid_service))
                .getCharacteristic(UUID.fromString(uuid_notify));
        notifyCallback = callback;
        bluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Writes the bytes to the characteristic; false when the write could not be started (e.g. the
     * previous one is still in progress).
     */
    public boolean write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data) {
        BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(UUID.fromString(uuid_service))
                .getCharacteristic(UUID.fromString(uuid_write));
        characteristic.setValue(data);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }
}
