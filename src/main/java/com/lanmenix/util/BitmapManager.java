/*
 * Static helpers that decode downsampled bitmaps from Base64 strings or content URIs, compress
 * them to JPEG bytes, and start gallery or camera activities. Decoding runs in two passes: a
 * bounds-only pass feeds calculateInSampleSize, which compares the image with a 480×800 target and
 * rounds the ratio to a power of two in findBestSample. The started activities use TYPE_IMAGE and
 * TYPE_CAPTURE as request codes, which callers match in onActivityResult.
 */
package com.lanmenix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.lanmenix.scp50.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.UUID;

public class BitmapManager {

    /**
     * Request codes for the camera and the gallery; activities must compare them in
     * onActivityResult.
     */
    public static final int TYPE_CAPTURE = 1001;
    public static final int TYPE_IMAGE = 1002;

    /**
     * Target bounds; an image larger than these in either dimension is downsampled.
     */
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;

    public static Bitmap getBitmapByCompress(String encodedStr) {
        byte[] bytes = Base64.decode(encodedStr, Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only payloads over 100,000 decoded bytes are downsampled; smaller ones decode at full
        // size.
        if (bytes.length > 100 * 1000) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inSampleSize = calculateInSampleSize(options);
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Returns null when the resolver gives no stream; the caller's options decide between the
     * bounds pass and the real decode.
     */
    private static Bitmap getBitmapByUri(Context context, Uri uri, BitmapFactory.Options options) throws Exception {
        Bitmap bitmap = null;
        InputStream dataStream = context.getContentResolver().openInputStream(uri);
        if (dataStream != null) {
            bitmap = BitmapFactory.decodeStream(dataStream, null, options);
            dataStream.close();
        }
        return bitmap;
    }

    public static Bitmap getBitmapBySample(Context context, Uri uri) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            getBitmapByUri(context, uri, options); //此时仅会读取原图参数并保存到options中，不会去解析原图
            options.inSampleSize = calculateInSampleSize(options); //嵌入到options中
            options.inJustDecodeBounds = false; //真正去解析原图
            // The URI is opened a second time because the bounds pass has already read the first
            // stream.
            bitmap = getBitmapByUri(context, uri, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static void setPic(ImageView imageView, String encodedStr) {
        // Empty input, a null decode and any exception all fall back to the user_pic placeholder.
        if (encodedStr == null || encodedStr.equals("")) {
            imageView.setImageResource(R.drawable.user_pic);
            return;
        }
        try {
            Bitmap bitmap = BitmapManager.getBitmapByCompress(encodedStr);
            if (bitmap == null) {
                imageView.setImageResource(R.drawable.user_pic);
            } else {
                imageView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            imageView.setImageResource(R.drawable.user_pic);
        }
    }

    public static void choosePic(Activity activity) {
        Intent getImage = new Intent(Intent.ACTION_PICK);
        getImage.setType("image/*");
        activity.startActivityForResult(getImage, TYPE_IMAGE);
    }

    public static byte[] bitmapToArray(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 60 JPEG; any alpha channel is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        return baos.toByteArray();
    }

    /**
     * Returns the output URI, which the caller must keep because the camera writes there and the
     * result intent may not carry it; it is null when no cache file can be made.
     */
    public static Uri takePic(Activity activity) {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = getCaptureImageUri(activity);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The activity version also puts the URI under "data"; the Fragment version does not.
        captureIntent.putExtra("data", uri);
        activity.startActivityForResult(captureIntent, TYPE_CAPTURE);
        return uri;
    }

    public static Uri takePic(Fragment fragment) {
        Uri uri = getCaptureImageUri(fragment.getContext());
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        fragment.startActivityForResult(captureIntent, TYPE_CAPTURE);
        return uri;
    }

    private static Uri getCaptureImageUri(Context context) {
        File outputImage = getImageFile(context);
        if (outputImage == null)
            return null;
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(context, "com.lanmenix.scp50.lanzhouwenlixueyuan.provider", outputImage);
        } else {
            imageUri = Uri.fromFile(outputImage);
        }
        return imageUri;
    }

    public static void choosePic(Fragment fragment) {
        Intent getImage = new Intent(Intent.ACTION_PICK);
        getImage.setType("image/*");
        fragment.startActivityForResult(getImage, TYPE_IMAGE);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options) {
        final int height = options.outHeight;
        final int width = options.outWidth;

        int scale = 1;
        if (height > HEIGHT || width > WIDTH) {
            final int heightScale = Math.round((float) height / HEIGHT);
            final int widthScale = Math.round((float) width / WIDTH);

            // Taking the smaller ratio keeps at least one side near the target; e.g. 3000×4000
            // gives ratios 6 and 5, so scale 5, which findBestSample turns into 4.
            scale = Math.min(heightScale, widthScale);
        }

        return findBestSample(scale);
    }

    /**
     * Picks the power of two from 1 to 16 nearest to scale, with ties going to the larger one,
     * since the loop ascends and accepts equal differences. For example, 3 gives 4, 5 gives 4 and
     * 40 is capped at 16.
     */
    private static int findBestSample(int scale) {
        int bestSample = scale;
        int minDiff = bestSample;
        for (int i = 0; i < 5; i++) {
            int sample = (int) Math.pow(2, i);
            int diff = Math.abs(sample - scale);
            if (diff <= minDiff) {
                minDiff = diff;
                bestSample = sample;
            }
        }

        return bestSample;
    }

    private static File getImageFile(Context context) {
        // No external cache directory means no file, and so takePic passes a null URI.
        File externalFilesDir = context.getExternalCacheDir();
        if (externalFilesDir == null)
            return null;
        String imageFilePath = externalFilesDir.getPath();
        File imageDir = new File(imageFilePath);
        if (!imageDir.exists()) {
            if (!imageDir.mkdirs()) {
                return null;
            }
        }

        // A random UUID name gives each capture its own file.
        String imageName = UUID.randomUUID().toString() + ".jpg";
        return new File(imageFilePath + "/" + imageName);
    }

}
