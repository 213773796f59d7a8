/*
 * Owns one Camera for the scanner. openDriver opens it once and attaches the surface, and
 * startPreview and stopPreview record the preview state in previewing. requestPreviewFrame hands
 * one frame to a callback, but only while previewing. closeDriver stops the preview and releases
 * the camera. Every method that touches the camera or the frame is synchronized on the instance.
 */
package com.lanmenix.qr;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The back camera, shown in portrait on the scan screen's surface, and the square frame the
 * ViewfinderView draws.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {
    private final Context context;
    private Camera camera;
    private boolean previewing;
    private Rect framingRect;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            Camera theCamera = Camera.open();
            if (theCamera == null) {
                // Camera.open() returns null when there is no back-facing camera.
                throw new IOException("No camera");
            }
            camera = theCamera;
        }
        camera.setPreviewDisplay(holder);
        // Rotates the preview 90 degrees for the portrait screen.
        camera.setDisplayOrientation(90);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clears a pending one-shot callback so that no frame is delivered after the stop.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to callback, once.
     */
    synchronized void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(callback);
        }
    }

    /**
     * A centred square, five eighths of the screen's width, in screen coordinates.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // For a 1080 × 1920 screen: size 675, left 202, top 415. The top uses a third of the
            // spare height, so the square sits above centre. The rectangle is computed once and
            // cached.
            int size = metrics.widthPixels * 5 / 8;
            int left = (metrics.widthPixels - size) / 2;
            int top = (metrics.heightPixels - size) / 3;
            framingRect = new Rect(left, top, left + size, top + size);
        }
        return framingRect;
    }
}
