/* Stand-in for ViewPagerIndicator's OnTransitionTextListener (not served by any registry): the
 * selected tab's text in one colour, the others in another. */
package com.shizhefei.view.indicator.transition;

import android.view.View;
import android.widget.TextView;

public class OnTransitionTextListener {

    private int selectColor;
    private int unSelectColor;

    /** colours of the selected tab and of the others */
    public OnTransitionTextListener setColor(int selectColor, int unSelectColor) {
        this.selectColor = selectColor;
        this.unSelectColor = unSelectColor;
        return this;
    }

    /**
     * Switches colour outright; the library's listener blends the two over a swipe.
     */
    public void onTransition(View tab, boolean selected) {
        ((TextView) tab).setTextColor(selected ? selectColor : unSelectColor);
    }
}
