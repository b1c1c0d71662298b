/*
 * Lists every LocalContact stored through SugarRecord, using the row adapter ContactFragment
 * builds, and returns the tapped contact. The list is loaded once in onCreate. A tap serializes
 * the contact at that position to JSON under "jsonData", sets RESULT_SELECT_CONTACT and finishes.
 */
package com.company.project.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.fragment.ContactFragment;
import com.company.project.model.jimimodel.LocalContact;
import com.company.project.utils.JsonUtils;
import com.orm.SugarRecord;

/**
 * 从本地保存的联系人中选择收件人，返回 RESULT_SELECT_CONTACT，"jsonData" 为联系人 JSON。
 */
public class SelectContactActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_recycler_list);
        setTitle("选择联系人");
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Declared final so the click lambda can read its current data.
        final BaseQuickAdapter<LocalContact, BaseViewHolder> adapter = ContactFragment.newContactAdapter();
        adapter.setNewData(SugarRecord.listAll(LocalContact.class));
        adapter.setOnItemClickListener((a, view, position) -> {
            Intent data = new Intent();
            // The position indexes the adapter's data list, so the returned contact is the one in
            // the tapped row.
            data.putExtra("jsonData", JsonUtils.toJson(adapter.getData().get(position)));
            setResult(CommConstants.RESULT_SELECT_CONTACT, data);
            finish();
        });
        recyclerView.setAdapter(adapter);
    }
}
