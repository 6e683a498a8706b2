/*
 * Draws a row of round-capped vertical bars centred on the view's mid-height, animated from an
 * amplitude between 0 and 1. The constructor reads amplitude, on colour and on state from XML,
 * converts dp sizes to pixels and prepares the stroke paint. onDraw reads the bar arrays that
 * onSizeChanged allocates from the width. Each frame computes a randomized target per bar and
 * eases each stored height toward it; the setters update state and invalidate so the next frame
 * uses it.
 */
package com.cyrerix.continuousspeechrecognitizer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.cyrerix.waveview.resources.R;

public class AudioWaveView extends View {

    /**
     * Reset to the middle bar in onSizeChanged, then replaced by a jittered value on every frame.
     */
    float waveCenter;

    private int    onColor     = Color.BLACK;
    private int    offColor    = Color.GRAY;
    private Boolean isOn       = false;
    private float  amplitudeNormalized = 0; // normalized between 0 and 1

    private int strokeWidthDp = 3;
    private int gapDp = 3;
    private int minHeightDp = 1;
    private int maxHeightDp = 1;

    private float strokeWidthPx;
    private float gapPx;
    private float minHeightPx;
    private float maxHeightPx;
    private Paint paint;

    private float   contentWidth;
    private float   contentHeight;
    private int     barCount;
    private Float[] barHeights;
    private Float[] targetHeights;
    private Float[] history;
    private Boolean decreasing;

    public AudioWaveView(Context context, AttributeSet attr) {
        super(context, attr);
        // The styled array is recycled in the finally block even if reading an attribute throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attr, R.styleable.AudioWaveView, 0,0);
        try {
            amplitudeNormalized = a.getFloat(R.styleable.AudioWaveView_amplitude_normalized, amplitudeNormalized);
            onColor = a.getInteger(R.styleable.AudioWaveView_on_color, onColor);
            isOn = a.getBoolean(R.styleable.AudioWaveView_is_on, isOn);

            applyAttributes();

        } finally {
            a.recycle();
        }

        Resources resources = getResources();

        strokeWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidthDp, resources.getDisplayMetrics());
        gapPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, gapDp, resources.getDisplayMetrics());
        minHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minHeightDp, resources.getDisplayMetrics());
        maxHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeightDp, resources.getDisplayMetrics());

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (isOn){
            paint.setColor(onColor);
        } else {
            paint.setColor(offColor);
        }

        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidthPx);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void applyAttributes() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // gaussian sigma
        // cosine period
        float g = barCount / 16f * (1 + 3 * amplitudeNormalized);
        float p = 10;

        float x = 0;
        float y1;

        float centerY = contentHeight / 2;
        // Full-scale bar length is 1.1 times the content height.
        float maxD = contentHeight * 5.5f / 5;

        // The cosine exponent falls from 12 when silent to 2 at full amplitude, so quiet input
        // gives sharp, narrow peaks; amplitude 0.35 gives 8.5, rounded to 9.
        float c = Math.round(12 - (10 * amplitudeNormalized));

        // barCount / 2 is integer division; the first centre jitters up to p/2 = 5 bars either
        // side and the second up to 2.5.
        waveCenter = (barCount / 2 + ((p / 2) - (float) Math.random() * p));
        float waveCenter2 = (barCount / 2 + ((p / 4) - ((float) Math.random() * p) / 2));

        for (int i = 0; i < barHeights.length; i++) {

            float deviation = i - waveCenter;
            float deviation2 = i - waveCenter2;

            if (isOn) {
                targetHeights[i] =
                    (float) (Math.exp(-Math.pow(deviation2, 2) / (2 * Math.pow(g, 2))) *
                             Math.abs(Math.pow(
                                 (Math.cos((deviation * Math.PI) / p ) + Math.cos((deviation2 * Math.PI) / p )) / 2,
                                 c)));

                // A random factor in [0, 1) makes each bar flicker even at steady amplitude.
                float target = (float) (targetHeights[i] * amplitudeNormalized * maxD * Math.random());

                // Rising bars weight the target 1 to 0.3 and jump most of the way, while falling
                // bars move halfway; old 10 with target 23 gives 20, and old 20 with target 0
                // gives 10.
                if (target > barHeights[i]) {
                    barHeights[i] = (float) ((target + 0.3 * barHeights[i]) / 1.3);
                } else {
                    barHeights[i] = (target + barHeights[i]) / 2;
                }

                // Adding the minimum height keeps a zero bar visible as a dot.
                y1 = barHeights[i] + minHeightPx;

            } else {
                y1 = minHeightPx;
            }

            // Each bar extends y1/2 above and below centerY; x starts at 0 and steps by stroke
            // plus gap.
            canvas.drawLine(x, y1 / 2 + centerY, x, centerY - y1 / 2, paint);
            x += strokeWidthPx + gapPx;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        contentWidth = w - (getPaddingLeft() + getPaddingRight());
        contentHeight = h - (getPaddingTop() + getPaddingBottom());
        // 300 px of content at a 6 px pitch gives 50 bars; a zero width gives empty arrays and
        // nothing is drawn.
        barCount = (int) Math.floor(contentWidth / (gapPx + strokeWidthPx));
        barHeights = new Float[barCount];
        targetHeights = new Float[barCount];
        history = new Float[barCount];

        waveCenter = barCount/2;

        for (int i = 0; i < barCount; i++) {

            float deviation = i - waveCenter;

            // Heights start at the current amplitude; these targets are overwritten on the first
            // frame while on.
            barHeights[i] = amplitudeNormalized;

            targetHeights[i] = (float) Math.abs(1 * Math.exp(-deviation * deviation / (2 * Math.pow(10 * (1f / 2), 2))) * Math.cos((deviation * Math.PI) / 10));
        }

    }

    public void setAmplitudeNormalized(float amplitudeNormalized) {

        if(amplitudeNormalized >= this.amplitudeNormalized){
            decreasing = false;
        } else {
            decreasing = true;
        }

        this.amplitudeNormalized = amplitudeNormalized;

        invalidate();
        requestLayout();
    }

    public void setIsOn(Boolean isOn) {

        this.isOn = isOn;

        // onDraw never sets the colour, so it must change here when the state flips.
        if (isOn){
            paint.setColor(onColor);
        } else {
            paint.setColor(offColor);
        }

        invalidate();
        requestLayout();
    }

    public void setOnColor(int onColor) {

        this.onColor = onColor;

        if (isOn){
            paint.setColor(onColor);
        } else {
            paint.setColor(offColor);
        }

        invalidate();
        requestLayout();
    }
}
