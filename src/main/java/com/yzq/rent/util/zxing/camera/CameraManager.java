/*
 * Keeps one process-wide camera controller: init creates it once from a Context, and get returns
 * it, or null before init. A screen calls openDriver with its SurfaceHolder and then startPreview.
 * Each requestPreviewFrame registers a one-shot callback that posts exactly one frame to the given
 * Handler, so the consumer gets frames only as fast as it asks for them. stopPreview and
 * closeDriver undo these steps, and the previewing flag turns repeated start or stop calls into
 * no-ops.
 */
package com.yzq.rent.util.zxing.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 相机管理：打开/关闭相机，开始/停止预览，把预览帧交给解码线程
 */
public final class CameraManager {

    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private boolean previewing;
    private Handler previewHandler;
    private int previewMessage;

    /**
     * 每一帧只送一次：送出后清掉 handler，解码线程要下一帧时再调用 requestPreviewFrame
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // This is null after a frame has been sent and after stopPreview, so a frame that
            // arrives with no request pending is dropped.
            if (previewHandler != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                previewHandler.obtainMessage(previewMessage, size.width, size.height, data).sendToTarget();
                previewHandler = null;
            }
        }
    };

    public static void init(Context context) {
        // Later calls keep the first Context and ignore the one passed in.
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        this.context = context;
    }

    /**
     * 打开后置相机并把预览画到 holder 上；竖屏时预览转 90 度，支持时用连续自动对焦
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        // A second call while the camera is open does nothing, so the holder and parameters from
        // the first call stay in effect.
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("没有可用的相机");
            }
            camera.setPreviewDisplay(holder);
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                camera.setDisplayOrientation(90);
            }
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
        }
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // The pending one-shot callback is cleared before stopping, so no callback stays
            // registered for a later preview.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewHandler = null;
            previewing = false;
        }
    }

    /**
     * 请求一帧预览：帧数据以 message 发给 handler，obj 为 NV21 字节，arg1、arg2 为宽、高
     */
    public void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            // The handler and message are stored before the callback is set, because
            // onPreviewFrame reads them. When the preview is not running, the request is ignored
            // without any error.
            previewHandler = handler;
            previewMessage = message;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }
}
