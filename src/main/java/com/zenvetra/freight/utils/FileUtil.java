/*
 * Creates files for camera output and draws red text watermarks onto images. CreateWatermark
 * renders the text into its own bitmap, which CreateBitmapWithWatermark then stamps onto a copy of
 * a photo.
 */
package com.zenvetra.freight.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 拍照文件与水印图片
 */
public class FileUtil {

    // 相机写入的新图片文件
    public static File getImgFile(Context context) {
        try {
            // createTempFile inserts random digits between IMG_ and .jpg, so each call gives a
            // new, empty file in the app's own pictures folder.
            return File.createTempFile("IMG_", ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // 按文字大小生成水印图片
    public static Bitmap CreateWatermark(String text, float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setTextSize(size);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Width is at least 1 because Bitmap.createBitmap rejects a zero width, which empty text
        // would give.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = (int) Math.ceil(metrics.descent - metrics.ascent);
        Bitmap watermark = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Ascent is negative, so drawing the baseline at -ascent puts the tops of the tallest
        // glyphs at y 0. With an ascent of -30 and a descent of 8, the bitmap is 38 px high and
        // the baseline sits at 30.
        new Canvas(watermark).drawText(text, 0, -metrics.ascent, paint);
        return watermark;
    }

    // 水印画在图片左下角，超出时等比缩小
    public static Bitmap CreateBitmapWithWatermark(Bitmap source, Bitmap watermark) {
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        // The scale never exceeds 1. An 800x50 watermark on a 400x200 photo gives min(1, 0.5, 4) =
        // 0.5 and is drawn 400x25 over rows 175 to 200. A smaller watermark keeps its own size.
        float scale = Math.min(1f, Math.min((float) result.getWidth() / watermark.getWidth(),
                (float) result.getHeight() / watermark.getHeight()));
        float width = watermark.getWidth() * scale;
        float height = watermark.getHeight() * scale;
        RectF dst = new RectF(0, result.getHeight() - height, width, result.getHeight());
        new Canvas(result).drawBitmap(watermark, null, dst, null);
        return result;
    }
}
