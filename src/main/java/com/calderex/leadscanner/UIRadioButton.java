/*
 * Custom-drawn radio button whose circle size, stroke width and padding are fixed at construction.
 * The constructor derives the minimum size and prepares four paints. onMeasure reports that
 * minimum size, and onDraw paints a filled circle, a border ring and, when checked, a centre dot.
 * drawableStateChanged forces a redraw, so the picture follows the checked state.
 */
package com.calderex.leadscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatRadioButton;

public class UIRadioButton extends AppCompatRadioButton{

    private float paddingLeft;
    private float paddingTop;
    private float paddingRight;
    private float paddingBottom;

    private float buttonSize;
    private float strokeWidth;

    private Paint borderPaint;
    private Paint uncheckedPaint;
    private Paint checkedPaint;
    private Paint checkMarkPaint;

    public UIRadioButton(Context context, float buttonSize, float strokeWidth,
                         float paddingLeft, float paddingTop, float paddingRight, float paddingBottom) {
        super(context, null);
        this.buttonSize = buttonSize;
        this.strokeWidth = strokeWidth;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;

        // The minimum size is the button plus its padding, truncated to int. For example,
        // buttonSize 40 with a padding of 5 on every side gives 50 by 50.
        setMinimumWidth((int)(this.buttonSize + this.paddingLeft + this.paddingRight));
        setMinimumHeight((int)(this.buttonSize + this.paddingTop + this.paddingBottom));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(BaseApplication.getColorCompat(context,R.color.radiobutton_border));
        borderPaint.setStrokeWidth(this.strokeWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        uncheckedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        uncheckedPaint.setColor(BaseApplication.getColorCompat(context,R.color.radiobutton_unchecked));
        uncheckedPaint.setStyle(Paint.Style.FILL);
        checkedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        checkedPaint.setColor(BaseApplication.getColorCompat(context,R.color.radiobutton_checked));
        checkedPaint.setStyle(Paint.Style.FILL);
        checkMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        checkMarkPaint.setColor(BaseApplication.getColorCompat(context,R.color.radiobutton_checked_mark));
        checkMarkPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Without invalidate, toggling the checked state would not repaint the custom circle.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        float left = paddingLeft;
        float top = paddingTop;
        float right = left + buttonSize;
        float bottom = top + buttonSize;
        // The stroke is centred on the radius, so subtracting half the stroke keeps the ring
        // inside buttonSize. With buttonSize 40 and stroke 4, the radius is 18, the fill is drawn
        // at 17, the dot at 3, and the centre is padding plus 20.
        float radius = buttonSize/2 - strokeWidth/2;
        float centerX = (left+right)/2;
        float centerY = (top+bottom)/2;

        if(isChecked()) {
            canvas.drawCircle(centerX, centerY, radius-1, checkedPaint);
        } else {
            canvas.drawCircle(centerX, centerY, radius-1, uncheckedPaint);
        }

        // The border is drawn after the fill so the ring sits on top of it.
        canvas.drawCircle(centerX, centerY, radius, borderPaint);

        if(isChecked()) {
            canvas.drawCircle(centerX, centerY, radius/6, checkMarkPaint);
        }
    }

    @Override
    protected void onMeasure(int widthSpecification, int heightSpecification) {

        // The width and height specs from the parent are ignored, and the suggested minimum set in
        // the constructor is always reported.
        setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());

    }
}
