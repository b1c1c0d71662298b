/*
 * Shows two instruction lists from the server: type 1 fills the first list and type 2 the second.
 * onCreate sends two requests with different codes. doInBackground maps each code to its type, and
 * onSuccess sends each reply to the adapter for that code, so the order in which the replies
 * arrive does not matter. LoadDialog.show is called once for both requests.
 */
package com.company.project.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.ResultJson;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.util.List;
import java.util.Map;

/**
 * 使用说明：色条一次性指令列表，色条二次性及循环使用指令列表。
 */
public class UseInstructionsActivity extends BaseActivity {

    /**
     * Each adapter is bound to one ListView, and rows are only appended to it.
     */
    private ArrayAdapter<String> oneAdapter, twoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_instructions);
        setTitle("使用说明");
        oneAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        twoAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.list_one)).setAdapter(oneAdapter);
        ((ListView) findViewById(R.id.list_two)).setAdapter(twoAdapter);
        LoadDialog.show(this);
        request(CommConstants.NET_GET_ONE_USE_INSTRUCETIONS);
        // Sent right after the first request; each is handled on its own by its code.
        request(CommConstants.NET_GET_TWO_USE_INSTRUCETIONS);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        if (requestCode == CommConstants.NET_GET_ONE_USE_INSTRUCETIONS) {
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=GetInstructions&type=1", Object.class);
        } else if (requestCode == CommConstants.NET_GET_TWO_USE_INSTRUCETIONS) {
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=GetInstructions&type=2", Object.class);
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        super.onSuccess(requestCode, result);
        if (requestCode == CommConstants.NET_GET_ONE_USE_INSTRUCETIONS || requestCode == CommConstants.NET_GET_TWO_USE_INSTRUCETIONS) {
            ResultJson resultJson = (ResultJson) result;
            if (resultJson.getCode() == 0) {
                // e.g. a reply for NET_GET_TWO_USE_INSTRUCETIONS goes to twoAdapter and therefore
                // into list_two.
                ArrayAdapter<String> adapter = requestCode == CommConstants.NET_GET_ONE_USE_INSTRUCETIONS ? oneAdapter : twoAdapter;
                // data is a list of {name, content}
                for (Object item : (List<?>) resultJson.getData()) {
                    Map<?, ?> instruction = (Map<?, ?>) item;
                    // An item without "name" or "content" shows "null" in that place through
                    // string concatenation.
                    adapter.add(instruction.get("name") + "\n" + instruction.get("content"));
                }
            } else {
                // A failed reply leaves only its own list empty; the other list still fills from
                // its own reply.
                NToast.shortToast(this, resultJson.getMessage());
            }
        }
    }
}
