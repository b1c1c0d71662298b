/*
 * Robolectric tests of BeiDou messaging over a shadowed Bluetooth LE terminal. The setup opens
 * BeiDouMessageActivity, lets it connect, and swaps in a GATT callback that records every write
 * into written and passes link events on to the app's own callback, kept in app. It then waits
 * until StartBlueToothManager holds device info. Tests feed the terminal's notifications through
 * terminalNotifies, straight into app. They check the packets a ChatActivity send writes, the
 * SmsMessage and BestNewMessage rows, the toasts and the message list, and that a frame with a bad
 * checksum or a dropped link is handled.
 */
package com.company.project.global;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.widget.EditText;

import com.company.project.R;
import com.company.project.TestSupport;
import com.company.project.activity.BeiDouMessageActivity;
import com.company.project.activity.ChatActivity;
import com.company.project.model.BestNewMessage;
import com.company.project.model.SmsMessage;
import com.company.project.utils.ByteHexStrUtils;
import com.company.project.utils.CmdUtils;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Bluetooth terminal is played by Robolectric's shadows: a scanned LE device named X10-0001 whose GATT
 * service has a notify and a write characteristic.
 */
@RunWith(RobolectricTestRunner.class)
public class StartBlueToothManagerTest {

    /** The five "$BB" frames of BeiDouMessageActivity.testAcceptMessage. */
    private static final String[] FRAMES = {
            "2442421405012e1301030a2f2f037EAFEC2C091a",
            "244242140502B3C9B6BCCDA8D0C5B2E2CAD45B22",
            "244242140503BBECB7A2C4A3CABD5D2D21402356",
            "24424214050424255E262A28297E31323334352c",
            "2442420e05055F41424344452E1a"};
    /**
     * The text the five FRAMES carry together; the list test expects it as one stored message.
     */
    private static final String TEXT = "成都通信测试[混发模式]-!@#$%^&*()~12345_ABCDE.";

    private BeiDouMessageActivity beiDou;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    /**
     * The callback the code under test gave to connectGatt; it is kept so the wrapper and
     * terminalNotifies can reach it.
     */
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * The descriptor the notify setup must write ENABLE_NOTIFICATION_VALUE into; the send test
     * checks it first.
     */
    private BluetoothGattDescriptor config;
    /**
     * Each written characteristic value, in write order.
     */
    private final List<byte[]> written = new ArrayList<>();

