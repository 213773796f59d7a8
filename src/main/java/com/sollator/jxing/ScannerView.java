package com.sollator.jxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * A camera preview that reads QR codes with zxing. The host calls onResume / onPause with its own;
 * the view opens the back camera once its surface exists, takes one preview frame at a time and
 * decodes the middle of it (the whole frame when scanning full screen) until a code is found.
 * Every decoded code goes through {@link #handleDecode(Result, Bitmap)}, which plays the beep and
 * tells the listener; decoding then pauses until restartPreviewAfterDelay. Text read some other way
 * (a camera-less host, a test) enters at handleDecode too, e.g.
 * {@code handleDecode(new Result(text, null, null, BarcodeFormat.QR_CODE), null)}.
 */
public class ScannerView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final SurfaceView surfaceView;
    private final LaserFrameView frameView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    private Handler decodeHandler;
    private HandlerThread decodeThread;
    private Camera camera;
    private boolean surfaceReady, resumed;

    private OnScannerCompletionListener listener;
    private int mediaResId;
    private boolean showThumbnail, fullScreen, hideLaserFrame;
    private int frameWidth = 240, frameHeight = 240, frameTopMargin = -1, cornerLength = 15;
    private int laserLineResId;

    private final Runnable requestFrame = new Runnable() {
        @Override
        public void run() {
            if (camera != null) camera.setOneShotPreviewCallback(ScannerView.this);
        }
    };

    public ScannerView(Context context) {
        this(context, null);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader.setHints(hints);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frameView = new LaserFrameView(context);
        addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(this);
    }

    public void setOnScannerCompletionListener(OnScannerCompletionListener listener) {
        this.listener = listener;
    }

    /** The sound played when a code is read (a raw resource). */
    public void setMediaResId(int resId) {
        mediaResId = resId;
    }

    /** Width and height of the laser frame in dp. */
    public void setLaserFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
        frameView.invalidate();
    }

    /** Distance of the frame from the top in dp (centred when never set). */
    public void setLaserFrameTopMargin(int margin) {
        frameTopMargin = margin;
        frameView.invalidate();
    }

    public void setLaserFrameCornerLength(int length) {
        cornerLength = length;
        frameView.invalidate();
    }

    /** The drawable swept down the frame. */
    public void setLaserLineResId(int resId) {
        laserLineResId = resId;
        frameView.invalidate();
    }

    /** Whether the listener gets a picture of the frame the code came from. */
    public void isShowResThumbnail(boolean show) {
        showThumbnail = show;
    }

    /** Whether the whole preview is decoded rather than its middle. */
    public void isScanFullScreen(boolean full) {
        fullScreen = full;
    }

    public void isHideLaserFrame(boolean hide) {
        hideLaserFrame = hide;
        frameView.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /** Torch on or off; nothing happens without a camera or a flash. */
    public void toggleLight(boolean on) {
        if (camera == null) return;
        try {
            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
        } catch (RuntimeException e) {
            // no flash
        }
    }

    /** Decodes again after delayMs. */
    public void restartPreviewAfterDelay(long delayMs) {
        mainHandler.removeCallbacks(requestFrame);
        mainHandler.postDelayed(requestFrame, delayMs);
    }

    public void onResume() {
        resumed = true;
        decodeThread = new HandlerThread("ScannerView");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        if (surfaceReady) startCamera();
        frameView.invalidate();
    }

    public void onPause() {
        resumed = false;
        mainHandler.removeCallbacks(requestFrame);
        stopCamera();
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
    }

    /**
     * A code was read: plays the beep and hands the code, its parsed form and (when asked for) the
     * picture to the listener. The decode path calls this; so may anything that has the text.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        playBeep();
        if (listener != null) {
            listener.onScannerCompletion(rawResult, rawResult == null ? null : ResultParser.parseResult(rawResult),
                    showThumbnail ? barcode : null);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (resumed) startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        stopCamera();
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        final Camera.Size size;
        try {
            size = cam.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            return;
        }
        if (decodeHandler == null || data == null || size == null) return;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                decode(data, size.width, size.height);
            }
        });
    }

    /** Decodes one preview frame (NV21) on the decode thread. */
    private void decode(byte[] data, int width, int height) {
        int side = fullScreen ? 0 : Math.min(width, height) * 3 / 4;
        PlanarYUVLuminanceSource source = fullScreen
                ? new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
                : new PlanarYUVLuminanceSource(data, width, height, (width - side) / 2, (height - side) / 2, side, side, false);
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // nothing readable in this frame
        } finally {
            reader.reset();
        }
        if (result == null) {
            mainHandler.post(requestFrame);
            return;
        }
        final Result found = result;
        final Bitmap thumbnail = showThumbnail ? Bitmap.createBitmap(source.renderThumbnail(),
                source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888) : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleDecode(found, thumbnail);
            }
        });
    }

    private void startCamera() {
        if (camera != null) return;
        try {
            camera = Camera.open();
            if (camera == null) return;
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            requestFrame.run();
        } catch (IOException | RuntimeException e) {
            stopCamera();
        }
    }

    private void stopCamera() {
        if (camera == null) return;
        try {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
        } catch (RuntimeException e) {
            // already stopped
        }
        camera.release();
        camera = null;
    }

    private void playBeep() {
        if (mediaResId == 0) return;
        try {
            MediaPlayer player = MediaPlayer.create(getContext(), mediaResId);
            if (player == null) return;
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        } catch (RuntimeException e) {
            // no sound
        }
    }

    /** The dimmed surround, the frame corners and the sweeping line. */
    private class LaserFrameView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect frame = new Rect();
        private long start = System.currentTimeMillis();

        LaserFrameView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float d = getResources().getDisplayMetrics().density;
            int w = (int) (frameWidth * d), h = (int) (frameHeight * d);
            int left = (getWidth() - w) / 2;
            int top = frameTopMargin < 0 ? (getHeight() - h) / 2 : (int) (frameTopMargin * d);
            frame.set(left, top, left + w, top + h);
            paint.setColor(0x99000000);
            canvas.drawRect(0, 0, getWidth(), frame.top, paint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
            paint.setColor(0xFF1FB3E2);
            int c = (int) (cornerLength * d), t = (int) (3 * d);
            canvas.drawRect(frame.left, frame.top, frame.left + c, frame.top + t, paint);
            canvas.drawRect(frame.left, frame.top, frame.left + t, frame.top + c, paint);
            canvas.drawRect(frame.right - c, frame.top, frame.right, frame.top + t, paint);
            canvas.drawRect(frame.right - t, frame.top, frame.right, frame.top + c, paint);
            canvas.drawRect(frame.left, frame.bottom - t, frame.left + c, frame.bottom, paint);
            canvas.drawRect(frame.left, frame.bottom - c, frame.left + t, frame.bottom, paint);
            canvas.drawRect(frame.right - c, frame.bottom - t, frame.right, frame.bottom, paint);
            canvas.drawRect(frame.right - t, frame.bottom - c, frame.right, frame.bottom, paint);
            if (laserLineResId != 0 && resumed) {
                int y = frame.top + (int) ((System.currentTimeMillis() - start) / 8 % Math.max(h, 1));
                try {
                    Drawable line = getResources().getDrawable(laserLineResId);
                    line.setBounds(frame.left, y, frame.right, y + Math.max((int) (4 * d), 1));
                    line.draw(canvas);
                } catch (RuntimeException e) {
                    // no line picture
                }
                postInvalidateDelayed(20);
            }
        }
    }
}
