/*
 * Draws a text view as a filled circle with an outline ring, used as a counter badge: it hides
 * itself when the text is blank or "0" and shows "99+" above 99. The colors are given as strings
 * parsed by Color.parseColor and the ring width in dp, and draw reads all of them on each pass.
 */
package com.bravenex.bravenex.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

public class CircularTextView extends AppCompatTextView {

    /**
     * Ring width in pixels; at zero the inner circle covers the outer one fully and no ring shows.
     */
    private float strokeWidth=0;
    private int solidColor,strokeColor;

    public CircularTextView(Context context) {
        super(context);
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The larger side sets the diameter, so a 40x30 view gets radius 20 and is resized to 40x40.
     * The outer circle is painted in the stroke color, then a circle strokeWidth smaller in the
     * solid color, leaving a ring, and the text is drawn on top.
     */
    @Override
    public void draw(Canvas canvas) {

        Paint innerPaint = new Paint();
        innerPaint.setColor(solidColor);
        innerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint outerPaint = new Paint();
        outerPaint.setColor(strokeColor);
        outerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        int height = this.getHeight();
        int width = this.getWidth();
        height = height > width ? height : width;
        int radius = height / 2;
        // The sizes are set only while the view is not square yet, since each set asks for a new
        // layout and another draw.
        if (this.getWidth() != this.getHeight()) {
            this.setHeight(height);
            this.setWidth(height);
        }
        canvas.drawCircle(radius, radius, radius, outerPaint);
        canvas.drawCircle(radius, radius, radius - strokeWidth, innerPaint);
        super.draw(canvas);
        // Text that trims to empty or "0" hides the view after drawing; any other text shows it.
        if(!this.getText().toString().trim().equalsIgnoreCase("") && !this.getText().toString().trim().equalsIgnoreCase("0")) {
            this.setVisibility(View.VISIBLE);
        }
        else {
            this.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Zero hides the badge and keeps its old text; 150 shows "99+", 7 shows "7", and negative
     * values are shown as they are.
     */
    public void setNotificationText(int number) {
        if(number==0){
            this.setVisibility(View.INVISIBLE);
        }
        else if(number>99){
            this.setText("99+");
            this.setVisibility(View.VISIBLE);
        }
        else {
            this.setText(String.valueOf(number));
            this.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Converts dp to pixels with the screen density: 2 dp at density 3.0 gives 6 px.
     */
    public void setStrokeWidth(int dp) {
        float scale = this.getContext().getResources().getDisplayMetrics().density;
        strokeWidth=dp*scale;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it can't read.
     */
    public void setStrokeColor(String strokeColor) {
        this.strokeColor= Color.parseColor(strokeColor);
    }

    public void setSolidColor(String solidColor) {
        this.solidColor=Color.parseColor(solidColor);
    }
}
