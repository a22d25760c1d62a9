/*
 * Draws a round progress display. onDraw takes a square on the view's smaller side and insets it
 * by half the bar's stroke width. It then fills and outlines a circle there, sweeps the bar
 * clockwise from the top by the stored degrees, and centers the text. Each setter stores its value
 * and calls invalidate, so the next draw shows it. The constructor sets up each paint once, with
 * sizes scaled by screen density.
 */
package de.rensarex.datarush.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress view: a filled circle with its contour, the bar as an arc of the given degrees
 * and a text in the middle.
 */
public class DataRushProgressWheel extends View {

    /**
     * The bar's stroke width also sets the inset of the whole drawing in onDraw, so widening it
     * shrinks the circle too.
     */
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint contourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Refilled by every onDraw rather than allocated per frame.
     */
    private final RectF bounds = new RectF();

    /**
     * Degrees of the bar, 0 to 360.
     */
    private int progress = 0;
    /**
     * Starts empty, so a wheel drawn before setText shows no text.
     */
    private String text = "";

    public DataRushProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        barPaint.setStyle(Paint.Style.STROKE);
        // 20 dp: at density 2 this is 40 px, which gives onDraw an inset of 20 px.
        barPaint.setStrokeWidth(20 * density);
        barPaint.setColor(Color.GREEN);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.LTGRAY);
        contourPaint.setStyle(Paint.Style.STROKE);
        contourPaint.setStrokeWidth(density);
        contourPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(40 * density);
        textPaint.setColor(Color.DKGRAY);
    }

    /**
     * Stored as given. drawArc draws a full ring for a sweep of 360 or more, and runs
     * counterclockwise for a negative one.
     */
    public void setProgress(int degrees) {
        progress = degrees;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setContourColor(int color) {
        contourPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centered on its path, so without this inset half the bar would fall outside
        // the view. With a 40 px stroke in a 400 px view, bounds run from 20 to 380.
        float inset = barPaint.getStrokeWidth() / 2;
        // The smaller side keeps the circle round. The square is anchored at the top left, so a
        // wider view leaves its extra space on the right.
        float size = Math.min(getWidth(), getHeight());
        bounds.set(inset, inset, size - inset, size - inset);

        // The fill is drawn first so that the contour and the bar paint over it.
        canvas.drawOval(bounds, circlePaint);
        canvas.drawOval(bounds, contourPaint);
        // The bar starts at the top and runs clockwise.
        canvas.drawArc(bounds, -90, progress, false, barPaint);

        // Ascent is negative and descent positive, so subtracting half their sum centers the
        // glyphs vertically. With ascent -37 and descent 10 the baseline sits 13.5 px below the
        // center.
        float textY = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.centerX(), textY, textPaint);
    }
}
