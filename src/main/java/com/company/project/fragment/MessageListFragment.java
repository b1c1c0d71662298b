/*
 * Shows one row per conversation from the BestNewMessage table, newest first, with the sender's
 * saved name, last text, time and unread count. The list reloads on onResume, when the fragment is
 * shown again after being hidden, and on the local broadcast sent after an incoming message is
 * saved. The receiver is registered in onCreateView and removed in onDestroyView, matching the
 * lifetime of the adapter that loadData fills. Opening a row clears its unread count before
 * starting ChatActivity.
 */
package com.company.project.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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
import com.company.project.model.BestNewMessage;
import com.company.project.model.jimimodel.LocalContact;
import com.company.project.utils.AppDateUtils;
import com.orm.SugarRecord;

import java.util.List;

/**
 * 会话列表：每个号码的最新一条短信，最新的在前。
 */
public class MessageListFragment extends Fragment {
    /**
     * 收到的短信存入数据库后，用 LocalBroadcastManager 发出此广播，列表随即刷新。
     */
    public static final String ACTION_MESSAGE_RECEIVED = "com.company.project.MESSAGE_RECEIVED";

    private BaseQuickAdapter<BestNewMessage, BaseViewHolder> adapter;
    /**
     * LocalBroadcastManager delivers sendBroadcast callbacks on the main thread, so loadData can
     * update the adapter directly.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };

    /**
     * 参数不使用，与 BeiDouMessageActivity 的调用保持一致。
     */
    public static MessageListFragment newInstance(String param1, String param2) {
        return new MessageListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.layout_recycler_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new BaseQuickAdapter<BestNewMessage, BaseViewHolder>(R.layout.item_message_list, null) {
            @Override
            protected void convert(BaseViewHolder helper, BestNewMessage item) {
                helper.setText(R.id.text_surname, item.getSurname())
                        .setText(R.id.text_name, nameOf(item.getPhoneNum()))
                        .setText(R.id.text_content, item.getContent())
                        .setText(R.id.text_time, item.getDatetime() == null ? "" : AppDateUtils.format(item.getDatetime(), "yyyy-MM-dd HH:mm"))
                        .setText(R.id.text_count, String.valueOf(item.getNoReadCount()))
                        .setGone(R.id.text_count, item.getNoReadCount() > 0);
            }
        };
        adapter.setOnItemClickListener((a, view, position) -> openChat(adapter.getData().get(position)));
        recyclerView.setAdapter(adapter);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageReceiver, new IntentFilter(ACTION_MESSAGE_RECEIVED));
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadData();
        }
    }

    private void loadData() {
        // The database sorts on the DATETIME column, newest first.
        adapter.setNewData(SugarRecord.listAll(BestNewMessage.class, "DATETIME DESC"));
    }

    /**
     * 已保存联系人的姓名，没有时显示号码。
     */
    private String nameOf(String phoneNum) {
        // Matches either the mobile or the BeiDou column. If several contacts match, the first row
        // returned is used.
        List<LocalContact> contacts = SugarRecord.find(LocalContact.class, "MOBILE = ? or BEI_DOU_HAO = ?", phoneNum, phoneNum);
        // A matching contact with an empty name also falls back to the number.
        return contacts.isEmpty() || TextUtils.isEmpty(contacts.get(0).getName()) ? phoneNum : contacts.get(0).getName();
    }

    private void openChat(BestNewMessage message) {
        // The row is saved only when the count changes. Returning from the chat triggers onResume,
        // which reloads the list without the badge.
        if (message.getNoReadCount() > 0) {
            message.setNoReadCount(0);
            SugarRecord.save(message);
        }
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("phoneNum", message.getPhoneNum());
        intent.putExtra(CommConstants.M_TITLE, nameOf(message.getPhoneNum()));
        intent.putExtra("isAdd", false);
        startActivity(intent);
    }
}
