/*
 * Draws a circular progress ring whose filled arc runs clockwise from the top for currentDegrees,
 * with the remainder drawn in the unfilled paint. onMeasure makes the view square and derives the
 * ring diameter. onSizeChanged then sets the arc bounds and stroke widths from the height, and
 * onDraw uses those values plus two short white tick marks: one at the top and one at the end of
 * the filled arc. So onDraw depends on the measure and size passes having already run.
 */
package com.briratec.app.android.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;

@SuppressLint("NewApi")
public class RingCounterView extends View {

    private final Paint filledRingPaint;
    private final Paint unfilledRingPaint;
    private int diameter;
    /**
     * Filled sweep in degrees; starts at a quarter of the ring.
     */
    private int currentDegrees = 90;

    /**
     * Radius and offset together give the 1.5 px of padding returned by getShadowPadding.
     */
    private final float SHADOW_RADIUS = 0.5f;
    private final float SHADOW_OFFSET = -1f;

    private final RectF ringRectF;

    private final Paint tickPaint;


    public RingCounterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.filledRingPaint = new Paint();
        this.filledRingPaint.setStyle(Style.STROKE);
        this.filledRingPaint.setAntiAlias(true);

        this.unfilledRingPaint = new Paint();
        this.unfilledRingPaint.setColor(getResources().getColor(R.color.unfilled_ring_color));
        this.unfilledRingPaint.setStyle(Style.STROKE);
        this.unfilledRingPaint.setAntiAlias(true);

        // Software layer for the unfilled ring
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !"acer".equals(BuildConfig.FLAVOR) ) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, this.unfilledRingPaint);
        }

        unfilledRingPaint.setShadowLayer(SHADOW_RADIUS, SHADOW_OFFSET, SHADOW_OFFSET,
                getResources().getColor(R.color.shadow));

        this.ringRectF = new RectF(0, 0, 0, 0);

        this.tickPaint = new Paint();
        this.tickPaint.setColor(Color.rgb(255,255,255));
        this.tickPaint.setAntiAlias(true);

        invalidate();
    }

    public void setDegreesFilled(int degrees) {
        if (degrees != this.currentDegrees) {
            // Values of 360 or more are clamped to 360; smaller values, including negatives, are
            // stored unchanged.
            if(degrees < 360) {
                this.currentDegrees = degrees;
            } else {
                this.currentDegrees = 360;
            }
            invalidate();
        }
    }

    /**
     * Changes only the paint and does not call invalidate, so the new color appears on the next
     * redraw.
     */
    public void setColor(int r, int g, int b){
        this.filledRingPaint.setColor(Color.rgb(r, g, b));
    }

    public void setColor(int color){
        this.filledRingPaint.setColor(color);
    }

    public void setUnfilledRingColor(int color) {
        this.unfilledRingPaint.setColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Forces a square using the smaller measured side. For example, 200 by 300 gives size 200
        // and diameter (int) 198.5 = 198.
        int size = Math.min(widthSize, heightSize);

        float shadowPadding = this.getShadowPadding();

        this.diameter = (int) (size - shadowPadding);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The stroke is 6.6% of height, e.g. 13.2 px at 200 px. Bounds are inset by half a stroke
        // so the arc stays inside, giving left 8.1 and right 191.4.
        float strokeSize = getHeight() * 0.066f;
        float shadowPadding = this.getShadowPadding();

        this.ringRectF.left = shadowPadding + strokeSize / 2;
        this.ringRectF.top = shadowPadding + strokeSize / 2;
        this.ringRectF.bottom = this.diameter - strokeSize / 2;
        this.ringRectF.right = this.diameter - strokeSize / 2;

        this.unfilledRingPaint.setStrokeWidth(strokeSize);
        this.filledRingPaint.setStrokeWidth(strokeSize);

        this.tickPaint.setStrokeWidth(strokeSize/3);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Android arc angles run clockwise from three o'clock, so 270 is the top of the ring.
        canvas.drawArc(ringRectF, 270, this.currentDegrees, false, this.filledRingPaint);

        canvas.drawArc(ringRectF, 270 + this.currentDegrees, 360 - this.currentDegrees, false,
                this.unfilledRingPaint);

        // Fixed tick at the top: a vertical line one stroke width long, from the top of the ring
        // toward the center.
        canvas.drawLine((getWidth() / 2), (getHeight() / 2 - diameter/2),
                (getWidth()/2), ((getHeight() / 2 - diameter/2) + filledRingPaint.getStrokeWidth()), tickPaint);

        // Shifting by -90 turns the top-based sweep into the standard angle. At 90 degrees filled
        // the angle is 0, so tailX is diameter/2 and tailY is 0, and the tick starts one stroke
        // width inward from the right edge.
        double angle = Math.toRadians(this.currentDegrees - 90);
        int tailX = (int) ((this.diameter * Math.cos(angle)/2));
        int progressX = (int) (tailX - this.filledRingPaint.getStrokeWidth() * Math.cos(angle));
        int tailY = (int) ((this.diameter * Math.sin(angle)/2));
        int progressY = (int) (tailY - this.filledRingPaint.getStrokeWidth() * Math.sin(angle));
        canvas.drawLine((getWidth() / 2) + progressX, (getHeight() / 2) + progressY,
                (getWidth()/2) + tailX, (getHeight() / 2) + tailY, tickPaint);
    }

    private float getShadowPadding() {
        return SHADOW_RADIUS + Math.abs(SHADOW_OFFSET);
    }

    /**
     * A zero radius turns the shadow layer off; the layout padding from getShadowPadding is
     * unchanged.
     */
    protected void removeShadow() {
        this.unfilledRingPaint.setShadowLayer(0, 0, 0,
                getResources().getColor(R.color.shadow));
    }

    protected int getDiameter() {
        return this.diameter;
    }

    /**
     * Reads the unfilled paint, which matches the filled stroke once onSizeChanged has run; it is
     * 0 before that.
     */
    protected float getStrokeWidth() {
        return this.unfilledRingPaint.getStrokeWidth();
    }

}
