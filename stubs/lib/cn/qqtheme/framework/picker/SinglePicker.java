/* Stand-in for AndroidPicker's SinglePicker (not served by any registry): one list; OK calls the
 * listener with the index and the item. */
package cn.qqtheme.framework.picker;

import android.app.Activity;

import java.util.List;

public class SinglePicker<T> extends PickerDialog {

    private final List<T> items;
    private OnItemPickListener<T> listener;

    public SinglePicker(Activity activity, List<T> items) {
        super(activity, items);
        this.items = items;
    }

    /** the index selected at first */
    public void setSelectedIndex(int index) {
        selection[0] = index;
    }

    public void setOnItemPickListener(OnItemPickListener<T> listener) {
        this.listener = listener;
    }

    @Override
    void onSubmit(int[] selection) {
        listener.onItemPicked(selection[0], items.get(selection[0]));
    }

    public interface OnItemPickListener<T> {
        void onItemPicked(int index, T item);
    }
}
