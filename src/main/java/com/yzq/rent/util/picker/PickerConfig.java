/*
 * Mutable settings read by PickerHelper, which uses context for FileProvider, cache directories
 * and the content resolver. aspectX and aspectY default to 1:1 and are not sent when freeCrop is
 * true. Only cropEnabled decides whether a crop happens.
 */
package com.yzq.rent.util.picker;

import android.content.Context;

/**
 * 选图设置：是否裁剪、是否自由比例、裁剪比例
 */
public class PickerConfig {

    final Context context;

    public boolean cropEnabled;
    public boolean freeCrop;
    public int aspectX = 1;
    public int aspectY = 1;

    public PickerConfig(Context context) {
        this.context = context;
    }
}
