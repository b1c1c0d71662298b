/*
 * Binds chat rows: each SmsMessage shows its time and shows its content in one of two bubbles.
 */
package com.company.project.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.SmsMessage;

import java.util.List;

/**
 * 聊天记录：发出的短信(messageType 1)显示在右侧，收到的显示在左侧。
 */
public class ChatMessageAdapter extends BaseQuickAdapter<SmsMessage, BaseViewHolder> {

    public ChatMessageAdapter(int layoutResId, List<SmsMessage> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, SmsMessage item) {
        // Only type 1 counts as sent. Any other value, such as the 2 stored for received messages,
        // shows on the left.
        boolean sent = item.getMessageType() == 1;
        // Both bubbles are set on every bind, so a recycled row never keeps the other side's
        // bubble visible.
        helper.setText(R.id.text_time, item.getDatetime())
                .setGone(R.id.text_sent, sent)
                .setGone(R.id.text_received, !sent)
                .setText(sent ? R.id.text_sent : R.id.text_received, item.getContent());
    }
}
