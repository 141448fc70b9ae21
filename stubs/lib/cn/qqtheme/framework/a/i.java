/* Stand-in for AndroidPicker's single picker (not served by any registry): one list; OK calls the
 * listener with the index and the item. */
package cn.qqtheme.framework.a;

import android.app.Activity;

import java.util.List;

public class i<T> extends PickerDialog {

    private final List<T> items;
    private a_2<T> listener;

    public i(Activity activity, List<T> items) {
        super(activity, items);
        this.items = items;
    }

    /** the index selected at first */
    public void b(int index) {
        selection[0] = index;
    }

    public void a(a_2<T> listener) {
        this.listener = listener;
    }

    @Override
    void onSubmit(int[] selection) {
        listener.a(selection[0], items.get(selection[0]));
    }

    public interface a_2<T> {
        void a(int index, T item);
    }
}
