/*
 * Runs the scan loop across two threads. This handler, on the thread that builds it, starts the
 * preview and asks CameraManager for one frame addressed to decodeHandler. The decode thread turns
 * that frame into a zxing Result or a failure and posts the outcome back here: a failure asks for
 * the next frame, and a success ends the loop and calls the activity. CameraManager must already
 * be initialised with its driver open; otherwise startPreview and requestPreviewFrame do nothing
 * and no frame ever arrives.
 */
package com.yzq.rent.util.zxing.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.yzq.rent.activity.QrCodeActivity;
import com.yzq.rent.util.zxing.camera.CameraManager;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 扫码界面的消息处理：开始预览，在解码线程里逐帧解码，解出结果后交给 QrCodeActivity.handleDecode，
 * 解不出就再要一帧。
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * Only decodeHandler handles DECODE; only this handler handles the other two.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final QrCodeActivity activity;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean running;

    /**
     * decodeFormats 为 null 时识别所有格式；characterSet 为 null 时由 zxing 自行判断
     */
    public CaptureActivityHandler(QrCodeActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.activity = activity;
        Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
        if (decodeFormats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);

        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };

        running = true;
        CameraManager.get().startPreview();
        requestFrame();
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) {
            return;
        }
        switch (msg.what) {
            case DECODE_SUCCEEDED:
                // This is cleared before handleDecode, so results still queued from the decode
                // thread are ignored and no new frame is requested.
                running = false;
                activity.handleDecode((Result) msg.obj, null);
                break;
            case DECODE_FAILED:
                requestFrame();
                break;
        }
    }

    /**
     * 停止预览和解码线程，等解码线程结束后返回；之后到达的结果都丢弃
     */
    public void quitSynchronously() {
        // Clearing the flag first ensures any result posted during shutdown is ignored. Then
        // frames stop, the join lets a decode in progress finish, and any results it posted before
        // ending are removed.
        running = false;
        CameraManager.get().stopPreview();
        decodeThread.quit();
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            // continue
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    private void requestFrame() {
        CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        // Each frame request also redraws the viewfinder, so its scan line moves once per decode
        // attempt.
        activity.drawViewfinder();
    }

    /**
     * 在解码线程中运行：整帧的亮度数据交给 zxing
     */
    private void decode(byte[] data, int width, int height) {
        // The whole frame is used, from 0,0 at full width and height, and it is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
        } catch (ReaderException e) {
            sendEmptyMessage(DECODE_FAILED);
        } finally {
            // decodeWithState reuses the hints set in the constructor; reset clears the reader's
            // state before the next frame, after both success and failure.
            reader.reset();
        }
    }
}
