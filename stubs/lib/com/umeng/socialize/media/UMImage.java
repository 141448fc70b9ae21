/* Stand-in for Umeng share's UMImage (not served by any registry): a picture to share; no share leaves
 * the app, so it is not kept. */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
    public UMImage(Context context, Bitmap bitmap) {
    }
}
