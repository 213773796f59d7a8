/*
 * Draws a ring-shaped pie chart for up to nine named values: each slice gets a color from a
 * resource array, plus a dot, an elbow leader line, and its value and name written at the left or
 * right edge of the view. setData stores the strings, removes minus signs into plusValues and
 * requests a redraw, while onMeasure takes the width from the parent and computes the height from
 * fixed sizes. Each onDraw sums the unsigned values, sweeps the slices clockwise from angle 0 and
 * places each label. lineXPosition and lineYPosition carry the previous slice's label position
 * into setLinePosition and are never reset between draws.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanmenix.scp50.R;
import com.lanmenix.util.Utility;

import java.math.BigDecimal;

public class SumPieChart extends View {

    private Paint textPaint;
    private Paint chartPaint;
    private Paint linePaint;
    private Paint circlePaint;
    private float lineYPosition = 0;//上一条指示线的y坐标
    private float lineXPosition = 0;//上一条指示线的x坐标
    private String typeNames[];//项目名称
    private String values[];//值
    /**
     * Each value with every "-" removed, so "-12.5" becomes "12.5"; angles and the total use
     * these, while labels show the signed values.
     */
    private String plusValues[];//无负数的值
    private BigDecimal totalValue;//总值
    private RectF rectF;//绘制矩形区域

    private int chartRadius;//饼状图的半径
    private int chartWidth;//饼状图宽度
    private int circlePadding;//圆点到饼状图的距离
    private int circleRadius;//单个圆点的半径
    private int firstLineLength;//直角类处延长线的长度
    private int arcOffset;//扇形角的偏移量
    private int textSize;//字体大小
    private int cx;//圆心x坐标
    private int cy;//圆心y坐标
    private int height;//view高度
    private int width;//view 宽度
    /**
     * Indexed by slice position, and entry 0 also colors the closing overlap arc.
     */
    private int[] mColors;

    /**
     * Multiplying degrees by this gives radians, e.g. 90 * DEGREE = π/2.
     */
    private static final double DEGREE = 2 * Math.PI / 360;

    public SumPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        chartRadius = Utility.dp2px(context, 55);  //饼状图的半径
        chartWidth = Utility.dp2px(context, 35);  //饼状图的宽度
        circlePadding = Utility.dp2px(context, 30); //圆点到饼状图的距离
        circleRadius = Utility.dp2px(context, 3); //圆点半径
        arcOffset = Utility.dp2px(context, 1);  //扇形角偏移量
        firstLineLength = Utility.dp2px(context, 45); //直线长度
        textSize = Utility.sp2px(context, 12);  //字体大小
        rectF = new RectF();
        initPaint(context);
        mColors= getResources().getIntArray(R.array.chart_colors);
    }

    private void initPaint(Context context) {
        textPaint = new Paint();
        chartPaint = new Paint();
        linePaint = new Paint();
        circlePaint = new Paint();
        chartPaint.setAntiAlias(true);
        linePaint.setAntiAlias(true);
        circlePaint.setAntiAlias(true);

        linePaint.setStrokeWidth(Utility.dp2px(context, 0.7f));

        textPaint.setColor(Color.rgb(102, 102, 102));
        textPaint.setAntiAlias(true);

        // With a STROKE style of this width, each arc forms a band that extends chartWidth/2 to
        // either side of the chartRadius circle.
        chartPaint.setStrokeWidth(chartWidth);
        chartPaint.setStyle(Paint.Style.STROKE);

        textPaint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChart(canvas);
    }

    private void drawChart(Canvas canvas) {
        // Draws nothing when there is no data or when there are more than nine entries.
        if (typeNames == null || values == null || typeNames.length == 0 || values.length == 0
                || typeNames.length > 9 || values.length > 9) {
            return;
        }
        totalValue();
        cx = width / 2;
        cy = height / 2;
        float startAngel = 0;
        rectF.set(cx - chartRadius, cy - chartRadius, cx + chartRadius, cy + chartRadius);
        for (int i = 0; i < values.length; i++) {
            chartPaint.setColor(mColors[i]);
            circlePaint.setColor(mColors[i]);
            linePaint.setColor(mColors[i]);
            float degree;
            // The last slice takes whatever is left of 360, so rounding leaves no gap; for values
            // 1,1,1 the first two get 120.00 and the last gets 360 - 240 = 120.
            if (i == values.length - 1) {
                degree = 360-startAngel;
            } else {
                degree = (float) valueToDegree(plusValues[i]);
            }
            // Each arc runs arcOffset degrees past its end so neighbouring strokes overlap without
            // a seam, but the dot and label use the unextended angle.
            drawArc(canvas, startAngel, degree + arcOffset);
            drawPoint(canvas, startAngel, degree, i);
            startAngel = startAngel + degree;
        }
        chartPaint.setColor(mColors[0]);
        // startAngel is now about 360, so this repaints the start of slice 0 in its own color,
        // covering the last slice's overhang onto it.
        drawArc(canvas, startAngel, arcOffset * 2);
    }

    private void drawArc(Canvas canvas, float start, float sweep) {
        canvas.drawArc(rectF, start, sweep, false, chartPaint);
    }

    private void drawLine(Canvas canvas, float[] point, float startAngel, float sweepAngle, int position) {
        float[] floats = getCoordinate(firstLineLength, startAngel, sweepAngle);
        setLinePosition(floats);
        // Stored only after setLinePosition, which compares the new point against the previous
        // slice's x.
        this.lineXPosition=floats[0];//X坐标
        canvas.drawLine(point[0], point[1], floats[0], lineYPosition, linePaint);
        // point[2] is the cosine sign at the slice middle: negative on the left half, so the line
        // runs to x = 0; otherwise it runs to the right edge.
        int dx = point[2] < 0 ? 0 : width;
        canvas.drawLine(floats[0], lineYPosition, dx, lineYPosition, linePaint);
        drawText(canvas, values[position], lineYPosition, point[2], 1);//绘制值
        drawText(canvas, typeNames[position], lineYPosition, point[2], -1);//绘制名称
    }

    //生成项目名称和值得显示位置，支持各种特殊情况
    private void setLinePosition(float[] floats) {
        boolean xFlag=lineXPosition > cx && floats[0] > cx || lineXPosition < cx && floats[0] < cx;
        boolean yFlag=lineYPosition > cy && floats[1] > cy || lineYPosition < cy && floats[1] < cy;
        // A label stays at its natural y unless a previous label exists (lineXPosition not 0) in
        // the same quadrant around the center.
        if (lineXPosition == 0 || !xFlag || !yFlag) {
            lineYPosition = floats[1];
            return;
        }
        // On the right half, later slices lie lower, so a clash pushes the line down by three text
        // sizes. With textSize 30, a previous y of 200 and a new y of 220, the gap 20 < 60 gives
        // 290. The left half mirrors this upward.
        if (floats[0] > width / 2.0F) {
            if (floats[1] <= lineYPosition || floats[1] - lineYPosition < textSize*2) {
                lineYPosition += textSize*3;
            } else {
                lineYPosition = floats[1];
            }
        } else {
            if (floats[1] >= lineYPosition || lineYPosition - floats[1] < textSize*2) {
                lineYPosition -= textSize*3;
            } else {
                lineYPosition = floats[1];
            }
        }
    }

    private void drawPoint(Canvas canvas, float startAngel, float sweepAngel, int position) {
        float[] floats = getCoordinate(circlePadding, startAngel, sweepAngel);
        canvas.drawCircle(floats[0], floats[1], circleRadius, circlePaint);
        drawLine(canvas, floats, startAngel, sweepAngel, position);
    }

    private float[] getCoordinate(float r, float start, float sweep) {
        // Uses the middle angle of the slice, measured from 3 o'clock and growing clockwise as in
        // drawArc, at distance chartRadius + r from the center.
        double angel = start + sweep / 2;
        float x = (float) (cx + Math.cos(DEGREE * angel) * (chartRadius + r));
        float y = (float) (cy + Math.sin(DEGREE * angel) * (chartRadius + r));
        // When the cosine is exactly 0 this is NaN, which fails every comparison, so such labels
        // go on the right.
        float flag = (float) (Math.cos(DEGREE * angel) / Math.abs(Math.cos(DEGREE * angel)));
        return new float[]{x, y, flag};
    }

    //绘制汉字及数值
    private void drawText(Canvas canvas, String text, float y, float flag, int positive) {
        float x = 0;
        // Right-aligned against the width unless the point lies on the left half.
        if (!(flag < 0)) {
            float dis = textPaint.measureText(text);
            x = width - dis;
        }
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The value's baseline is lifted by the descent so it sits above the line, and the name's
        // baseline is lowered by the ascent so it hangs below it.
        canvas.drawText(text, x, positive < 0 ? y + Math.abs(fontMetrics.top) : y - Math.abs(fontMetrics.bottom), textPaint);
    }

    public void setData(String names[], String values[]) {
        this.typeNames = names;
        this.values = values;
        plusValues = new String[values.length];
        for (int i = 0; i < plusValues.length; i++) {
            // Each value must parse as a BigDecimal, or totalValue throws NumberFormatException
            // during drawing.
            plusValues[i] =this.values[i].replace("-","");
        }
        requestLayout();
        invalidate();
    }

    private void totalValue() {
        totalValue = new BigDecimal(0);
        for (String v : plusValues) {
            totalValue = totalValue.add(new BigDecimal(v));
        }
    }

    //根据值计算偏移的角度
    private double valueToDegree(String value) {
        // Rounded to two decimals. With a zero total every slice but the last gets no angle.
        if (totalValue.signum() == 0) {
            return 0;
        }
        // Value 1 of total 3 gives 120.00, and 1 of total 7 gives 51.43.
        return new BigDecimal(value)
                .multiply(new BigDecimal(360))
                .divide(totalValue, 2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width comes from the spec size in any mode, and the height ignores the spec.
        width = MeasureSpec.getSize(widthMeasureSpec);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        int textHeight = (int) (Math.abs(fontMetrics.bottom) + Math.abs(fontMetrics.top)) + 1;//加1是为了矫正误差
        // Adds the ring's outer diameter, the leader length, two text lines, the offset and a
        // margin of two text sizes.
        height = chartRadius * 2 + chartWidth + firstLineLength + textHeight * 2 + arcOffset + textSize * 2;
        setMeasuredDimension(width, height);
    }
}
