/*
 * Popup result list that labels Ship items by number and owner and other items with
 * String.valueOf. Tapping a row closes the popup and passes that item to the listener. With a
 * prefsKey it adds a footer that empties the stored list, clears the rows and closes. setNewList
 * must be called before the list has any rows to show.
 */
package com.company.project.view.popwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.company.project.R;
import com.company.project.model.Ship;
import com.company.project.utils.SharedPrefrenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索框下方的结果列表。给出 prefsKey 时是搜索历史，末尾有"清除历史记录"。
 */
public class SearchListWindow<T> extends PopupWindow {

    public interface OnSelectListener {
        void onSelectItem(Object selectItem);
    }

    private final Context context;
    private final ListView listView;
    private List<T> list = new ArrayList<>();

    public SearchListWindow(Context context, int width, OnSelectListener listener) {
        this(context, width, listener, null);
    }

    public SearchListWindow(Context context, int width, OnSelectListener listener, String prefsKey) {
        // The height is WRAP_CONTENT, so the popup grows with the number of rows.
        super(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.context = context;
        listView = new ListView(context);
        // addFooterView with isSelectable false keeps footer taps away from this listener, so
        // position only ever indexes rows of list.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The popup is closed before the callback, so the listener sees it already dismissed.
            dismiss();
            listener.onSelectItem(list.get(position));
        });
        if (prefsKey != null) {
            // Inflated against listView with attachToRoot false, so it gets list layout params
            // without being attached twice.
            TextView clear = (TextView) LayoutInflater.from(context).inflate(R.layout.item_popup_list, listView, false);
            clear.setText("清除历史记录");
            clear.setOnClickListener(v -> {
                // Storage is cleared before the rows, so a later read of that key also finds an
                // empty list.
                SharedPrefrenceHelper.storeListStringValue(context, prefsKey, new ArrayList<>());
                setNewList(new ArrayList<>());
                dismiss();
            });
            listView.addFooterView(clear, null, false);
        }
        setContentView(listView);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
    }

    /**
     * The adapter is rebuilt on each call from the same list that item taps index into, so labels
     * and items stay aligned.
     */
    public void setNewList(List<T> list) {
        this.list = list;
        List<String> labels = new ArrayList<>();
        for (T item : list) {
            if (item instanceof Ship) {
                Ship ship = (Ship) item;
                labels.add(ship.getShipNo() + (ship.getShipOwner() == null ? "" : "  " + ship.getShipOwner()));
            } else {
                labels.add(String.valueOf(item));
            }
        }
        listView.setAdapter(new ArrayAdapter<>(context, R.layout.item_popup_list, labels));
    }
}
