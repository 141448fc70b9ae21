/*
 * Link between PickerHelper and the screen that started a pick. PickerHelper reads settings
 * through getPickerConfig and launches the crop through startPickerActivity. It reports the result
 * through the completion, cancel or error methods.
 */
package com.yzq.rent.util.picker;

import android.content.Intent;
import android.net.Uri;

/**
 * 选图的回调，由发起选图的界面实现
 */
public interface PickerCallback {

    /**
     * 裁剪完成（PickerHelper 裁剪后总会再压缩，结果经 onCompressComplete 交付）
     */
    void onCropComplete(Uri uri);

    /**
     * 压缩完成，uri 指向缓存目录里的 JPEG 文件
     */
    void onCompressComplete(Uri uri);

    /**
     * 拍照、选图或裁剪被取消
     */
    void onUploadCancel();

    /**
     * Receives a fixed text from PickerHelper or an IOException's message, which may be null.
     */
    void onUploadError(String error);

    /**
     * PickerHelper 借此启动裁剪等界面，结果要再交回 PickerHelper.handleActivityResult
     */
    void startPickerActivity(Intent intent, int requestCode);

    PickerConfig getPickerConfig();
}
