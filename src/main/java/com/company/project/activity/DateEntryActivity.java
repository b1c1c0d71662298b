/*
 * Lists saved installation records, one row per DateEntry with its ship number and a snapshot
 * image. DateEntryUtils reads the records once when the adapter is built in onCreate, so records
 * saved later appear only after the activity is created again.
 */
package com.company.project.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.model.DateEntry;
import com.company.project.utils.DateEntryUtils;
import com.company.project.utils.ImageUtil;

/**
 * 录入记录：已保存的安装记录，船号和表单截图。
 */
public class DateEntryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_entry);
        setTitle("录入记录");
        ((ListView) findViewById(R.id.list_date_entry)).setAdapter(new ArrayAdapter<DateEntry>(this, R.layout.item_date_entry,
                DateEntryUtils.readDateEntryListInfo(this)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the row the ListView recycles when it offers one; a new row is inflated
                // against the parent but not attached, since the ListView attaches it itself.
                View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.item_date_entry, parent, false);
                DateEntry dateEntry = getItem(position);
                ((TextView) view.findViewById(R.id.text_ship_id)).setText("船号：" + dateEntry.getShipId());
                // Loads the record's image into the row through ImageUtil's no-cache variant,
                // using BaseActivity's mContext.
                ImageUtil.setImageShowNoCache(mContext, dateEntry.getAllImg(), (ImageView) view.findViewById(R.id.img_snapshot));
                return view;
            }
        });
    }
}
