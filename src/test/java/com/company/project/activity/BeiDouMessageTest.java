/*
 * Exercises the BeiDou messaging screens using only local data: Sugar ORM records for saved
 * contacts and conversations, with PhoneContacts registered as the contacts provider. The tests
 * switch between BeiDouMessageActivity's contact and message tabs. They build
 * ContactDeatilsActivity, ChatActivity and SelectContactActivity from the intents that tabs start,
 * and hand results back with receiveResult. Lists are read through texts, which idles the main
 * looper first and then collects visible row texts from the RecyclerView children currently laid
 * out.
 */
package com.company.project.activity;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.TestSupport;
import com.company.project.fragment.ContactFragment;
import com.company.project.fragment.MessageListFragment;
import com.company.project.model.BestNewMessage;
import com.company.project.model.SmsMessage;
import com.company.project.model.jimimodel.LocalContact;
import com.orm.SugarRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeiDouMessageTest {

    /** The phone's contacts: one entry. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Returning true marks the provider as loaded, so Robolectric keeps it registered.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection and sort, so every query returns the one row. Values follow
         * the caller's projection order, so the projection must ask for exactly two columns, name
         * first and number second; MatrixCursor.addRow throws if the column count differs.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The number carries a country prefix, spaces and dashes; the tests expect the app to
            // show and dial it as 13800138000.
            cursor.addRow(new Object[]{"王五", "+86 138-0013-8000"});
            return cursor;
        }
        /**
         * Writes are accepted and ignored; nothing is stored.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void addContactSeeItBesidePhoneContactAndPickItForANewMessage() {
        // Registers the provider under the contacts authority so the app's ContactsContract
        // queries land in PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        BeiDouMessageActivity main = Robolectric.buildActivity(BeiDouMessageActivity.class).setup().get();
        main.findViewById(R.id.contact_container).performClick();
        // On the contact tab, the header's right image is expected to start ContactDeatilsActivity
        // for a result.
        main.findViewById(R.id.base_head_right_image).performClick();

        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        ContactDeatilsActivity details = Robolectric.buildActivity(ContactDeatilsActivity.class, add.intent).setup().get();
        ((EditText) details.findViewById(R.id.edit_name)).setText("张三");
        ((EditText) details.findViewById(R.id.edit_mobile)).setText("13800000001");
        ((EditText) details.findViewById(R.id.edit_beidou)).setText("1234567");
        details.findViewById(R.id.btn_save).performClick();
        assertTrue(details.isFinishing());
        // Relays the saved contact's result by hand; what is checked is the contact list's update
        // after it.
        shadowOf(main).receiveResult(add.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        View contactList = main.getSupportFragmentManager().findFragmentByTag(ContactFragment.class.getName()).getView();
        // The saved contact is listed before the phone contact.
        assertEquals(List.of("张三", "王五"), texts(contactList, R.id.text_name));

        main.findViewById(R.id.message_container).performClick();
        main.findViewById(R.id.base_head_right_image).performClick();
        // On the message tab, the same header image starts a new chat with a plain startActivity,
        // not for a result.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        chat.findViewById(R.id.img_add).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class, pick.intent).setup().get();
        RecyclerView contacts = select.findViewById(R.id.recycler_list);
        // Lets the contact list bind before its first row is tapped; before that the RecyclerView
        // may have no children.
        idle();
        contacts.getChildAt(0).performClick();
        // Picking a contact finishes SelectContactActivity with the choice, which is relayed to
        // ChatActivity.
        shadowOf(chat).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        // Each picked recipient is written into the addressee field followed by a comma.
        assertEquals("张三,", ((EditText) chat.findViewById(R.id.edit_addressee)).getText().toString());
        // The recipient is still held: switching to its BeiDou number is allowed.
        Button beiDou = chat.findViewById(R.id.btn_beidou);
        // Switching to the BeiDou number needs the picked contact still held by the chat; the
        // button's label then changes to it.
        beiDou.performClick();
        assertEquals("北斗", beiDou.getText().toString());
    }

    @Test
    public void recreatedScreenShowsOneTabAndRefreshesTheShownContacts() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The controller is kept so the same activity can be recreated, as on a configuration
        // change.
        ActivityController<BeiDouMessageActivity> controller = Robolectric.buildActivity(BeiDouMessageActivity.class).setup();
        controller.get().findViewById(R.id.contact_container).performClick();
        idle();
        // recreate destroys and rebuilds the activity from its saved state, and the fragments come
        // back in the FragmentManager under their tags.
        BeiDouMessageActivity main = controller.recreate().get();
        idle();
        Fragment contacts = main.getSupportFragmentManager().findFragmentByTag(ContactFragment.class.getName());
        // The message tab is shown and the restored contact fragment hidden, so the two tabs are
        // not stacked on each other.
        assertTrue(contacts.isHidden());
        assertFalse(main.getSupportFragmentManager().findFragmentByTag(MessageListFragment.class.getName()).isHidden());

        main.findViewById(R.id.contact_container).performClick();
        main.findViewById(R.id.base_head_right_image).performClick();
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        // The contact is saved straight to the database instead of through the details screen, so
        // only a reload from storage can show it.
        LocalContact added = new LocalContact();
        added.setName("张三");
        added.setMobile("13800000001");
        SugarRecord.save(added);
        // Only the result code is sent, with no data. RESULT_CONTACT_EDIT alone must make the
        // restored contact fragment reload its list.
        shadowOf(main).receiveResult(add.intent, CommConstants.RESULT_CONTACT_EDIT, null);
        // Uses the fragment found after recreation, so the refresh must reach that instance rather
        // than one from the first activity.
        assertEquals(List.of("张三", "王五"), texts(contacts.getView(), R.id.text_name));
    }

    @Test
    public void phoneContactOpensChatWithItsNumberWithoutCountryPrefix() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        BeiDouMessageActivity main = Robolectric.buildActivity(BeiDouMessageActivity.class).setup().get();
        main.findViewById(R.id.contact_container).performClick();
        idle();
        RecyclerView contactList = (RecyclerView) main.getSupportFragmentManager().findFragmentByTag(ContactFragment.class.getName()).getView();
        // The two trailing spaces are part of the shown number text; the +86 prefix and the
        // separators are gone.
        assertEquals(List.of("13800138000  "), texts(contactList, R.id.text_number));
        contactList.getChildAt(0).performClick();
        // The chat intent carries the same number, without the country prefix.
        assertEquals("13800138000", shadowOf(main).getNextStartedActivity().getStringExtra("phoneNum"));
    }

    @Test
    public void conversationOpensFromTheListWithItsHistory() {
        // Dates are milliseconds since the epoch; the second conversation is newer, so it is
        // listed first.
        conversation("13900000001", "旧的", new Date(1000000L), 0);
        // An unread count of 2 shows a badge. A count of 0 shows none, which texts leaves out
        // because it collects visible views only.
        conversation("13900000002", "收到了", new Date(2000000L), 2);
        // Type 1 is shown as a sent message and type 2 as a received one, as the history
        // assertions below expect.
        sms("13900000002", 1, "你好");
        sms("13900000002", 2, "收到了");
        sms("13900000001", 1, "旧的");

        BeiDouMessageActivity main = Robolectric.buildActivity(BeiDouMessageActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_list);
        idle();
        // Conversations are listed newest first by their date.
        assertEquals(List.of("13900000002", "13900000001"), texts(list, R.id.text_name));
        assertEquals(List.of("2"), texts(list, R.id.text_count));

        list.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("13900000002", open.getStringExtra("phoneNum"));
        // Opening an existing conversation sets isAdd to false; the default of true makes a
        // missing extra fail this check.
        assertFalse(open.getBooleanExtra("isAdd", true));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        idle();
        RecyclerView history = chat.findViewById(R.id.recycler_view);
        assertEquals(List.of("你好"), texts(history, R.id.text_sent));
        assertEquals(List.of("收到了"), texts(history, R.id.text_received));
        // Opening the conversation clears its unread count. DATETIME DESC puts the opened, newest
        // conversation first.
        assertEquals(0, SugarRecord.listAll(BestNewMessage.class, "DATETIME DESC").get(0).getNoReadCount());
    }

    @Test
    public void sendingWithoutRecipientOrTextIsRefused() {
        // Only the title is passed, as for a new message with no recipient.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("title", "新建短信");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        chat.findViewById(R.id.img_send).performClick();
        assertEquals("请选择一个收件人", TestSupport.latestToast());
        ((EditText) chat.findViewById(R.id.edit_addressee)).setText("13800000001");
        chat.findViewById(R.id.img_send).performClick();
        assertEquals("发件内容不能为空", TestSupport.latestToast());
        // No terminal is connected: nothing can be sent, and no sending dialog waits for it.
        ((EditText) chat.findViewById(R.id.edit_info)).setText("你好");
        chat.findViewById(R.id.img_send).performClick();
        assertEquals("请先连接北斗设备", TestSupport.latestToast());
        // getLatestDialog is null, so no dialog was opened at any point in this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void contactWithoutNameOrAnyNumberIsRefused() {
        // isAdd true opens the details screen for a new contact.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactDeatilsActivity.class).putExtra("isAdd", true);
        ContactDeatilsActivity details = Robolectric.buildActivity(ContactDeatilsActivity.class, intent).setup().get();
        ((EditText) details.findViewById(R.id.edit_mobile)).setText("13800000001");
        details.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入联系人姓名", TestSupport.latestToast());
        ((EditText) details.findViewById(R.id.edit_name)).setText("李四");
        ((EditText) details.findViewById(R.id.edit_mobile)).setText("");
        details.findViewById(R.id.btn_save).performClick();
        assertEquals("手机号和北斗号至少填写一个", TestSupport.latestToast());
        assertFalse(details.isFinishing());
        // Neither refused save may have stored a contact.
        assertEquals(0, SugarRecord.count(LocalContact.class));
    }

    /**
     * Seeds one row of the conversation list; the surname is the same for every row.
     */
    private static void conversation(String phoneNum, String content, Date date, int unread) {
        BestNewMessage message = new BestNewMessage();
        message.setSurname("无");
        message.setPhoneNum(phoneNum);
        message.setContent(content);
        message.setDatetime(date);
        message.setNoReadCount(unread);
        SugarRecord.save(message);
    }

    /**
     * Seeds one chat history row; only the phone number, type and content differ between calls.
     */
    private static void sms(String phoneNum, int type, String content) {
        SmsMessage message = new SmsMessage();
        message.setPhoneNum(phoneNum);
        message.setMessageType(type);
        message.setContent(content);
        message.setDatetime("2024-01-01 10:00:00");
        message.setState("1");
        SugarRecord.save(message);
    }

    /**
     * Runs every task already due on the paused main looper without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Texts of the shown views with this id, one per list row. */
    private static List<String> texts(View list, int id) {
        // Idles first so pending adapter updates are bound before the children are read.
        idle();
        RecyclerView recyclerView = (RecyclerView) list;
        List<String> texts = new ArrayList<>();
        // Only attached children are read, so rows off screen are not returned.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            TextView view = recyclerView.getChildAt(i).findViewById(id);
            // Hidden row views are skipped, for example an unread badge with nothing to count.
            if (view.getVisibility() == View.VISIBLE) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }
}
