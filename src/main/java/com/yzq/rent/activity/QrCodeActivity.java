/*
 * Scans a QR code either from the live camera preview or from an image picked from the gallery,
 * and routes the decoded text to one of two places. In product mode the text goes back to the
 * caller as a result; otherwise it opens OrderActivity with the text as the order id. The camera
 * path is driven by the surface lifecycle: onResume opens the camera at once if a surface already
 * exists, or waits for surfaceCreated. The gallery path decodes on a worker thread and posts the
 * outcome to resultHandler, which runs on the main thread. handleDecode, getHandler,
 * getViewfinderView and drawViewfinder are public and are not called within this file.
 */
package com.yzq.rent.activity;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.king.base.util.ToastUtils;
import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.util.zxing.camera.CameraManager;
import com.yzq.rent.util.zxing.decoding.CaptureActivityHandler;
import com.yzq.rent.util.zxing.decoding.InactivityTimer;
import com.yzq.rent.util.zxing.decoding.RGBLuminanceSource;
import com.yzq.rent.util.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class QrCodeActivity extends PureActivity implements SurfaceHolder.Callback {

    private static final long VIBRATE_DURATION = 200L;
    private static final float BEEP_VOLUME = 1.0f;
    private static final int REQUEST_CODE_PICK_IMAGE = 100;
    /**
     * What codes resultHandler accepts: the worker thread sends 300 with the decoded text, or 303
     * with a failure message.
     */
    private static final int MSG_DECODE_SUCCEED = 300;
    private static final int MSG_DECODE_FAILED = 303;

    /**
     * Exists only while the camera is open. initCamera creates it and onPause quits and clears it,
     * so getHandler returns null while paused.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * Lets onResume choose between opening the camera now and waiting for surfaceCreated.
     * surfaceCreated sets it and surfaceDestroyed clears it.
     */
    private boolean hasSurface;
    /**
     * Both are reset to null on every resume and passed unchanged into the CaptureActivityHandler
     * constructor.
     */
    private Vector<com.google.zxing.BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer = null;
    private boolean playBeep;
    private boolean vibrate;

    private MediaPlayer backupPlayer = null;

    private String photoPath = null;
    /**
     * Written by decodeQrCode on the worker thread and read by resultHandler on the main thread
     * after a successful decode.
     */
    private Bitmap scanBitmap = null;

    private Button qrcodeBtn, inputBtn;
    private LinearLayout qrcodeLy, inputLy;
    private ImageView backIv;
    /**
     * Read once from the launching intent. It decides whether handleResult returns a result to the
     * caller or opens OrderActivity.
     */
    private boolean productMode;

    @Override
    public int getLayoutId() {
        return R.layout.activity_qrcode;
    }

    @Override
    public void initViews() {
        backIv = findView(R.id.back_iv);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        qrcodeBtn = findView(R.id.qrcode_btn);
        inputBtn = findView(R.id.input_btn);
        qrcodeLy = findView(R.id.qrcode_ly);
        inputLy = findView(R.id.input_ly);
    }

    @Override
    public void initData() {
        // Defaults to false when the extra is absent. In product mode the album and manual-input
        // rows are hidden, so only camera scanning is offered.
        productMode = getIntent().getBooleanExtra("productMode", false);
        // 初始化 CameraManager
        CameraManager.init(getApplication());
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);


        if (productMode) {
            qrcodeLy.setVisibility(View.INVISIBLE);
            inputLy.setVisibility(View.INVISIBLE);
        } else {
            qrcodeLy.setVisibility(View.VISIBLE);
            inputLy.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initListeners() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        inputBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(InputOrderActivity.class);
            }
        });

        qrcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lets the user choose an image from external media; the pick comes back through
                // onActivityResult under REQUEST_CODE_PICK_IMAGE.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick is handled, so a cancelled pick leaves the scanner running as
        // before.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_IMAGE:
                    // 获取选中图片的路径
                    Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
                    // With no row, photoPath keeps its earlier value (null before the first pick),
                    // and decodeQrCode returns null for a null path.
                    if (cursor.moveToFirst()) {
                        photoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    }
                    cursor.close();

                    // The failure branch of resultHandler dismisses this progress indicator; the
                    // success branch ends in handleResult, which always finishes the activity.
                    showProgress();
                    // File decoding and QR detection run off the main thread, and the outcome is
                    // sent as a Message so the UI is touched on resultHandler's thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Result result = decodeQrCode(photoPath);
                            if (result != null) {
                                Message message = resultHandler.obtainMessage();
                                message.what = MSG_DECODE_SUCCEED;
                                message.obj = result.getText();
                                resultHandler.sendMessage(message);
                            } else {
                                Message message = resultHandler.obtainMessage();
                                message.what = MSG_DECODE_FAILED;
                                message.obj = "Scan failed!";
                                resultHandler.sendMessage(message);
                            }
                        }
                    }).start();
                    break;
            }
        }
    }

    /**
     * Created during activity construction with the no-argument constructor, so it is bound to the
     * main thread's looper and may update the UI.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DECODE_SUCCEED:
                    handleResult((String) msg.obj, scanBitmap);
                    break;
                case MSG_DECODE_FAILED:
                    dismissProgress();
                    ToastUtils.show(context, (String)msg.obj);
                    break;
            }
        }
    };

    /**
     * Returns null for a null or empty path, a file that does not decode as an image, and when
     * any of the three caught exceptions is thrown. It also overwrites scanBitmap with the
     * downsampled image.
     */
    public Result decodeQrCode(String photo_path) {
        if (TextUtils.isEmpty(photo_path)) {
            return null;
        }

        Hashtable<DecodeHintType, String> hints = new Hashtable<>();
        // Tells the reader to decode the QR payload bytes as UTF-8 text.
        hints.put(DecodeHintType.CHARACTER_SET, "UTF8");
        // 解码的参数
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 设置为true后，decodeFile()等方法不再为Bitmap分配内存空间，但是可以返回Bitmap的一些参数，比如宽、高等某些属性。还可以防止OOM。
        options.inJustDecodeBounds = true;
        // 获取到这个图片的原始宽度和高度
        scanBitmap = BitmapFactory.decodeFile(photo_path, options);
        // 设置为false，开始加载图片
        options.inJustDecodeBounds = false;
        // Scales the image so its height ends up near 200 pixels. A 1000-pixel-tall image gives
        // 1000 / 200 = 5, so sampling by 5 is requested. A 150-pixel-tall image gives 0.75, which
        // truncates to 0, so the next line falls back to 1 (full size).
        int sampleSize = (int) (options.outHeight / 200f);
        options.inSampleSize = (sampleSize > 0) ? sampleSize : 1;
        // 根据新的采样比例重新加载图片
        scanBitmap = BitmapFactory.decodeFile(photo_path, options);
        // The second decode returns null when the file is not a readable image.
        if (scanBitmap == null) {
            return null;
        }
        // Converts the bitmap to luminance, binarizes it with HybridBinarizer, and reads only the
        // QR format, since a QRCodeReader is used.
        RGBLuminanceSource source = new RGBLuminanceSource(scanBitmap);
        // BinaryBitmap 带二值化的图像
        BinaryBitmap bitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
        com.google.zxing.qrcode.QRCodeReader reader = new com.google.zxing.qrcode.QRCodeReader();
        Result result = null;
        // A missing code, a failed checksum or a malformed code each leave result null, which the
        // caller reports as a failed scan.
        try {
            result = reader.decode(bitmap, hints);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // activity在paused时但不会stopped,因此surface仍旧存在；
            // surfaceCreated()不会调用，因此在这里初始化camera
            initCamera(surfaceHolder);
        } else {
            // 重置callback，等待surfaceCreated()来初始化camera
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // Each resume starts with no format or charset preference, so the handler created later
        // receives nulls for both.
        decodeFormats = null;
        characterSet = null;

        // The beep plays only in normal ringer mode; silent and vibrate modes suppress it, but
        // vibration stays on.
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The decoding handler is stopped before the camera is closed. It is cleared so the next
        // initCamera builds a fresh one.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        // 停止预览并关闭相机
        CameraManager.get().stopPreview();
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the inactivity timer and both media players once the activity is finished for
        // good.
        inactivityTimer.shutdown();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (backupPlayer != null) {
            backupPlayer.release();
        }
        super.onDestroy();
    }


    /**
     * 扫描成功，处理反馈信息
     *
     * @param rawResult
     * @param bitmap
     */
    public void handleDecode(Result rawResult, Bitmap bitmap) {
        // Resets the inactivity timer, gives sound and vibration feedback, then routes the text
        // exactly as a gallery decode would.
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        handleResult(rawResult.getText(), bitmap);
    }

    private void handleResult(String result, Bitmap barcode) {
        // An empty decode shows the invalid-code toast and closes the scanner rather than waiting
        // for another scan.
        if (TextUtils.isEmpty(result)) {
            ToastUtils.show(context, getString(R.string.invalid_qrcode));
            finish();
        } else {
            try {
                // In product mode the code goes back under the extra "code" with RESULT_OK.
                // Otherwise it becomes the "order_id" extra for OrderActivity. Every branch
                // finishes the activity.
                if (productMode) {
                    Intent intent = new Intent();
                    intent.putExtra("code", result);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Intent intent = new Intent(this, OrderActivity.class);
                    intent.putExtra("order_id", result);
                    startActivity(intent);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // If the camera cannot be opened, the method returns quietly. No handler is created,
            // so no frames are decoded.
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        // A handler that already exists is reused, so only one is ever active while the camera is
        // open.
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against a repeated callback opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume wait for surfaceCreated again instead of
        // opening the camera on a dead surface.
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    private void initBeepSound() {
        // The player is built at most once, and only when the beep is enabled. On an IOException
        // it is dropped to null so playBeepAndVibrate skips the sound.
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepCompletionListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.ding);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinds after each play so the next start begins at the start of the sound.
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * 扫描成功之后的振动与声音提示
     */
    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates for VIBRATE_DURATION, which is 200 ms.
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

}
