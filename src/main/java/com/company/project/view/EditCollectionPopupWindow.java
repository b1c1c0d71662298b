/*
 * Popup list under an input field. It labels ShipType, Ship or other items and reports the picked
 * object together with the type code given at construction. A static field tracks the one open
 * popup: showAsDropDown closes the previous popup first, and each popup's dismiss listener clears
 * the field only if it still points at that popup. Call setAdapterNewData and setAdapterLister
 * before the user taps, because a tap with no listener does nothing.
 */
package com.company.project.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.company.project.R;
import com.company.project.model.Ship;
import com.company.project.model.ShipType;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入框下方的选择列表（船舶类型或船舶）。同一时间只显示一个，setDismiss() 关闭它。
 */
public class EditCollectionPopupWindow extends PopupWindow {

    public interface OnClickGetObject {
        /**
         * @param result 构造时传入的 type
         */
        void clickGetObject(int position, int result, Object object);
    }

    /**
     * Static, so it keeps the open popup, and with it the Context, until dismiss clears it.
     */
    private static EditCollectionPopupWindow showing;

    private final Context context;
    private final int type;
    private final ListView listView;
    private List<?> data = new ArrayList<>();
    private OnClickGetObject listener;

    public EditCollectionPopupWindow(Context context, float width, float height, int type) {
        // The casts truncate to whole pixels, so 120.7f becomes 120.
        super((int) width, (int) height);
        this.context = context;
        this.type = type;
        listView = new ListView(context);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                // position comes straight from the ListView. It matches data only because
                // setAdapterNewData builds labels from the same list in the same order.
                listener.clickGetObject(position, this.type, data.get(position));
            }
        });
        setContentView(listView);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
        setOutsideTouchable(true);
        setOnDismissListener(() -> {
            // The identity check stops an older popup's late dismiss from clearing a newer popup
            // that is already recorded.
            if (showing == this) {
                showing = null;
            }
        });
    }

    public void setAdapterNewData(List<?> data) {
        this.data = data;
        List<String> labels = new ArrayList<>();
        for (Object item : data) {
            if (item instanceof ShipType) {
                labels.add(((ShipType) item).getName());
            } else if (item instanceof Ship) {
                Ship ship = (Ship) item;
                // Number S01 with owner OW gives "S01  OW", with two spaces. A null owner leaves
                // just "S01".
                labels.add(ship.getShipNo() + (ship.getShipOwner() == null ? "" : "  " + ship.getShipOwner()));
            } else {
                // Any other item falls back to String.valueOf, so a null element shows as "null".
                labels.add(String.valueOf(item));
            }
        }
        listView.setAdapter(new ArrayAdapter<>(context, R.layout.item_popup_list, labels));
    }

    public void setAdapterLister(OnClickGetObject listener) {
        this.listener = listener;
    }

    @Override
    public void showAsDropDown(View anchor) {
        // Closes whatever is open first, even if it is this popup, so at most one tracked popup is
        // on screen.
        setDismiss();
        showing = this;
        super.showAsDropDown(anchor);
    }

    public static void setDismiss() {
        if (showing != null) {
            showing.dismiss();
        }
        showing = null;
    }
}
