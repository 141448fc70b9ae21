/*
 * Runs a camera or gallery pick, an optional crop, and a downscale to JPEG as a chain of activity
 * results. The screen starts the first intent with REQUEST_CAMERA or REQUEST_GALLERY and forwards
 * each result to handleActivityResult. That method either starts the crop through the callback or
 * compresses and reports the file. The camera and crop file locations are kept in static fields
 * between these calls, so concurrent picks share them.
 */
package com.yzq.rent.util.picker;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 拍照或从相册选图，按设置裁剪，再压缩成 JPEG，经 PickerCallback 交回结果。
 * 拍照用请求码 128，相册 127，裁剪 129；界面的 onActivityResult 把结果交给 handleActivityResult。
 */
public class PickerHelper {

    public static final int REQUEST_GALLERY = 127;
    public static final int REQUEST_CAMERA = 128;
    public static final int REQUEST_CROP = 129;

    /** 压缩后长边不超过的像素数 */
    private static final int MAX_SIZE = 800;
    /**
     * JPEG quality passed to Bitmap.compress, on its 0 to 100 scale.
     */
    private static final int QUALITY = 80;

    /** 相机与裁剪写入的外部缓存文件经此 FileProvider 以 content Uri 交给别的应用（见 res/xml/file_paths.xml） */
    private static final String AUTHORITY = "com.yzq.rent.fileprovider";

    /**
     * Set by createCameraIntent and read when the REQUEST_CAMERA result arrives. With EXTRA_OUTPUT
     * set, the photo is in this file rather than in the result intent.
     */
    private static Uri cameraUri;
    /**
     * Set by createCropIntent and read when the REQUEST_CROP result arrives.
     */
    private static Uri cropUri;

    /**
     * 清掉上一次选图留下的文件位置
     */
    public static void reset() {
        cameraUri = null;
        cropUri = null;
    }

    /**
     * 拍照，照片写到外部缓存目录
     */
    public static Intent createCameraIntent(PickerConfig config) {
        // The same file name is reused, so each photo overwrites the previous one.
        cameraUri = FileProvider.getUriForFile(config.context, AUTHORITY, new File(config.context.getExternalCacheDir(), "picker_camera.jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        // The grant flags let the camera app write to the file through the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public static Intent createGalleryIntent(PickerConfig config) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // The chosen image comes back as data.getData() in the REQUEST_GALLERY result.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    /**
     * 拍照或选图之后裁剪（cropEnabled 时），然后压缩；取消时 onUploadCancel，出错时 onUploadError。
     * 其他请求码不处理。
     */
    public static void handleActivityResult(PickerCallback callback, int requestCode, int resultCode, Intent data) {
        // Ignoring other codes lets a screen forward every result here.
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY && requestCode != REQUEST_CROP) {
            return;
        }
        // Any non-OK result counts as a cancel, including backing out of the crop.
        if (resultCode != Activity.RESULT_OK) {
            callback.onUploadCancel();
            return;
        }
        PickerConfig config = callback.getPickerConfig();
        Uri source;
        if (requestCode == REQUEST_CAMERA) {
            source = cameraUri;
        } else if (requestCode == REQUEST_GALLERY) {
            source = data == null ? null : data.getData();
        } else {
            // A crop result is always compressed, using the crop's output file as the source.
            compress(callback, config, cropUri);
            return;
        }
        if (source == null) {
            callback.onUploadError("没有取到图片");
            return;
        }
        if (config.cropEnabled) {
            // For example, with cropEnabled a gallery result starts the crop under REQUEST_CROP,
            // and that result comes back here through the crop branch above.
            callback.startPickerActivity(createCropIntent(config, source), REQUEST_CROP);
        } else {
            compress(callback, config, source);
        }
    }

    private static Intent createCropIntent(PickerConfig config, Uri source) {
        cropUri = FileProvider.getUriForFile(config.context, AUTHORITY, new File(config.context.getExternalCacheDir(), "picker_crop.jpg"));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        // 授权也覆盖裁剪结果的写入位置
        intent.setClipData(ClipData.newRawUri(null, cropUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        // With freeCrop the aspect extras are left out, so no ratio is requested.
        if (!config.freeCrop) {
            intent.putExtra("aspectX", config.aspectX);
            intent.putExtra("aspectY", config.aspectY);
        }
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return intent;
    }

    /**
     * 读入图片，缩到长边不超过 MAX_SIZE，存为缓存目录里的 JPEG
     */
    private static void compress(PickerCallback callback, PickerConfig config, Uri source) {
        ContentResolver resolver = config.context.getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            decode(resolver, source, options);
            int sample = 1;
            // The sample size doubles while the long side divided by twice the sample is still at
            // least MAX_SIZE. For 4000 pixels: 2000 and 1000 pass, 500 stops, so sample is 4 and
            // the decode is 1000 wide.
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIZE) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap bitmap = decode(resolver, source, options);
            if (bitmap == null) {
                callback.onUploadError("无法读取图片");
                return;
            }
            // Exact scaling finishes the job: 1000 becomes 800 at scale 0.8. Images already within
            // MAX_SIZE keep their size.
            float scale = MAX_SIZE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (scale < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
            }
            // A fixed name in the internal cache, so each pick overwrites the last result. A file
            // Uri is enough because the file stays inside the app.
            File out = new File(config.context.getCacheDir(), "picker_compress.jpg");
            FileOutputStream fos = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, fos);
            fos.close();
            callback.onCompressComplete(Uri.fromFile(out));
        } catch (IOException e) {
            callback.onUploadError(e.getMessage());
        }
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options) throws IOException {
        // Each decode opens a new stream because the first pass has already consumed the previous
        // one.
        InputStream in = resolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
