/*
 * Opens the system camera as soon as it is created, takes the photo the camera returns and looks
 * for a QR code in it with ZXing. It always finishes after one attempt. It hands back the decoded
 * text under EXTRA_RESULT with RESULT_OK, or RESULT_CANCELED when the photo is missing or holds no
 * readable code.
 */
package com.zenvetra.freight.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫二维码：调用系统相机拍照，识别照片中的二维码
 */
public class ScanActivity extends Activity {

    public static final String EXTRA_RESULT = "SCAN_RESULT";
    private static final int REQUEST_CODE_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No output file is passed to the camera, so the photo arrives only as the small bitmap in
        // the "data" extra. A cancel or a null intent gives no bitmap.
        Bitmap picture = resultCode == RESULT_OK && data != null ? data.getParcelableExtra("data") : null;
        String text = picture == null ? null : decode(picture);
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, text));
        }
        finish();
    }

    private static String decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // The bitmap's ARGB pixels are copied row by row, with stride equal to the width, into
            // the luminance source ZXing needs. A ReaderException, which covers no code found as
            // well as checksum and format errors, becomes null.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