    @Before
    public void openBeiDouScreenNearTerminal() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("X10-0001");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));

        // Building the screen starts the scan and the connection, so the gatt read just below must
        // already exist; get(0) takes the first gatt made for the device.
        beiDou = Robolectric.buildActivity(BeiDouMessageActivity.class).setup().get();

        gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Random UUIDs keep the test from depending on any fixed identifier for the service or its
        // two characteristics.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 00002902 is the standard Client Characteristic Configuration descriptor, where
        // notifications are switched on.
        config = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
        notifyCharacteristic.addDescriptor(config);
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Records every write, and passes the link events on to the app.
        app = shadowOf(gatt).getGattCallback();
        // Callbacks not overridden here, such as onCharacteristicChanged and onDescriptorWrite, do
        // nothing on this wrapper; notifications instead go to app directly through
        // terminalNotifies.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(c.getValue());
            }
        });
        // Raised after the wrapper is in place, so the connect and discovery events pass through
        // it to app.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Setup is complete only once the manager reports a device.
        TestSupport.idleUntil(() -> StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null);
    }

    /**
     * The value is set first because a callback that overrides only the older two-argument
     * onCharacteristicChanged, as the BleManager here does, reads it from the characteristic.
     */
    private void terminalNotifies(byte[] frame) {
        notifyCharacteristic.setValue(frame);
        app.onCharacteristicChanged(gatt, notifyCharacteristic, frame);
    }

    @Test
    public void sendFromChatIsMarkedSentByTerminalReply() {
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ((EditText) chat.findViewById(R.id.edit_addressee)).setText("15010360364");
        ((EditText) chat.findViewById(R.id.edit_info)).setText("你好");
        chat.findViewById(R.id.img_send).performClick();

        // "你好" is 4 GB2312 bytes: packet 1 (header) and packet 2 (7 + 4 bytes).
        assertEquals(2, written.size());
        byte[] first = written.get(0);
        // Bytes 7 to 12 are skipped because they hold the date that the reply must echo.
        assertEquals("24413714020104", hex(first, 0, 7));
        assertEquals("037EAFEC2C01", hex(first, 13, 19));
        // The byte at index 19 must equal what CmdUtils.getXor computes over the whole packet.
        assertEquals(CmdUtils.getXor(first), first[19]);
        assertArrayEquals(ByteHexStrUtils.hexStringToBytes("2441370B0202C4E3BAC307"), written.get(1));

        // A reply too short to hold a date and status is ignored.
        terminalNotifies(new byte[]{'$', 'B', '7', 6, 0, 0});
        // The reply echoes packet 1's date, status 1: sent.
        byte[] reply = {'$', 'B', '7', 12, first[7], first[8], first[9], first[10], first[11], first[12], 1, 0};
        // Filled in last, while index 11 is still 0; in both replies the fourth byte matches the
        // array length (6 and 12).
        reply[11] = CmdUtils.getXor(reply);
        terminalNotifies(reply);
        TestSupport.idleUntil(() -> "短信已发出".equals(TestSupport.latestToast()));
        SmsMessage sms = SugarRecord.listAll(SmsMessage.class).get(0);
        assertEquals("你好", sms.getContent());
        assertEquals("15010360364", sms.getPhoneNum());
        // Status 1 in the reply turns into state "1" on the stored message.
        assertEquals("1", sms.getState());
        // The conversation row for that number carries the last content.
        assertEquals("你好", SugarRecord.find(BestNewMessage.class, "PHONE_NUM = ?", "15010360364").get(0).getContent());
    }

    @Test
    public void fiveFramesFromTerminalShowInMessageList() {
        for (String frame : FRAMES) {
            terminalNotifies(ByteHexStrUtils.hexStringToBytes(frame));
        }
        // Five frames must end in exactly one SmsMessage row.
        TestSupport.idleUntil(() -> SugarRecord.count(SmsMessage.class) == 1);
        SmsMessage sms = SugarRecord.listAll(SmsMessage.class).get(0);
        assertEquals(TEXT, sms.getContent());
        assertEquals("15010360364", sms.getPhoneNum());
        assertEquals(2, sms.getMessageType());
        assertEquals("2019-01-03 10:47:47", sms.getDatetime());
        BestNewMessage conversation = SugarRecord.listAll(BestNewMessage.class).get(0);
        assertEquals(TEXT, conversation.getContent());
        assertEquals(1, conversation.getNoReadCount());
        assertEquals("1", conversation.getSurname());
        // textOf tolerates a missing view, so polling can begin before the list shows the message.
        TestSupport.idleUntil(() -> TEXT.equals(textOf(beiDou.findViewById(R.id.text_content))));
    }

    @Test
    public void frameWithBadXorIsDropped() {
        for (String frame : FRAMES) {
            byte[] bytes = ByteHexStrUtils.hexStringToBytes(frame);
            // Flips the lowest bit of byte 8 in each frame whose sixth byte is 3, leaving its XOR
            // byte stale.
            if (bytes[5] == 3) {
                bytes[8] ^= 0x01;
            }
            terminalNotifies(bytes);
        }
        TestSupport.idleUntil(() -> true);
        // No row of any kind may be left, so one bad frame drops the whole message, not just that
        // frame.
        assertEquals(0, SugarRecord.count(SmsMessage.class));
        assertEquals(0, SugarRecord.count(BestNewMessage.class));
    }

    @Test
    public void droppedLinkIsReportedInChat() {
        // The chat screen is open so that it is there to show the toast.
        Robolectric.buildActivity(ChatActivity.class).setup();
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        TestSupport.idleUntil(() -> "蓝牙连接已经断开，请重新连接".equals(TestSupport.latestToast()));
        // The manager must forget the device once the link drops.
        assertNull(StartBlueToothManager.getInstance().getBlueToothDeviceInfo());
    }

    /**
     * From is inclusive and to exclusive; %02X on a Byte adds 256 to negative values, so byte -60
     * gives "C4", not "FFFFFFC4".
     */
    private static String hex(byte[] bytes, int from, int to) {
        StringBuilder builder = new StringBuilder();
        for (int i = from; i < to; i++) {
            builder.append(String.format("%02X", bytes[i]));
        }
        return builder.toString();
    }

    private static String textOf(android.view.View view) {
        return view == null ? null : ((android.widget.TextView) view).getText().toString();
    }
}
