/* Stand-in for AndroidPicker's double picker (not served by any registry): two lists side by side; OK
 * calls the listener with both indexes. */
package cn.qqtheme.framework.a;

import android.app.Activity;

import java.util.List;

public class e extends PickerDialog {

    private a_2 listener;

    public e(Activity activity, List<String> firstItems, List<String> secondItems) {
        super(activity, firstItems, secondItems);
    }

    /** the two lists share the width equally, or each takes its content's width */
    public void d(boolean equalColumns) {
        this.equalColumns = equalColumns;
    }

    /** the indexes selected at first */
    public void a(int firstIndex, int secondIndex) {
        selection[0] = firstIndex;
        selection[1] = secondIndex;
    }

    /** padding of the rows, dp */
    public void l(int horizontal, int vertical) {
        paddingH = horizontal;
        paddingV = vertical;
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    @Override
    void onSubmit(int[] selection) {
        listener.a(selection[0], selection[1]);
    }

    public interface a_2 {
        void a(int firstIndex, int secondIndex);
    }
}
