/* Stand-in for AndroidPicker's DoublePicker (not served by any registry): two lists side by side; OK
 * calls the listener with both indexes. */
package cn.qqtheme.framework.picker;

import android.app.Activity;

import java.util.List;

public class DoublePicker extends PickerDialog {

    private OnPickListener listener;

    public DoublePicker(Activity activity, List<String> firstItems, List<String> secondItems) {
        super(activity, firstItems, secondItems);
    }

    /** the two lists share the width equally, or each takes its content's width */
    public void setUseWeight(boolean equalColumns) {
        this.equalColumns = equalColumns;
    }

    /** the indexes selected at first */
    public void setSelectedIndex(int firstIndex, int secondIndex) {
        selection[0] = firstIndex;
        selection[1] = secondIndex;
    }

    /** padding of the rows, dp */
    public void setContentPadding(int horizontal, int vertical) {
        paddingH = horizontal;
        paddingV = vertical;
    }

    public void setOnPickListener(OnPickListener listener) {
        this.listener = listener;
    }

    @Override
    void onSubmit(int[] selection) {
        listener.onPicked(selection[0], selection[1]);
    }

    public interface OnPickListener {
        void onPicked(int firstIndex, int secondIndex);
    }
}
