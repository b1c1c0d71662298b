package com.company.project.global;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.company.project.fragment.MessageListFragment;
import com.company.project.model.BestNewMessage;
import com.company.project.model.SmsMessage;
import com.company.project.model.jimimodel.LocalContact;
import com.company.project.utils.AppDateUtils;
import com.company.project.utils.ByteHexStrUtils;
import com.company.project.utils.CmdUtils;
import com.orm.SugarRecord;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The link to the BeiDou terminal, a Bluetooth LE device whose name starts with X10 or X12.
 * Frames written and notified look like "$A7" / "$BB" / "$B7", then a length byte, the packet
 * count, the packet number, the data and an XOR byte (CmdUtils.getXor). The terminal's service
 * is the first one with both a NOTIFY and a WRITE characteristic: frames arrive on the first and
 * are written to the second. All callbacks run on the main thread.
 */
public class StartBlueToothManager {

    private static final StartBlueToothManager instance = new StartBlueToothManager();

    private Application application;
    /**
     * The terminal found by the scan, null while none is found or connected.
     */
    private BleDevice bleDevice;
    /**
     * Set once the terminal is connected and its characteristics are found.
     */
    private BlueToothDeviceInfo deviceInfo;
    private String serviceUuid;
    private String writeUuid;
    private ReceiveCallBack receiveCallBack;
    private BleDisConnectedCallBackForChat bleDisConnectedCallBackForChat;
    /**
     * Packets 1..N of the "$BB" message being received, by packet number - 1.
     */
    private byte[][] packets;

    public static StartBlueToothManager getInstance() {
        return instance;
    }

    /**
     * The app starts with no terminal connected.
     */
    public void init(Application application) {
        this.application = application;
        bleDevice = null;
        deviceInfo = null;
        receiveCallBack = null;
        bleDisConnectedCallBackForChat = null;
        packets = null;
    }

