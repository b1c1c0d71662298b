/*
 * Lists contacts: rows saved in the local LocalContact table come first, followed by every
 * phone-book entry that has a number. Each phone-book entry becomes a LocalContact with an empty
 * BeiDou number, and the two sources are concatenated without merging. The list reloads on each
 * onResume, so edits made in ContactDeatilsActivity appear when the user returns. A tap opens
 * ChatActivity for the contact, and a long press opens the edit screen with the contact passed as
 * JSON.
 */
package com.company.project.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.activity.ChatActivity;
import com.company.project.activity.ContactDeatilsActivity;
import com.company.project.model.jimimodel.LocalContact;
import com.company.project.utils.JsonUtils;
import com.orm.SugarRecord;

import java.util.List;

/**
 * 通讯录：本地保存的联系人在前，其后是手机通讯录（需 READ_CONTACTS）。点击发短信，长按编辑并保存为本地联系人。
 */
public class ContactFragment extends Fragment {

    private BaseQuickAdapter<LocalContact, BaseViewHolder> adapter;

    /**
     * 参数不使用，与 BeiDouMessageActivity 的调用保持一致。
     */
    public static ContactFragment newInstance(String param1, String param2) {
        return new ContactFragment();
    }

    /**
     * 联系人列表的 adapter：姓氏、姓名、手机号和北斗号。SelectContactActivity 也使用它。
     */
    public static BaseQuickAdapter<LocalContact, BaseViewHolder> newContactAdapter() {
        // The adapter starts with no data; the fragment fills it with setNewData on each reload.
        return new BaseQuickAdapter<LocalContact, BaseViewHolder>(R.layout.item_contact, null) {
            @Override
            protected void convert(BaseViewHolder helper, LocalContact item) {
                // The number line is the mobile number followed by two spaces, then the BeiDou
                // label and number if present. With only a BeiDou number, the line starts with the
                // label.
                String number = TextUtils.isEmpty(item.getMobile()) ? "" : item.getMobile() + "  ";
                if (!TextUtils.isEmpty(item.getBeiDouHao())) {
                    number = number + "北斗号 " + item.getBeiDouHao();
                }
                // The avatar letter is the first character of the name, or empty when the name is
                // empty or null.
                helper.setText(R.id.text_surname, TextUtils.isEmpty(item.getName()) ? "" : item.getName().substring(0, 1))
                        .setText(R.id.text_name, item.getName())
                        .setText(R.id.text_number, number);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.layout_recycler_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = newContactAdapter();
        adapter.setOnItemClickListener((a, view, position) -> openChat(adapter.getData().get(position)));
        adapter.setOnItemLongClickListener((a, view, position) -> {
            Intent intent = new Intent(getActivity(), ContactDeatilsActivity.class);
            intent.putExtra(CommConstants.M_TITLE, "编辑联系人");
            intent.putExtra("isAdd", false);
            intent.putExtra("jsonData", JsonUtils.toJson(adapter.getData().get(position)));
            // Started from the host activity, so the result reaches the activity's
            // onActivityResult, not this fragment's.
            getActivity().startActivityForResult(intent, CommConstants.REQUEST_CONTACT_EDIT);
            return true;
        });
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refershData();
    }

    /**
     * 重新读取联系人。视图尚未创建（或未附加到页面）时什么也不做。
     */
    public void refershData() {
        if (adapter == null || getActivity() == null) {
            return;
        }
        List<LocalContact> contacts = SugarRecord.listAll(LocalContact.class);
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Rows without a number are skipped, so the cleanup below never receives null.
                if (cursor.getString(1) == null) {
                    continue;
                }
                LocalContact contact = new LocalContact();
                contact.setName(cursor.getString(0));
                // Strips spaces and hyphens, then one leading +86 or 0086. For example, "+86
                // 123-4567" becomes "1234567" and "0086123" becomes "123".
                contact.setMobile(cursor.getString(1).replaceAll("[ -]", "").replaceFirst("^(\\+|00)86", ""));
                contact.setBeiDouHao("");
                contacts.add(contact);
            }
            cursor.close();
        }
        adapter.setNewData(contacts);
    }

    /**
     * 有手机号时发到手机号，否则发到北斗号（mode 1）。
     */
    private void openChat(LocalContact contact) {
        // Example: an empty mobile with BeiDou number 12345 opens the chat to 12345 with mode 1.
        // Any non-empty mobile wins and gives mode 0.
        boolean beiDou = TextUtils.isEmpty(contact.getMobile());
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("phoneNum", beiDou ? contact.getBeiDouHao() : contact.getMobile());
        intent.putExtra(CommConstants.M_TITLE, contact.getName());
        intent.putExtra("isAdd", false);
        intent.putExtra("mode", beiDou ? 1 : 0);
        startActivity(intent);
    }
}
