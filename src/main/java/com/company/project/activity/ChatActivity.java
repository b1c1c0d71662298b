/*
 * Lets the user choose one recipient, shows the stored conversation with that recipient, and sends
 * a short text as numbered packets over Bluetooth to a connected X10 or X12 terminal. onCreate
 * turns the intent extras into localContacts and mode, and loadData lists the SmsMessage rows
 * stored under the recipient's mobile or BeiDou number. onClick checks the text and passes it to
 * readyBytes, which builds the packets and queues an SmsMessage in needSaveMessages stamped with
 * the send time. receive handles the terminal's B7 replies: index 1 finds queued messages by the
 * echoed timestamp, saves them and refreshes the BestNewMessage summary, and both indexes reload
 * the list on the UI thread. The 北斗/手机 label on btnBeiDou decides which of the contact's numbers
 * is encoded, and the Bluetooth listeners live from onCreate to onDestroy.
 */
package com.company.project.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.adapter.ChatMessageAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.ProjectApplication;
import com.company.project.global.StartBlueToothManager;
import com.company.project.model.BestNewMessage;
import com.company.project.model.ChatMessage;
import com.company.project.model.SmsMessage;
import com.company.project.model.jimimodel.LocalContact;
import com.company.project.utils.AppDateUtils;
import com.company.project.utils.ByteHexStrUtils;
import com.company.project.utils.CmdUtils;
import com.company.project.utils.JsonUtils;
import com.company.project.utils.WindowSoftModeAdjustResizeExecutor;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;
import com.orm.SugarRecord;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatActivity extends BaseActivity implements View.OnClickListener, StartBlueToothManager.ReceiveCallBack, StartBlueToothManager.BleDisConnectedCallBackForChat {

    private String title;
    private String phoneNum;
    /**
     * Outcome of the latest B7 reply with index 1. It is reset to true before the search and set
     * false when a queued message's time matches; the toast Runnable reads it.
     */
    private boolean isFailed = true;
    private LinearLayout containerAdd;
    private RecyclerView recyclerView;
    private EditText shoujianText;
    private EditText editInfo;
    private ImageView imgAdd;
    private ImageView imgSend;
    /**
     * Element 0 is the recipient used by loadData, readyBytes and receive. An empty list means no
     * recipient, which blocks sending and the label toggle.
     */
    private List<LocalContact> localContacts;
    /**
     * Defaults to true, which shows the addressee input row unless mode is 1.
     */
    private Boolean isAdd;
    private ChatMessageAdapter chatMessageAdapter;
    /**
     * 0 selects a mobile recipient and 1 a BeiDou recipient. It comes from the intent and is
     * changed again by afterTextChanged.
     */
    private int mode = 0;
    private final String TAG = ChatActivity.class.getName();
    /**
     * Messages sent but not yet confirmed. readyBytes appends one per send, and receive saves
     * those whose datetime equals the time the terminal echoes.
     */
    private List<SmsMessage> needSaveMessages;
    private Button btnBeiDou;
    private byte[] testNowTime = new byte[6];
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        needSaveMessages = new ArrayList<>();
        localContacts = new ArrayList<>();
        WindowSoftModeAdjustResizeExecutor.assistActivity(this);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        phoneNum = intent.getStringExtra("phoneNum");
        isAdd = intent.getBooleanExtra("isAdd", true);
        mode = intent.getIntExtra("mode", 0);
        // A title of "无" marks a contact without a name, so the number is shown in its place.
        if ("无".equals(title)) {
            title = phoneNum;
        }
        setTitle(title);
        containerAdd = (LinearLayout) findViewById(R.id.container_add);
        imgAdd = (ImageView) findViewById(R.id.img_add);
        shoujianText = (EditText) findViewById(R.id.edit_addressee);
        editInfo = (EditText) findViewById(R.id.edit_info);
        imgSend = (ImageView) findViewById(R.id.img_send);
        btnBeiDou = (Button) findViewById(R.id.btn_beidou);
        btnBeiDou.setOnClickListener(this);
        imgSend.setOnClickListener(this);
        imgAdd.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        chatMessageAdapter = new ChatMessageAdapter(R.layout.text_chat_item_layout, null);
        recyclerView.setAdapter(chatMessageAdapter);
        chatMessageAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

            }
        });
        shoujianText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The typed text becomes the recipient. 11 characters select a mobile number (mode
                // 0); 6 or 7 characters select a BeiDou number (mode 1). Any other length leaves
                // the list empty, so sending is refused. The names written by onActivityResult
                // keep the contact just picked.
                if (!localContacts.isEmpty() && s.toString().equals(localContacts.get(0).getName() + ",")) {
                    return;
                }
                phoneNum = s.toString();
                localContacts.clear();
                if (phoneNum.length() == 11) {
                    LocalContact localContact = new LocalContact();
                    localContact.setBeiDouHao("");
                    localContact.setMobile(phoneNum);
                    localContact.setName(phoneNum);
                    localContact.setLetter("无");
                    localContacts.add(localContact);
                    mode = 0;
                    btnBeiDou.setText("手机");
                } else if (phoneNum.length() == 6 || phoneNum.length() == 7) {
                    LocalContact localContact = new LocalContact();
                    localContact.setBeiDouHao(phoneNum);
                    localContact.setMobile("");
                    localContact.setName(phoneNum);
                    localContact.setLetter("无");
                    localContacts.add(localContact);
                    mode = 1;
                    btnBeiDou.setText("北斗");
                }
            }
        });
        // With isAdd and mode 0, localContacts stays empty and no history is loaded until a number
        // is typed or picked. With mode 1 the input row is hidden again, and the contact is found
        // by either number, or built as a placeholder holding phoneNum as its BeiDou number.
        if (isAdd) {
            containerAdd.setVisibility(View.VISIBLE);
            if (mode == 1) {
                containerAdd.setVisibility(View.GONE);
                localContacts = SugarRecord.find(LocalContact.class, "MOBILE = ? or BEI_DOU_HAO = ?", phoneNum, phoneNum);
                if (localContacts.size() == 0) {
                    LocalContact localContact = new LocalContact();
                    localContact.setBeiDouHao(phoneNum);
                    localContact.setName(phoneNum);
                    localContact.setLetter("无");
                    localContacts.add(localContact);
                }
                loadData();
            }
        } else {
            containerAdd.setVisibility(View.GONE);
            // Without isAdd the placeholder carries phoneNum as its mobile and the name "无", so
            // the title below falls back to the bare number.
            localContacts = SugarRecord.find(LocalContact.class, "MOBILE = ? or BEI_DOU_HAO = ?", phoneNum, phoneNum);
            if (localContacts.size() == 0) {
                LocalContact localContact = new LocalContact();
                localContact.setMobile(phoneNum);
                localContact.setBeiDouHao("");
                localContact.setName("无");
                localContact.setLetter("无");
                localContacts.add(localContact);
            }
            setTitle(localContacts.get(0).getName().equals("无") ? "" + phoneNum : localContacts.get(0).getName());
            loadData();
        }
        // Terminal replies and disconnects now reach this activity. onDestroy clears both
        // listeners.
        StartBlueToothManager.getInstance().setReceiveCallBackListener(this);
        StartBlueToothManager.getInstance().setBleDisConnectedCallBackForChatListener(this);
        // The message box is multi-line, with text starting at the top and wrapping instead of
        // scrolling sideways.
        editInfo.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editInfo.setGravity(Gravity.TOP);
        editInfo.setSingleLine(false);
        editInfo.setHorizontallyScrolling(false);
        if (mode == 1) {
            btnBeiDou.setText("北斗");
        }
    }

    private List<ChatMessage> getTestData() {
        List<ChatMessage> list = new ArrayList<>();
        ChatMessage chatMessage1 = new ChatMessage();
        chatMessage1.setContent("我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了");
        chatMessage1.setSendPersonName("陈女士");
        chatMessage1.setReceivePersonName("王女士");
        chatMessage1.setDatetime(new Date());
        chatMessage1.setMe(false);
        ChatMessage chatMessage2 = new ChatMessage();
        chatMessage2.setContent("好");
        chatMessage2.setSendPersonName("王女士");
        chatMessage2.setReceivePersonName("陈女士");
        chatMessage2.setDatetime(new Date());
        chatMessage2.setMe(true);
        ChatMessage chatMessage3 = new ChatMessage();
        chatMessage3.setContent("我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了我已经到了");
        chatMessage3.setSendPersonName("陈女士");
        chatMessage3.setReceivePersonName("王女士");
        chatMessage3.setDatetime(new Date());
        chatMessage3.setMe(false);
        list.add(chatMessage1);
        list.add(chatMessage2);
        list.add(chatMessage3);
        return list;
    }

    /**
     * Nothing is loaded while phoneNum is null. If phoneNum is the contact's mobile, history is
     * searched under that mobile and the contact's BeiDou number. Otherwise phoneNum is treated as
     * the BeiDou number and paired with the contact's mobile. So a contact with mobile M and
     * BeiDou number B gives rows stored under M or B, whichever one opened the chat. Without a
     * contact both strings are "", which matches rows with an empty PHONE_NUM.
     */
    private void loadData() {
        if (phoneNum != null) {
            String targetNum = "";
            String myNum = "";
            if (localContacts == null || localContacts.isEmpty() || localContacts.get(0) == null) {
                targetNum = "";
                myNum = "";
            } else if (phoneNum.equals(localContacts.get(0).getMobile())) {
                targetNum = phoneNum;
                myNum = localContacts.get(0).getBeiDouHao() != null ? localContacts.get(0).getBeiDouHao() : "";
            } else {
                targetNum = localContacts.get(0).getMobile() != null ? localContacts.get(0).getMobile() : "";
                myNum = phoneNum;
            }
            List<SmsMessage> smsMessages = SugarRecord.find(SmsMessage.class, "PHONE_NUM = ? or PHONE_NUM = ?", targetNum, myNum);
            chatMessageAdapter.setNewData(smsMessages);
            if (chatMessageAdapter.getData() != null && chatMessageAdapter.getData().size() > 0) {
                // The view jumps to the newest message, the last row returned.
                recyclerView.scrollToPosition(chatMessageAdapter.getData().size() - 1);
            }
        }
    }

    /**
     * 测试用关闭activity
     */
    private void testCloseActivity() {
        // Finishes every activity the application tracks except MainActivity. A null list does
        // nothing.
        List<Activity> allActivitys = ProjectApplication.getActivitiesByApplication(ChatActivity.this.getApplication());
        if (allActivitys != null) {
            for (Activity activity : allActivitys) {
                if (activity.getClass() == MainActivity.class) {
                    continue;
                }
                activity.finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Checks run in this order: a recipient is chosen, the text is not empty, the text is at
        // most 66 bytes, and a terminal is connected. The first failure shows a toast and stops.
        if (v.getId() == imgSend.getId()) {
            if (localContacts.size() == 0) {
                NToast.shortToast(this, "请选择一个收件人");
                return;
            }
            String text = editInfo.getText().toString();
            if (text == null || text.equals("")) {
                NToast.shortToast(this, "发件内容不能为空");
                return;
            }
            List<byte[]> list;
            // GB2312 uses two bytes per Chinese character and one per ASCII character. So the
            // 66-byte limit allows, for example, 33 Chinese characters, which readyBytes splits
            // into ceil(66/13)+1 = 7 packets.
            byte[] datas = text.getBytes(Charset.forName("gb2312"));
            if (datas.length > 66) {
                NToast.shortToast(this, "发件内容过长,请减少发送的字符");
                return;
            }
            // Packets go only to a connected X10 or X12 terminal.
            if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo() == null
                    || !(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("X10")
                    || StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("X12"))) {
                NToast.shortToast(this, "请先连接北斗设备");
                return;
            }
            // readyBytes throws when the chosen number has characters other than digits and
            // spaces, since Long.parseLong then fails. The toast names that cause.
            try {
                list = readyBytes(datas);
            } catch (Exception e) {
                NToast.longToast(this, "发送数据失败，请检查联系人手机号格式是否为全数字");
                return;
            }
            // The dialog stays open until receive or disConnected dismisses it.
            LoadDialog.show(this, "发送中...");
            // Packets go out in order, each after a 100 ms sleep on the calling thread. A device
            // name can start with only one of X10 and X12, so each packet is sent once.
            for (int i = 0; i < list.size(); i++) {
                if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null && StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("X10")) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    StartBlueToothManager.getInstance().sendBytes(list.get(i));
                }
                if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null && StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("X12")) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    StartBlueToothManager.getInstance().sendBytes(list.get(i));
                }
            }
        } else if (v.getId() == imgAdd.getId()) {
            // The picked contact comes back through onActivityResult.
            Intent intent = new Intent(this, SelectContactActivity.class);
            startActivityForResult(intent, CommConstants.REQUEST_SELECT_CONTACT);
        } else if (v.getId() == btnBeiDou.getId()) {
            // The label can switch only when the contact has a BeiDou number. readyBytes and
            // receive read the label to choose which number to use.
            if (localContacts.size() == 0) {
                NToast.shortToast(this, "请选择一个收件人");
                return;
            }
            if (TextUtils.isEmpty(localContacts.get(0).getBeiDouHao())) {
                NToast.shortToast(this, "北斗号不能为空");
                return;
            }
            String text = btnBeiDou.getText().toString();
            if ("北斗".equals(text)) {
                btnBeiDou.setText("手机");
            } else if ("手机".equals(text)) {
                btnBeiDou.setText("北斗");
            }
        }
    }

    /**
     * 把信息转化成多个指令的byte[]数组
     */
    private List<byte[]> readyBytes(byte[] datas) throws Exception {
        // Every packet holds '$', the ASCII bytes of "A7", its own length, the total packet count
        // and its 1-based position. CmdUtils.getXor fills the last byte. Packet 1 is a 20-byte
        // header. Each later packet carries up to 13 text bytes in positions 6 to length-2, so
        // there are ceil(n/13)+1 packets. For n = 30 that gives 4 packets: packets 2 and 3 carry
        // 13 bytes each, and packet 4 is 4+7 = 11 bytes long.
        List<byte[]> bytes = new ArrayList<>();
        int length = (int) (Math.ceil(datas.length / 13f) + 1);
        // When n is a multiple of 13, lastCount is 20 and the cap below clamps it. For n = 26 the
        // last packet is then a full 20 bytes with 13 text bytes, not 27 bytes.
        int lastCount = datas.length % 13 == 0 ? 20 : datas.length % 13;
        int index = 0;
        Log.v(TAG, datas.length + "");
        byte[] head = "A7".getBytes();
        for (int i = 0; i < length; i++) {
            int currentLength = 20;
            if (i == length - 1) {
                currentLength = lastCount + 7;
            }
            currentLength = currentLength > 20 ? 20 : currentLength;
            byte[] numberBytes;
            byte[] packet = new byte[currentLength];
            packet[0] = "$".getBytes()[0];
            packet[1] = head[0];
            packet[2] = head[1];
            packet[3] = (byte) currentLength;//长度
            packet[4] = (byte) length;//总包数
            packet[5] = (byte) (i + 1);//当前包的位置
            int countIndex = 6;
            if (i == 0) {
                // Byte 6 is the text length, at most 66. Bytes 7 to 12 hold the current year minus
                // 2000, then month, day, hour, minute and second. The same calendar time is stored
                // in the queued message so receive can match the time the terminal echoes.
                packet[6] = (byte) datas.length;
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR) - 2000;
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int min = calendar.get(Calendar.MINUTE);
                int sec = calendar.get(Calendar.SECOND);
                packet[7] = (byte) year;
                packet[8] = (byte) month;
                packet[9] = (byte) day;
                packet[10] = (byte) hour;
                packet[11] = (byte) min;
                packet[12] = (byte) sec;
                String targetPhoneNum = "";
                // Spaces are removed and the number is written big-endian into bytes 13 to 17. For
                // example, 123456 is 0x1E240, toByteArray gives 01 E2 40, and the padded bytes are
                // 00 00 01 E2 40. An 11-digit mobile, at most 99,999,999,999, fits in five bytes.
                if (btnBeiDou.getText().toString().equals("北斗")) {
                    targetPhoneNum = localContacts.get(0).getBeiDouHao().replace(" ", "");
                } else {
                    targetPhoneNum = localContacts.get(0).getMobile().replace(" ", "");
                }
                long lTargetPhoneNum = Long.parseLong(targetPhoneNum);
                String str = Long.toHexString(lTargetPhoneNum);
                numberBytes = new BigInteger(str, 16).toByteArray();
                if (numberBytes.length < 5) {
                    byte[] alignedNumberBytes = new byte[5];
                    int zeroCount = 5 - numberBytes.length;
                    for (int j = 0; j < 5; j++) {
                        if (zeroCount > j) {
                            alignedNumberBytes[0] = 0;
                        } else {
                            alignedNumberBytes[j] = numberBytes[j - zeroCount];
                        }
                    }
                    packet[13] = alignedNumberBytes[0];
                    packet[14] = alignedNumberBytes[1];
                    packet[15] = alignedNumberBytes[2];
                    packet[16] = alignedNumberBytes[3];
                    packet[17] = alignedNumberBytes[4];
                } else {
                    // The low five bytes: a leading sign byte (a number from 2^39) is dropped.
                    int from = numberBytes.length - 5;
                    packet[13] = numberBytes[from];
                    packet[14] = numberBytes[from + 1];
                    packet[15] = numberBytes[from + 2];
                    packet[16] = numberBytes[from + 3];
                    packet[17] = numberBytes[from + 4];
                }
                // The message id is the count of saved rows for this number plus one, capped at
                // 255 so it fits in byte 18. Queued but unconfirmed messages are not counted.
                long count = SugarRecord.count(SmsMessage.class, "PHONE_NUM = ?", new String[]{targetPhoneNum});
                count++;
                if (count > 255) {
                    count = 255;
                }
                // The message is only queued here. receive saves it once the terminal confirms.
                SmsMessage smsMessage = new SmsMessage();
                smsMessage.setContent(editInfo.getText().toString());
                smsMessage.setPhoneNum(targetPhoneNum);
                smsMessage.setMessageType(1);
                smsMessage.setSmsMessageId((int) count);
                smsMessage.setDatetime(AppDateUtils.format(calendar.getTime(), "yyyy-MM-dd HH:mm:ss"));
                needSaveMessages.add(smsMessage);
                packet[18] = (byte) count;
                packet[19] = CmdUtils.getXor(packet);
            } else {
                for (int j = countIndex; j < packet.length - 1; j++) {
                    packet[j] = datas[index];
                    index++;
                }
                packet[currentLength - 1] = CmdUtils.getXor(packet);
            }
            // Adding at index i appends, so the packets stay in send order.
            bytes.add(i, packet);
        }
        return bytes;
    }

    @Override
    public void receive(byte[] datas) {
        // Any reply closes the sending dialog, even one too short to parse. A reply needs at least
        // 11 bytes: bytes 1 and 2 (compared with B7 through ByteHexStrUtils), the time in bytes 4
        // to 9, and an index in byte 10.
        if (isFinishing()) {
            return;
        }
        LoadDialog.dismiss(this);
        if (datas.length < 11) {
            return;
        }
        if ("B7".equals(ByteHexStrUtils.getStringForBytes(new byte[]{datas[1], datas[2]}))) {
            // Masking with 0xff reads the fields as unsigned, and the year offset of 2000 mirrors
            // readyBytes.
            int year = (datas[4] & 0xff) + 2000;
            int month = datas[5] & 0xff;
            int day = datas[6] & 0xff;
            int hour = datas[7] & 0xff;
            int minute = datas[8] & 0xff;
            int second = datas[9] & 0xff;
            String startDate = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
            try {
                // Parsing and formatting again turns unpadded fields into the pattern used for the
                // queued datetime, for example hour 9 and minute 7 into 09:07. This lets the
                // string compare equal to the one readyBytes stored.
                startDate = AppDateUtils.format(AppDateUtils.parse(startDate, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            int messageIndex = datas[10] & 0xff;
            // Index 1 confirms a send. Each queued message with the same time is marked state "1"
            // and saved. If none matches, isFailed stays true and the failure toast is shown.
            if (messageIndex == 1) {
                isFailed = true;
                for (int i = 0; i < needSaveMessages.size(); i++) {
                    SmsMessage message = needSaveMessages.get(i);
                    if (message.getDatetime().equals(startDate)) {
                        isFailed = false;
                        message.setState("1");
                        SugarRecord.save(message);
                        String targetNum;
                        // The recipient's other number is taken, the mobile when sending by BeiDou
                        // and the BeiDou number when sending by mobile. This way an existing
                        // summary is found under either number.
                        if (btnBeiDou.getText().toString().equals("北斗")) {
                            targetNum = localContacts.get(0).getMobile() != null ? localContacts.get(0).getMobile() : "";
                        } else {
                            targetNum = localContacts.get(0).getBeiDouHao() != null ? localContacts.get(0).getBeiDouHao() : "";
                        }
                        List<BestNewMessage> oldMessage = SugarRecord.find(BestNewMessage.class, "PHONE_NUM = ? or PHONE_NUM = ?", message.getPhoneNum(), targetNum);
                        if (oldMessage == null || oldMessage.size() <= 0) {
                            // This local list shadows the field. It finds the contact by the
                            // message's number. The else branch below uses the field's contact
                            // instead.
                            List<LocalContact> localContacts = SugarRecord.find(LocalContact.class, "MOBILE = ? or BEI_DOU_HAO = ?", message.getPhoneNum(), message.getPhoneNum());
                            BestNewMessage bestNewMessage = new BestNewMessage();
                            if (localContacts.size() > 0) {
                                LocalContact localContact = localContacts.get(0);
                                if (localContact.getName() != null && !"".equals(localContact.getName())) {
                                    // The summary's surname is the first character of the contact
                                    // name, or "无" when there is no name.
                                    bestNewMessage.setSurname(localContact.getName().substring(0, 1));
                                } else {
                                    bestNewMessage.setSurname("无");
                                }
                            } else {
                                bestNewMessage.setSurname("无");
                            }
                            try {
                                bestNewMessage.setDatetime(AppDateUtils.parse(message.getDatetime(), "yyyy-MM-dd HH:mm:ss"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            bestNewMessage.setNoReadCount(0);
                            bestNewMessage.setPhoneNum(message.getPhoneNum());
                            bestNewMessage.setContent(message.getContent());
                            SugarRecord.save(bestNewMessage);
                        } else {
                            BestNewMessage bestNewMessage = oldMessage.get(0);
                            bestNewMessage.setContent(message.getContent());
                            bestNewMessage.setPhoneNum(message.getPhoneNum());
                            if (localContacts.size() > 0 && localContacts.get(0).getName() != null && !"".equals(localContacts.get(0).getName())) {
                                bestNewMessage.setSurname(localContacts.get(0).getName().substring(0, 1));
                            }
                            bestNewMessage.setNoReadCount(0);
                            try {
                                bestNewMessage.setDatetime(AppDateUtils.parse(message.getDatetime(), "yyyy-MM-dd HH:mm:ss"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // The updated summary is deleted and then saved with a null id, so it
                            // is stored as a new row and not updated in place.
                            SugarRecord.delete(bestNewMessage);
                            bestNewMessage.setId(null);
                            SugarRecord.save(bestNewMessage);
                        }
                    }
                }
                // The toast, clearing of the input and reload are posted through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NToast.shortToast(ChatActivity.this, isFailed ? "短信发送失败" : "短信已发出");
                        editInfo.setText("");
                        loadData();
                    }
                });
            } else if (messageIndex == 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NToast.shortToast(ChatActivity.this, "短信发送成功");
                        loadData();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_SELECT_CONTACT is the result code that carries the picked contact as JSON. A
        // contact with the same mobile as one already held is ignored.
        if (resultCode == CommConstants.RESULT_SELECT_CONTACT) {
            // The picker is expected to return a non-null intent with a jsonData extra.
            String jsonData = data.getStringExtra("jsonData");
            LocalContact localContact = JsonUtils.jsonToBean(jsonData, LocalContact.class);
            boolean isExists = false;
            for (int i = 0; i < localContacts.size(); i++) {
                LocalContact temp = localContacts.get(i);
                if (temp.getMobile().equals(localContact.getMobile())) {
                    isExists = true;
                    break;
                }
            }
            // A new contact replaces any current one, so the list keeps a single recipient.
            if (!isExists) {
                localContacts.clear();
                localContacts.add(localContact);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String names = "";
                        for (int i = 0; i < localContacts.size(); i++) {
                            LocalContact temp = localContacts.get(i);
                            names = names + temp.getName() + ",";
                            if (!TextUtils.isEmpty(temp.getMobile())) {
                                // phoneNum becomes the mobile when there is one. Otherwise it
                                // becomes the BeiDou number and the label switches to 北斗, so
                                // readyBytes encodes that number.
                                phoneNum = temp.getMobile();
                            } else {
                                phoneNum = temp.getBeiDouHao();
                                btnBeiDou.setText("北斗");
                            }
                        }
                        // Writing "name," into the field triggers afterTextChanged, whose first
                        // check keeps this contact instead of parsing the name as a number.
                        shoujianText.setText(names);
                    }
                });
            }
        }
    }

    @Override
    public void disConnected(boolean isDisConnected) {
        if (isFinishing()) {
            return;
        }
        // The isDisConnected flag is ignored. Any call closes the sending dialog and asks the user
        // to reconnect, unless the activity is finishing.
        LoadDialog.dismiss(ChatActivity.this);
        NToast.shortToast(this, "蓝牙连接已经断开，请重新连接");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners are cleared so the Bluetooth manager stops calling back into this
        // finished activity.
        StartBlueToothManager.getInstance().setReceiveCallBackListener(null);
        StartBlueToothManager.getInstance().setBleDisConnectedCallBackForChatListener(null);
    }
}