    /**
     * Scans for the terminal and connects to the first one found. Does nothing while a terminal is
     * connected or being connected.
     */
    public void connect() {
        if (bleDevice != null) {
            return;
        }
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanning(BleDevice device) {
                String name = device.getName();
                if (bleDevice == null && name != null && (name.startsWith("X10") || name.startsWith("X12"))) {
                    bleDevice = device;
                    BleManager.getInstance().cancelScan();
                    BleManager.getInstance().connect(device, gattCallback);
                }
            }
        });
    }

    private final BleGattCallback gattCallback = new BleGattCallback() {
        @Override
        public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic notify = null;
                BluetoothGattCharacteristic write = null;
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    if (notify == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notify = characteristic;
                    }
                    if (write == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        write = characteristic;
                    }
                }
                if (notify != null && write != null) {
                    serviceUuid = service.getUuid().toString();
                    writeUuid = write.getUuid().toString();
                    BleManager.getInstance().notify(device, serviceUuid, notify.getUuid().toString(), notifyCallback);
                    deviceInfo = new BlueToothDeviceInfo(device.getName());
                    return;
                }
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            bleDevice = null;
            deviceInfo = null;
            if (bleDisConnectedCallBackForChat != null) {
                bleDisConnectedCallBackForChat.disConnected(true);
            }
        }
    };

    /**
     * "$BB" frames are received messages; any other frame (the "B7" reply to a send) goes to the
     * ReceiveCallBack.
     */
    private final BleNotifyCallback notifyCallback = new BleNotifyCallback() {
        @Override
        public void onCharacteristicChanged(byte[] data) {
            if (data.length >= 3 && "$BB".equals(ByteHexStrUtils.getStringForBytes(Arrays.copyOf(data, 3)))) {
                dealMessages(data);
            } else if (receiveCallBack != null) {
                receiveCallBack.receive(data);
            }
        }
    };

    /**
     * Null while no terminal is connected.
     */
    public BlueToothDeviceInfo getBlueToothDeviceInfo() {
        return deviceInfo;
    }

    public void sendBytes(byte[] bytes) {
        if (deviceInfo != null) {
            BleManager.getInstance().write(bleDevice, serviceUuid, writeUuid, bytes);
        }
    }

    public void setReceiveCallBackListener(ReceiveCallBack receiveCallBack) {
        this.receiveCallBack = receiveCallBack;
    }

    public void setBleDisConnectedCallBackForChatListener(BleDisConnectedCallBackForChat bleDisConnectedCallBackForChat) {
        this.bleDisConnectedCallBackForChat = bleDisConnectedCallBackForChat;
    }

    /**
     * Takes one or more "$BB" frames, split by their length byte (the text itself may contain '$').
     * A frame whose XOR byte does not match is dropped. Packet 1 starts a message: [4] packet count
     * N, [6] text length, [7-12] date (year - 2000), [13-17] sender number, [18] sequence. Packets
     * 2..N carry the GB2312 text in bytes 6..len-2. Once all N are in, the message is stored and
     * MessageListFragment is told to reload.
     */
    public void dealMessages(byte[] datas) {
        int start = 0;
        while (start + 4 <= datas.length) {
            int length = datas[start + 3] & 0xff;
            if (length < 7 || start + length > datas.length) {
                return;
            }
            byte[] frame = Arrays.copyOfRange(datas, start, start + length);
            start += length;
            if (frame[length - 1] == CmdUtils.getXor(frame) && frame[1] == 'B' && frame[2] == 'B') {
                addPacket(frame);
            }
        }
    }

    private void addPacket(byte[] frame) {
        int count = frame[4] & 0xff;
        int number = frame[5] & 0xff;
        if (number == 1) {
            packets = frame.length == 20 ? new byte[count][] : null;
        }
        if (packets == null || packets.length != count || number < 1 || number > count) {
            return;
        }
        packets[number - 1] = frame;
        for (byte[] packet : packets) {
            if (packet == null) {
                return;
            }
        }
        saveMessage(packets);
        packets = null;
    }

    private void saveMessage(byte[][] packets) {
        byte[] first = packets[0];
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 1; i < packets.length; i++) {
            text.write(packets[i], 6, packets[i].length - 7);
        }
        String content = new String(text.toByteArray(), Charset.forName("gb2312"));
        Calendar calendar = Calendar.getInstance();
        calendar.set(2000 + first[7], first[8] - 1, first[9], first[10], first[11], first[12]);
        calendar.set(Calendar.MILLISECOND, 0);
        Date date = calendar.getTime();
        long number = 0;
        for (int i = 13; i < 18; i++) {
            number = (number << 8) | (first[i] & 0xff);
        }
        String phoneNum = String.valueOf(number);

        SmsMessage smsMessage = new SmsMessage();
        smsMessage.setContent(content);
        smsMessage.setPhoneNum(phoneNum);
        smsMessage.setMessageType(2);
        smsMessage.setSmsMessageId(first[18] & 0xff);
        smsMessage.setDatetime(AppDateUtils.format(date, "yyyy-MM-dd HH:mm:ss"));
        SugarRecord.save(smsMessage);

        // The conversation is found by either number of the sender's contact, as ChatActivity does.
        List<LocalContact> localContacts = SugarRecord.find(LocalContact.class, "MOBILE = ? or BEI_DOU_HAO = ?", phoneNum, phoneNum);
        String name = null;
        String otherNum = "";
        if (localContacts.size() > 0) {
            LocalContact localContact = localContacts.get(0);
            name = localContact.getName();
            otherNum = phoneNum.equals(localContact.getMobile()) ? localContact.getBeiDouHao() : localContact.getMobile();
        }
        List<BestNewMessage> oldMessage = SugarRecord.find(BestNewMessage.class, "PHONE_NUM = ? or PHONE_NUM = ?", phoneNum, otherNum == null ? "" : otherNum);
        BestNewMessage bestNewMessage = oldMessage.size() > 0 ? oldMessage.get(0) : new BestNewMessage();
        bestNewMessage.setSurname(TextUtils.isEmpty(name) ? phoneNum.substring(0, 1) : name.substring(0, 1));
        bestNewMessage.setPhoneNum(phoneNum);
        bestNewMessage.setContent(content);
        bestNewMessage.setDatetime(date);
        bestNewMessage.setNoReadCount(bestNewMessage.getNoReadCount() + 1);
        SugarRecord.save(bestNewMessage);
        LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent(MessageListFragment.ACTION_MESSAGE_RECEIVED));
    }

    public static class BlueToothDeviceInfo {

        private final String deviceName;

        BlueToothDeviceInfo(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getDeviceName() {
            return deviceName;
        }
    }

    public interface ReceiveCallBack {
        void receive(byte[] datas);
    }

    public interface BleDisConnectedCallBackForChat {
        void disConnected(boolean isDisConnected);
    }
}
