/*
 * Ties the camera to zxing decoding across two threads: this handler runs on the main looper and
 * drives the preview, while decodeThread runs decode. Each requested preview frame arrives in
 * onPreviewFrame and is posted to the decode thread, and its outcome comes back as
 * DECODE_SUCCEEDED or DECODE_FAILED. A failure asks for the next frame, while a success stops
 * asking. quitSynchronously ends the loop and the decode thread.
 */
package com.lanmenix.qr;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lanmenix.interfaces.OnQRParseSucceedListener;
import com.lanmenix.scp50.R;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Runs the scan: on R.id.restart_preview it starts the preview and decodes frames (QR codes, with
 * zxing, on a worker thread) one after another until one decodes; the result goes to the listener
 * on the UI thread and scanning waits for the next R.id.restart_preview.
 */
@SuppressWarnings("deprecation")
public final class CaptureHandler extends Handler implements Camera.PreviewCallback {
    private static final int DECODE_SUCCEEDED = 1;
    private static final int DECODE_FAILED = 2;
    private final CameraManager cameraManager;
    private final OnQRParseSucceedListener listener;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    /**
     * Cleared by quitSynchronously; after that, handleMessage ignores every message, including
     * late decode results.
     */
    private boolean running = true;

    public CaptureHandler(String characterSet, CameraManager cameraManager,
                          OnQRParseSucceedListener listener) {
        // The main looper makes handleMessage run on the main thread, whichever thread builds the
        // handler.
        super(Looper.getMainLooper());
        this.cameraManager = cameraManager;
        this.listener = listener;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        // The character set comes from the caller, and only QR codes are tried.
        hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        reader.setHints(hints);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        // The preview starts here, but no frame is requested until R.id.restart_preview arrives.
        cameraManager.startPreview();
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) {
            return;
        }
        if (msg.what == R.id.restart_preview) {
            // startPreview does nothing while already previewing, so a restart after a result only
            // asks for a new frame.
            cameraManager.startPreview();
            cameraManager.requestPreviewFrame(this);
        } else if (msg.what == DECODE_SUCCEEDED) {
            listener.onQRParseSucceed((Result) msg.obj);
        } else if (msg.what == DECODE_FAILED) {
            cameraManager.requestPreviewFrame(this);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The preview size is read here and passed on together with the frame.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                decode(data, size.width, size.height);
            }
        });
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // The whole frame is decoded, not only the framing rectangle; false means the image is
            // not mirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // no code in this frame
        } finally {
            // Clears the reader's state after every attempt, whether a code was found or not.
            reader.reset();
        }
        // Sent to this handler, so the result is handled on the main thread.
        obtainMessage(result != null ? DECODE_SUCCEEDED : DECODE_FAILED, result).sendToTarget();
    }

    public void quitSynchronously() {
        // Order matters: running is cleared first so queued messages are dropped, then the preview
        // stops, the decode thread is asked to quit and awaited for up to 500 ms, and finally
        // pending messages are removed.
        running = false;
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeCallbacksAndMessages(null);
    }
}
