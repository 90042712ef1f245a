/*
 * Draws a time label above a seek bar's thumb, on top of the standard seek bar drawing.
 * Construction reads pixel sizes from dimension resources and builds three paints. setCurrentTime
 * stores the label text, and each onDraw places a rounded background, the text and a vertical
 * connector line relative to the thumb's current bounds. Nothing beyond the base seek bar is drawn
 * while there is no thumb or the label is null or empty.
 */
package com.brivofen.android.ottplayer.leanback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.brivofen.android.ottplayer.R;

public class CustomSeekBar extends AppCompatSeekBar {
	
    /**
     * Stroke paint, 3 px wide, for the connector line drawn at the thumb's right edge.
     */
    private Paint linePaint;
	
    /**
     * Text paint for the label: white, with its size taken from the time text dimension.
     */
    private Paint paint;
	
	/**
	 * Fill paint for the rounded label background, in the same color as the line.
	 */
	private Paint rectPaint;

    /**
     * Starts empty, so nothing extra is drawn until setCurrentTime supplies a non-empty value.
     */
    private String currentTime = "";

    private int timeTextSize;
	
	/**
	 * Baseline y of the label text, which is also the reference for the background's top and
	 * bottom.
	 */
	private int timeTextPosition;
	
	/**
	 * Distance the label start is moved left from the thumb's left edge.
	 */
	private int xOffsetToMid;
	
	/**
	 * The four background offsets are measured from the label's start x (left and right) and from
	 * its baseline (top and bottom).
	 */
	private int backgroundLeftOffset;
	
	private int backgroundTopOffset;
	
	private int backgroundRightOffset;
	
	private int backgroundBottomOffset;
	
	private int roundDegree;
	
	private Rect rectangle;

    public CustomSeekBar(Context context) {
        super(context);
        init();
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every size is read as a pixel value. The sizes must load before createTextPaint, because
     * that method reads timeTextSize for the text size.
     */
    private void init() {
		timeTextPosition = getResources().getDimensionPixelSize(R.dimen.seek_time_position);
		timeTextSize = getResources().getDimensionPixelSize(R.dimen.seek_time_text_size);
		backgroundLeftOffset = getResources().getDimensionPixelSize(R.dimen.seek_time_background_left_offset);
		backgroundTopOffset = getResources().getDimensionPixelSize(R.dimen.seek_time_background_top_offset);
		backgroundRightOffset = getResources().getDimensionPixelSize(R.dimen.seek_time_background_right_offset);
		backgroundBottomOffset = getResources().getDimensionPixelSize(R.dimen.seek_time_background_bottom_offset);
		roundDegree = getResources().getDimensionPixelSize(R.dimen.seek_time_background_round_degree);
		xOffsetToMid = getResources().getDimensionPixelSize(R.dimen.seekt_time_x_offset_from_start_to_middle);

        createTextPaint();
        createLinePaint();
		rectangle = new Rect(); 	
		createRectanglePaint();
    }
	
	private void createRectanglePaint() {
		rectPaint = new Paint();
        rectPaint.setColor(getResources().getColor(R.color.seekbar_line_color));
        rectPaint.setLinearText(true);
        rectPaint.setSubpixelText(true);
        rectPaint.setAntiAlias(true);
        rectPaint.setDither(true);
	}

    private void createTextPaint() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.white));
        paint.setTextSize(timeTextSize);
        paint.setLinearText(true);
        paint.setSubpixelText(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    private void createLinePaint() {
        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.seekbar_line_color));
        linePaint.setLinearText(true);
        linePaint.setSubpixelText(true);
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3);
    }

    /**
     * Runs after the base seek bar has drawn, so the background, label and line sit on top of the
     * track and thumb.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Drawable thumb = getThumb();
        if (thumb == null) return;

        // Gives the thumb's left edge when its bounds are as wide as its intrinsic size: bounds
        // 100 to 140 with width 40 give 120 − 20 = 100. The halving is integer division, so an odd
        // width of 41 still subtracts 20.
        float center = thumb.getBounds().exactCenterX() - thumb.getIntrinsicWidth()/2;

        int thumbHeight = thumb.getIntrinsicHeight();
		
		// Measures the text into rectangle even when the label is empty (not when null), but the background
		// below uses fixed dimension offsets, not these bounds.
		if (currentTime != null) rectPaint.getTextBounds(currentTime, 0, currentTime.length(), rectangle); 

        if (!TextUtils.isEmpty(currentTime)) {
			// shift the time label left of the thumb by the configured offset
			float rectCenter = center - xOffsetToMid;
			
			// Default Paint alignment is left, so rectCenter is where the text starts. With center
			// 100 and xOffsetToMid 60, the text begins at x 40 and the background spans from 40
			// minus the left offset to 40 plus the right offset.
			float left = rectCenter-backgroundLeftOffset;
			float top = timeTextPosition-backgroundTopOffset;
			float right =  rectCenter+backgroundRightOffset;
			float bottom = timeTextPosition+backgroundBottomOffset;
			
			// The background is drawn before the text so the text stays visible over it.
			canvas.drawRoundRect(left, top, right, bottom, roundDegree, roundDegree, rectPaint);
		
            canvas.drawText(currentTime, rectCenter, timeTextPosition, paint);

            // With center 100 and width 40, the line sits at x 140 and runs from the thumb's
            // height down to the background's bottom edge.
            float lineX = center + thumb.getIntrinsicWidth();
            canvas.drawLine(lineX, thumbHeight, lineX, timeTextPosition+backgroundBottomOffset, linePaint);
        }
    }


    /**
     * Does not request a redraw, so the new label shows on the next onDraw; a null value draws no
     * label.
     */
    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }
}
