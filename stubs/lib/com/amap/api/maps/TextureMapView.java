/* Stand-in for AMap's TextureMapView (AMap map SDK, not served by any registry): the same plain map
 * view as the MapView stand-in, under the name layouts use for a map inside a fragment. */
package com.amap.api.maps;

import android.content.Context;
import android.util.AttributeSet;

public class TextureMapView extends MapView {
    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
