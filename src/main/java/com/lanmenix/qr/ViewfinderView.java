/*
 * Draws the scanning overlay on top of a camera preview: a dimmed mask outside the framing
 * rectangle, blue corner markers, a centred hint line of text below the frame, and a horizontal
 * scan line that moves down the frame. A Timer created in the constructor asks for a redraw every
 * 10 ms, and each onDraw advances the line, so the animation runs until close() cancels the timer.
 * Nothing is drawn until setCameraManager has supplied a manager whose framing rectangle is
 * non-null.
 */
package com.lanmenix.qr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lanmenix.scp50.R;
import com.lanmenix.util.Utility;

import java.util.Timer;
import java.util.TimerTask;

public final class ViewfinderView extends View {
    private final Paint paint;    //画笔
    private final int maskColor;    //蒙板颜色
    private Rect frame;
    /**
     * Holds the y coordinate of the scan line; 0 means not yet placed, and onDraw then moves it to
     * the frame top.
     */
    private int position = 0;    //扫描线位置。
    private int triangleLength;    //4个角提示线的长度
    private Context mContext;
    private CameraManager cameraManager;
    private Timer timer;

    public ViewfinderView(Context context, AttributeSet attributes) {
        super(context, attributes);
        mContext = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskColor = Color.parseColor("#60000000");
        TimerTask timerTask = new RefreshTask();
        timer = new Timer();
        // Runs on the timer's own thread, starting at once, for as long as the view lives unless
        // close() is called.
        timer.schedule(timerTask, 0, 10);
        triangleLength = Utility.dp2px(mContext, 15);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return;
        }
        // The framing rectangle is fetched once and cached, so later changes in the camera
        // manager's rectangle are not picked up.
        if (null == frame) {
            frame = cameraManager.getFramingRect();
        }
        if (null == frame) {
            return;
        }
        if (position == 0) {
            position = frame.top;
        }
        int width = getWidth();
        int height = getHeight();
        paint.setColor(maskColor);    //蒙板颜色
        // The four rectangles tile everything outside the frame; the +1 offsets keep the frame's
        // right column and bottom row of pixels unmasked.
        canvas.drawRect(0, 0, width, frame.top, paint);    //上
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);    //左
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);    //右
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);    //下
        // The frame height is passed as the side length, so the markers and the scan line span a
        // square starting at the frame's top-left corner.
        drawRightTriangle(canvas, paint, frame.left, frame.top, frame.height());    //提示框
        paint.setColor(Color.rgb(200, 200, 200));    //提示语颜色
        paint.setTextSize(Utility.sp2px(mContext, 14));    //提示语字体大小
        float x = (width - paint.measureText(mContext.getString(R.string.please_put_qr_to_frame))) / 2;
        canvas.drawText(mContext.getString(R.string.please_put_qr_to_frame), x, frame.bottom + Utility.dp2px(mContext, 30), paint);
        paint.setColor(Color.rgb(3, 169, 244));    //扫描线颜色
        paint.setStrokeWidth(Utility.dp2px(mContext, 1));    //扫描线粗度
        canvas.drawLine(frame.left, position, frame.left + frame.height(), position, paint);    //画扫描线

        // Moves 3 px per frame; with frame.top 200 and height 600 the line visits 200, 203, ...,
        // 797, then reaching 800 wraps back to 200.
        position += 3;    //扫描线移动速度
        if ((position) >= (frame.top + frame.height())) {
            position = frame.top;
        }
    }

    /**
     * 绘制4个角的提示框
     *
     * @param x:左上角横坐标
     * @param y:左上角纵坐标
     * @param length:提示框边长
     */
    private void drawRightTriangle(Canvas canvas, Paint paint, int x, int y, int length) {
        paint.setColor(Color.rgb(3, 169, 244));    //提示框颜色
        // Each corner is two lines of triangleLength; the horizontal ones extend half the stroke
        // width past the corner so they cover the end of the vertical stroke and the corner looks
        // closed.
        float stroke = Utility.dp2px(mContext, 2);
        paint.setStrokeWidth(stroke);    //提示框粗度。

        //左上
        canvas.drawLine(x - stroke / 2, y, x + triangleLength, y, paint);
        canvas.drawLine(x, y, x, y + triangleLength, paint);

        //右上
        canvas.drawLine(x + length - triangleLength, y, x + length + stroke / 2, y, paint);
        canvas.drawLine(x + length, y, x + length, y + triangleLength, paint);

        //左下
        canvas.drawLine(x, y + length, x, y + length - triangleLength, paint);
        canvas.drawLine(x - stroke / 2, y + length, x + triangleLength, y + length, paint);

        //右下
        canvas.drawLine(x + length + stroke / 2, y + length, x + length - triangleLength, y + length, paint);
        canvas.drawLine(x + length, y + length, x + length, y + length - triangleLength, paint);
    }

    public void close() {
        // Stops future redraw requests, so the scan line freezes; a cancelled Timer accepts no new
        // tasks, so the animation cannot be restarted on this view.
        timer.cancel();
    }

    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            // postInvalidate is used because this runs on the Timer thread, not the UI thread; it
            // queues an onDraw on the UI thread.
            postInvalidate();
        }
    }


}
