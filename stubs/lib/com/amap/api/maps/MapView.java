/* Stand-in for AMap's MapView (AMap map SDK, not served by any registry; no map renderer here): a plain
 * FrameLayout holding an AMap model. It draws nothing; a tap on it goes to the AMap's marker or map
 * click listener. The lifecycle calls do nothing, except that onResume turns the my-location layer
 * back on. */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final AMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        map.resume();
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a lifted finger counts as a tap here; drags and pinches, which pan and zoom AMap's
        // map, do nothing.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            map.tap(event.getX(), event.getY());
        }
        return true;
    }
}
