/*
 * Renders contents as a black-on-white QR bitmap. encodeAsBitmap asks zxing for a bit matrix of
 * the size fixed in the constructor and copies it pixel by pixel.
 */
package com.lanmenix.qr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a text as a QR code (zxing), a square of seven eighths of the screen's shorter side.
 */
public final class QRCodeEncoder {
    private final String contents;
    private final int dimension;

    public QRCodeEncoder(Context context, String contents) {
        this.contents = contents;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For a 1080 × 1920 screen, the shorter side of 1080 gives 945 pixels.
        this.dimension = Math.min(metrics.widthPixels, metrics.heightPixels) * 7 / 8;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A quiet zone of one module around the code.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, dimension,
                dimension, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index: pixel (x, y) sits at y × width + x, and set modules become
                // black.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
