/* Stand-in for ViewPagerIndicator's tab text colour listener (not served by any registry): the selected
 * tab's text in one colour, the others in another. */
package com.shizhefei.view.indicator.b;

import android.view.View;
import android.widget.TextView;

public class a_2 {

    private int selectColor;
    private int unSelectColor;

    /** colours of the selected tab and of the others */
    public a_2 a(int selectColor, int unSelectColor) {
        this.selectColor = selectColor;
        this.unSelectColor = unSelectColor;
        return this;
    }

    public void onTransition(View tab, boolean selected) {
        ((TextView) tab).setTextColor(selected ? selectColor : unSelectColor);
    }
}
