/*
 * Draws a square check box by hand: a filled square coloured by the checked state, a border stroke
 * inset inside it, and a bold check mark glyph when checked. Box size, stroke and padding are
 * fixed in the constructor, and onMeasure reports the minimum sizes set there, so the view is the
 * box plus its padding. drawableStateChanged forces a redraw whenever the state changes.
 */
package com.calderex.leadscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;

/**
 * Custom-drawn check box.
 */
public class UICheckBox extends AppCompatCheckBox
{
   private Paint borderPaint;
   private Paint uncheckedPaint;
   private Paint checkedPaint;
   private Paint markPaint;
   private float size;
   private float checkTextSize;
   private float strokeWidth;
   private float paddingLeft;
   private float paddingTop;
   private float paddingRight;
   private float paddingBottom;

   public UICheckBox (Context context, float size, float strokeWidth,
                      float paddingLeft, float paddingTop,
                      float paddingRight, float paddingBottom)
   {
      super (context, null);

      this.size = size;
      // The mark's text size is 70% of the box, so a 40 px box gets a 28 px mark.
      this.checkTextSize = (float)(size * 0.7);
      this.strokeWidth = strokeWidth;
      this.paddingLeft = paddingLeft;
      this.paddingTop = paddingTop;
      this.paddingRight = paddingRight;
      this.paddingBottom = paddingBottom;

      // The minimum size is the box plus padding, e.g. 40 + 4 + 4 gives 48; the cast drops any
      // fraction.
      setMinimumWidth ((int)(this.size + this.paddingLeft + this.paddingRight));
      setMinimumHeight ((int)(this.size + this.paddingTop + this.paddingBottom));
         
      borderPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
      borderPaint.setColor(BaseApplication.getColorCompat (context, R.color.checkbox_border));
      borderPaint.setStrokeWidth (this.strokeWidth);
      borderPaint.setStyle (Paint.Style.STROKE);

      uncheckedPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
      uncheckedPaint.setColor (BaseApplication.getColorCompat (context, R.color.checkbox_unchecked));
      uncheckedPaint.setStyle (Paint.Style.FILL);

      checkedPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
      checkedPaint.setColor (BaseApplication.getColorCompat (context, R.color.checkbox_checked));
      checkedPaint.setStyle (Paint.Style.FILL);

      markPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
      markPaint.setColor (BaseApplication.getColorCompat(context, R.color.checkbox_checked_mark));
      markPaint.setTextSize (checkTextSize);
      markPaint.setTextAlign (Paint.Align.CENTER);
      markPaint.setTypeface (Typeface.DEFAULT_BOLD);
   } // UICheckBox()

   @Override
   protected void drawableStateChanged()
   {
      super.drawableStateChanged();
      // Invalidating makes onDraw run again, so the fill and mark follow the new checked state.
      invalidate();
   } // drawableStateChanged()

   @Override
   protected void onDraw(Canvas canvas)
   {
      super.onDraw(canvas);

      // The box's top-left corner sits at the padding, and its right and bottom edges lie one box
      // size further.
      float l = paddingLeft;

      float t = paddingTop;
      float b = t + size;
      float r = l + size;

      // The fill is inset by one pixel on each side.
      if (isChecked())
         canvas.drawRect (l + 1, t + 1, r - 1, b - 1, checkedPaint);
      else
         canvas.drawRect (l + 1, t + 1, r - 1, b - 1, uncheckedPaint);

      // Inset the border by half the stroke width so it stays inside the box
      float s = strokeWidth / 2;
      // A 4 px stroke gives s = 2, so the border line runs at l + 2 and its stroke covers l to l +
      // 4.
      canvas.drawRect (l + s, t + s, r - s, b - s, borderPaint);

      // The mark is centred horizontally, and its baseline is one text size below the top inset,
      // e.g. t = 4, s = 1 and a 28 px mark put the baseline at 33.
      if (isChecked())
         // Add a checkmark in the middle
         canvas.drawText ("\u2713", (l + s + r - s) / 2, t + s + checkTextSize, markPaint);
   } // onDraw()

   @Override
   protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
   {
      // The measure specs from the parent are ignored, and the minimum sizes are always reported.
      setMeasuredDimension (getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
   } // onMeasure()

} // class UICheckBox
