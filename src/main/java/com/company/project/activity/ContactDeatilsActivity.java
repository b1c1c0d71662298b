/*
 * Lets the user fill in a name, mobile number and BeiDou number for one LocalContact and saves it.
 * onCreate either starts from a blank contact or rebuilds one from the "jsonData" extra and fills
 * the fields from it. onClick checks the text, copies it into that same object and passes it to
 * SugarRecord.save. The localContact field is the only state the two methods share, so the saved
 * object is always the one onCreate produced.
 */
package com.company.project.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.model.jimimodel.LocalContact;
import com.company.project.utils.JsonUtils;
import com.company.project.view.NToast;
import com.orm.SugarRecord;

/**
 * 添加（isAdd 为 true）或编辑（"jsonData" 为联系人 JSON）本地联系人。保存后返回 RESULT_CONTACT_EDIT。
 */
public class ContactDeatilsActivity extends BaseActivity implements View.OnClickListener {

    private EditText editName;
    private EditText editMobile;
    private EditText editBeiDou;
    /**
     * Set once in onCreate, then changed and saved in onClick; onClick relies on onCreate having
     * set it.
     */
    private LocalContact localContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_deatils);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra(CommConstants.M_TITLE));
        editName = (EditText) findViewById(R.id.edit_name);
        editMobile = (EditText) findViewById(R.id.edit_mobile);
        editBeiDou = (EditText) findViewById(R.id.edit_beidou);
        findViewById(R.id.btn_save).setOnClickListener(this);
        // The extra defaults to true, so an intent without "isAdd" opens an empty form.
        if (intent.getBooleanExtra("isAdd", true)) {
            localContact = new LocalContact();
        } else {
            localContact = JsonUtils.jsonToBean(intent.getStringExtra("jsonData"), LocalContact.class);
            editName.setText(localContact.getName());
            editMobile.setText(localContact.getMobile());
            editBeiDou.setText(localContact.getBeiDouHao());
        }
    }

    @Override
    public void onClick(View v) {
        String name = editName.getText().toString().trim();
        // Spaces are removed anywhere in the numbers, e.g. "138 0000 1111" becomes "13800001111",
        // while the name is only trimmed at its ends.
        String mobile = editMobile.getText().toString().replace(" ", "");
        String beiDou = editBeiDou.getText().toString().replace(" ", "");
        if (TextUtils.isEmpty(name)) {
            NToast.shortToast(this, "请输入联系人姓名");
            return;
        }
        // Either number alone is enough; only both empty is rejected.
        if (TextUtils.isEmpty(mobile) && TextUtils.isEmpty(beiDou)) {
            NToast.shortToast(this, "手机号和北斗号至少填写一个");
            return;
        }
        localContact.setName(name);
        localContact.setMobile(mobile);
        localContact.setBeiDouHao(beiDou);
        // The name is non-empty after the check above, so substring(0, 1) cannot throw; e.g.
        // "Wang" stores "W".
        localContact.setLetter(name.substring(0, 1));
        SugarRecord.save(localContact);
        // No data Intent is attached, so the caller gets only the result code.
        setResult(CommConstants.RESULT_CONTACT_EDIT);
        finish();
    }
}
