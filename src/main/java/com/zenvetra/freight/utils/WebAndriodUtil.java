/*
 * Runs the image-picking side of a web page's file chooser: it shows a camera-or-album dialog,
 * checks permissions, starts the matching system activity and later hands the picked or shot image
 * back to the page through one of two ValueCallback fields. The host sets mUploadMessage or
 * mUploadCallbackAboveL, calls openFileChooseProcess, and must forward its own onActivityResult
 * here, because the result path reads fileUri or filePath as set by chooseCamera. Both ends branch
 * on the same Android release test, so a photo saved in one way is read back the same way. A flag
 * stored under "SP_TOKEN" decides whether the image is first stamped with the stored "MAP_ADDRESS"
 * text and inserted into MediaStore. The flag is reset to 0 at the end of both branches of
 * onActivityResult.
 */
package com.zenvetra.freight.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.ObjectUtils;

/**
 * One shared instance holds the pending callbacks between starting the chooser and receiving the
 * activity result, so every caller must go through getInstance.
 */
public class WebAndriodUtil {

    /**
     * The holder class is only loaded on the first call, so the JVM creates the instance lazily
     * and once, without explicit locking.
     */
    public static WebAndriodUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        static final WebAndriodUtil INSTANCE = new WebAndriodUtil();
    }

    /**
     * Single-URI callback; every delivery path hands it a value and then nulls it so the page is
     * answered at most once.
     */
    public ValueCallback<Uri> mUploadMessage;
    /**
     * Multi-URI callback; where both callbacks are set, onActivityResult serves this one first and
     * the single-URI one only in the else branch.
     */
    public ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Request codes let onActivityResult tell an album pick from a camera shot.
     */
    private static final int REQUEST_CODE_ALBUM = 1;
    private static final int REQUEST_CODE_CAMERA = 2;
    /**
     * Written only by the camera path for releases that match neither "10" nor "11", and read back
     * by the matching branch of onActivityResult.
     */
    public Uri fileUri;//用来存储图片
    /**
     * Written only by the "10"/"11" camera path; onActivityResult decodes the photo from this
     * path.
     */
    private String filePath;//路径

    // 选择方式，系统相册或者拍照获取
    public void openFileChooseProcess(Activity activity) {
        // The cancel listener answers the page with null when the dialog is dismissed, so a
        // dismissed dialog does not leave the chooser waiting.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setOnCancelListener(new ReOnCancelListener());

        // Item index 0 is the camera and index 1 the album; onClick receives that index as which.
        dialog.setItems(new CharSequence[]{"拍照", "从手机相册选择"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is read when an item is tapped, not when the dialog opens.
                        SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(activity.getApplicationContext(), "SP_TOKEN");
                        int watterMark = sharedPreferencesUtil.getImageWatter();
                        PermissionUtil permissionUtil = new PermissionUtil(activity);
                        // Example: a flag of 2 falls to default and returns an empty result,
                        // although onActivityResult would treat any value above 0 as a watermark
                        // request.
                        switch (watterMark) { 
                            //根据水印参数，当其为1时，需要同时判断位置信息权限是否开启；当其为0时，直接进入；其他值返回空值
                            case 1:
                                if (permissionUtil.hasLocation()) {
                                    // With which 0 the camera needs camera permission; any other
                                    // index needs storage permission. A missing permission answers
                                    // the page with null instead of opening anything.
                                    if (which == 0) {
                                        if (permissionUtil.hasCamera()){
                                            chooseCamera(activity);
                                        }else{
                                            callBackEmptyResult();
                                        }
                                    } else {
                                        if (permissionUtil.hasStorage()) {
                                            chooseAlbumPic(activity);
                                        } else {
                                            callBackEmptyResult();
                                        }
                                    }
                                }else{
                                    callBackEmptyResult();
                                }
                                break;
                            case 0:
                                if (which == 0) {
                                    if (permissionUtil.hasCamera()){
                                        chooseCamera(activity);
                                    }else{
                                        callBackEmptyResult();
                                    }
                                } else {
                                    if (permissionUtil.hasStorage()) {
                                        chooseAlbumPic(activity);
                                    } else {
                                        callBackEmptyResult();
                                    }
                                }
                                break;
                            default:
                                callBackEmptyResult();
                                break;
                        }
                    }
                });
        dialog.show();

    }

    /**
     * 返回空值
     */
    private void callBackEmptyResult() {
        if (ObjectUtils.isNotEmpty(mUploadMessage)) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
        if (ObjectUtils.isNotEmpty(mUploadCallbackAboveL)) {
            mUploadCallbackAboveL.onReceiveValue(null);
            mUploadCallbackAboveL = null;
        }
    }

    /**
     * Restricts the pick to openable images and wraps it in a chooser; the outcome comes back with
     * REQUEST_CODE_ALBUM.
     */
    private void chooseAlbumPic(Activity activity) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(i, "相册"), REQUEST_CODE_ALBUM);
    }

    /**
     * Both paths tell the camera where to write the full image through EXTRA_OUTPUT, so
     * onActivityResult reads the photo from that location and not from the returned intent.
     */
    private void chooseCamera(Activity activity) {
        String version_release = android.os.Build.VERSION.RELEASE;
        // The test is a substring match on the release string: "11" or "10" takes this path, while
        // "9" or "12" takes the else path.
        if (version_release.contains("11")||version_release.contains("10")) {//安卓10、11调用流程
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The name is a date-time stamp with a ".jpg" suffix, built through DateFormat.
            String mPictureFile = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
            Log.d("onactivity", "mPictureFile：" + mPictureFile);
            // Kept in a field because the result arrives in a separate call that has to decode
            // this file.
            filePath = getPhotoPath() + mPictureFile;
            Uri imageUri = Uri.fromFile(new File(filePath));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);

        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The URI is stored in fileUri so onActivityResult can return or watermark the same
            // file.
            fileUri = Uri.fromFile(FileUtil.getImgFile(activity.getApplicationContext()));

            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
        }
    }

    /**
     * The returned path ends with a slash, so a file name can be appended directly.
     */
    private String getPhotoPath() {
        return Environment.getExternalStorageDirectory() + "/DCIM/";
    }

    /**
     * The release test repeats the one in chooseCamera, so this branch reads fileUri and the other
     * reads filePath, each matching where the photo was written.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent, Context context) {

        String version_release = android.os.Build.VERSION.RELEASE;
        if (!version_release.contains("11") && !version_release.contains("10")) {
            SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(context, "SP_TOKEN");
            int watterMark = sharedPreferencesUtil.getImageWatter();
            // A failed or cancelled result answers one callback and nulls it. The request-code
            // blocks below then find that callback empty and skip it.
            if (resultCode != Activity.RESULT_OK) {
                if (ObjectUtils.isNotEmpty(mUploadCallbackAboveL)) {
                    mUploadCallbackAboveL.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    mUploadCallbackAboveL = null;
                } else if (ObjectUtils.isNotEmpty(mUploadMessage)) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
            }

            // With the flag above 0, the photo is re-encoded with a watermark and inserted into
            // MediaStore. The page then gets the new media URI instead of fileUri, or the picture as
            // it was when it can't be read.
            if (requestCode == REQUEST_CODE_CAMERA) {
                if (ObjectUtils.isNotEmpty(mUploadCallbackAboveL)) {
                    // Starts as the unchanged camera file; it is replaced only when a watermark is
                    // requested.
                    Uri uris[] = {fileUri};
                    if (watterMark > 0) {
                        //生成水印图片
                        Bitmap watermarkedBitmap = generateWatermarkImg(context, fileUri, 80f);
                        // insertImage returns the new MediaStore entry as a string, which is
                        // parsed to a URI. If no watermarked bitmap came back, the page gets
                        // fileUri instead.
                        Uri uri = watermarkedBitmap == null ? fileUri : Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), watermarkedBitmap, null, null));
                        uris = new Uri[]{uri};

                    }
                    mUploadCallbackAboveL.onReceiveValue(uris);
                    mUploadCallbackAboveL = null;
                } else if (ObjectUtils.isNotEmpty(mUploadMessage)) {
                    Uri uri = fileUri;
                    if (watterMark > 0) {
                        //生成水印图片
                        Bitmap watermarkedBitmap = generateWatermarkImg(context, fileUri, 80f);
                        uri = watermarkedBitmap == null ? fileUri : Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), watermarkedBitmap, null, null));

                    }
                    mUploadMessage.onReceiveValue(uri);
                    mUploadMessage = null;
                }
            } else if (requestCode == REQUEST_CODE_ALBUM) {
                if (ObjectUtils.isNotEmpty(mUploadCallbackAboveL)) {
                    // The pick is parsed for the page, but a watermark is built only from
                    // intent.getData(), so at most one watermarked URI is sent.
                    Uri[] originUri = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    Uri[] watterUri = null;
                    if (watterMark > 0) {
                        //生成水印图片
                        Bitmap watermarkedBitmap = generateWatermarkImg(context, intent.getData(), 80f);
                        Uri uri = watermarkedBitmap == null ? intent.getData() : Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), watermarkedBitmap, null, null));
                        watterUri = new Uri[]{uri};
                    }
                    // Sends the watermarked array when one was made, otherwise the parsed
                    // selection.
                    mUploadCallbackAboveL.onReceiveValue(ObjectUtils.defaultIfNull(watterUri, originUri));
                    mUploadCallbackAboveL = null;
                } else if (ObjectUtils.isNotEmpty(mUploadMessage)) {
                    // Null when the pick was cancelled or no intent came back, so the page
                    // receives null in that case.
                    Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                    Uri watterUri = null;
                    if (watterMark > 0) {
                        //生成水印图片
                        Bitmap watermarkedBitmap = generateWatermarkImg(context, result, 80f);
                        // Here a missing watermarked bitmap leaves watterUri null, so
                        // defaultIfNull falls back to the picked URI.
                        watterUri = watermarkedBitmap == null ? null : Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), watermarkedBitmap, null, null));
                    }
                    mUploadMessage.onReceiveValue(ObjectUtils.defaultIfNull(watterUri, result));
                    mUploadMessage = null;
                }
            }
            //参数重置
            sharedPreferencesUtil.updateImageWatter(0);

        } else {//安卓10、11调用流程
            // 提取保存在SP里的图片水印开关状态
            SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(context, "SP_TOKEN");
            // Same flag as in the other branch; it is read once per result.
            int watterMark = sharedPreferencesUtil.getImageWatter();
            if (resultCode != Activity.RESULT_OK) {
                if (ObjectUtils.isNotEmpty(mUploadCallbackAboveL)) {
                    mUploadCallbackAboveL.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    mUploadCallbackAboveL = null;
                } else if (ObjectUtils.isNotEmpty(mUploadMessage)) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
            }
            if (requestCode == REQUEST_CODE_CAMERA) {

                if (ObjectUtils.isNotEmpty(mUploadCallbackAboveL)) {
                    Uri uri;
                    Uri uris[];
                    if (watterMark > 0) {
                        // Decodes the file the camera wrote at filePath, which is the path handed
                        // to it as EXTRA_OUTPUT.
                        Bitmap photo = BitmapFactory.decodeFile(filePath);
                        Bitmap watermarkedBitmap = generateWatermarkImg(context, photo, 80f);
                        // The title is "IMG" followed by the current Date's text. The photo goes
                        // into MediaStore, and the page receives the resulting URI.
                        uri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), watermarkedBitmap, "IMG" + Calendar.getInstance().getTime(), null));
                        uris = new Uri[]{uri};
                    } else {
                        // Even without a watermark the photo is inserted into MediaStore, so the
                        // page receives a MediaStore URI rather than the file path.
                        Bitmap photo = BitmapFactory.decodeFile(filePath);
                        uri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), photo, "IMG" + Calendar.getInstance().getTime(), null));
                        uris = new Uri[]{uri};
                    }
                    mUploadCallbackAboveL.onReceiveValue(uris);
                    mUploadCallbackAboveL = null;
                } else if (ObjectUtils.isNotEmpty(mUploadMessage)) {
                    Uri uri;
                    if (watterMark > 0) {
                        // Same steps as the multi-URI case, but a single URI is delivered.
                        Bitmap photo = BitmapFactory.decodeFile(filePath);
                        Bitmap watermarkedBitmap = generateWatermarkImg(context, photo, 80f);
                        uri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), watermarkedBitmap, "IMG" + Calendar.getInstance().getTime(), null));
                    } else {
                        Bitmap photo = BitmapFactory.decodeFile(filePath);
                        uri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), photo, "IMG" + Calendar.getInstance().getTime(), null));
                    }
                    mUploadMessage.onReceiveValue(uri);
                    mUploadMessage = null;
                }

            } else if (requestCode == REQUEST_CODE_ALBUM) {
                if (ObjectUtils.isNotEmpty(mUploadCallbackAboveL)) {
                    Uri[] originUri = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    Uri[] watterUri = null;
                    if (watterMark > 0) {
                        //生成水印图片
                        Bitmap watermarkedBitmap = generateWatermarkImg(context, intent.getData(), 80f);
                        // If no watermarked bitmap was made, the picked URI is wrapped in the
                        // array instead.
                        Uri uri = watermarkedBitmap == null ? intent.getData() : Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), watermarkedBitmap, "IMG" + Calendar.getInstance().getTime(), null));
                        watterUri = new Uri[]{uri};
                    }

                    mUploadCallbackAboveL.onReceiveValue(ObjectUtils.defaultIfNull(watterUri, originUri));
                    mUploadCallbackAboveL = null;
                } else if (ObjectUtils.isNotEmpty(mUploadMessage)) {
                    // Null on cancel or when no intent was returned; otherwise the picked URI.
                    Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                    Uri watterUri = null;
                    if (watterMark > 0) {
                        //生成水印图片
                        Bitmap watermarkedBitmap = generateWatermarkImg(context, result, 80f);
                        // A missing watermarked bitmap gives a null URI here, so the picked URI is
                        // sent instead.
                        watterUri = watermarkedBitmap == null ? null : Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), watermarkedBitmap, "IMG" + Calendar.getInstance().getTime(), null));
                    }
                    mUploadMessage.onReceiveValue(ObjectUtils.defaultIfNull(watterUri, result));
                    mUploadMessage = null;
                }
            }
            //参数重置
            sharedPreferencesUtil.updateImageWatter(0);
        }
    }

    /**
     * 生成水印图片
     *
     * @param context 参数，获取图片水印中的文字
     * @param imgUri  图片
     * @param size    文字大小
     * @return 返回水印图片
     */
    private Bitmap generateWatermarkImg(Context context, Uri imgUri, float size) {
        // Declared outside the try so the catch can return whatever was decoded. If
        // openInputStream itself fails, null is returned and callers fall back to the original
        // URI.
        Bitmap source = null;
        try (InputStream in = context.getContentResolver().openInputStream(imgUri)) {
            source = BitmapFactory.decodeStream(in);
            SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(context, "SP_TOKEN");
            // The watermark text is read from the same preference file as the flag.
            String address = sharedPreferencesUtil.getString("MAP_ADDRESS", "");
            // The text and the size passed in (80 at every call here) go to FileUtil, which builds
            // the watermark bitmap and combines it with the source.
            Bitmap watermark = FileUtil.CreateWatermark(address, size);
            return FileUtil.CreateBitmapWithWatermark(source, watermark);
        } catch (IOException e) {
            e.printStackTrace();
            return source;
        }
    }

    /**
     * 生成水印图片
     *
     * @param context 参数，获取图片水印中的文字
     * @param source  图片
     * @param size    文字大小
     * @return 返回水印图片
     */
    private Bitmap generateWatermarkImg(Context context, Bitmap source, float size) {
        // Used by the "10"/"11" camera path, where the photo has already been decoded from
        // filePath. No stream is opened, so there is no IOException fallback.
        SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(context, "SP_TOKEN");
        String address = sharedPreferencesUtil.getString("MAP_ADDRESS", "");
        Bitmap watermark = FileUtil.CreateWatermark(address, size);
        return FileUtil.CreateBitmapWithWatermark(source, watermark);
    }

    /**
     * 取消监听
     */
    private class ReOnCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (ObjectUtils.isNotEmpty(mUploadMessage)) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
            if (ObjectUtils.isNotEmpty(mUploadCallbackAboveL)) {
                mUploadCallbackAboveL.onReceiveValue(null);
                mUploadCallbackAboveL = null;
            }
        }
    }
}
