/*
 * Draws a small icon of an upward arrow with its stem above an open tray holding two horizontal
 * bars. Every path and paint is derived in the constructor from the single size argument, so
 * onDraw only replays the paths and onMeasure reports the minimum size computed there. setColors
 * recolors the bars and arrow and forces a redraw, while the tray keeps its resource color.
 */
package com.calderex.leadscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class UIDataSyncIndicator extends View
{
  private float arrowHalfWidth;
  private float arrowLength;
  private Paint arrowPaint;

  private Paint trayPaint;
  private Paint dataPaint;

  private float strokeWidth;

  private float gapWidth;
  private float lineWidth;

  private float size;
  private float unit;
  private float tabHeight;

  private Path arrowPath;
  private Path stemPath;
  private Path barsPath;
  private Path trayPath;

  private float totalWidth;
  private float totalHeight;

  public UIDataSyncIndicator(Context context, float size)
  {
    super(context, null);

    this.size = size;

    // All geometry scales from size; for size 39, unit is 3, tabHeight 7.8, arrowLength 13,
    // arrowHalfWidth 5.2, gapWidth 2 and lineWidth 1.
    this.unit = this.size / 13;
    this.tabHeight = this.size / 5;
    this.arrowLength = this.size / 3;
    this.arrowHalfWidth = (float) (this.arrowLength / 2.5);
    this.strokeWidth = this.unit;
    this.gapWidth = (float)(this.unit / 1.5);

    this.lineWidth = this.unit / 3;

    // arrowPaint gets no color here, so it draws in Paint's default black until setColors runs.
    this.arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.arrowPaint.setStyle(Paint.Style.STROKE);
    this.arrowPaint.setStrokeWidth(this.strokeWidth);

    this.trayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.trayPaint.setStyle(Paint.Style.STROKE);
    this.trayPaint.setStrokeWidth(this.unit);
    this.trayPaint.setColor(BaseApplication.getColorCompat(context, R.color.tray));
    
    this.dataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.dataPaint.setStyle(Paint.Style.STROKE);
    this.dataPaint.setStrokeWidth(this.lineWidth);
    this.dataPaint.setColor(BaseApplication.getColorCompat(context, R.color.data));
    
    float x;
    float y;
    
    // The arrow's x is midway across the tray's outer span, (39 + 3) / 2 = 21 for size 39, and
    // stemBottom lands at 3 × 1.7 + 13 = 18.1.
    x = (this.size + this.unit) / 2;
    y = (float)(this.strokeWidth * 1.7 + this.arrowLength);
    
    float stemBottom = y;
    float stemTop = this.strokeWidth;

    this.arrowPath = new Path();
    // The head is a chevron whose arms drop arrowHalfWidth below the tip; the tip sits one stroke
    // width down so its stroke is not clipped at the top edge.
    this.arrowPath.moveTo(x - this.arrowHalfWidth, stemTop + this.arrowHalfWidth);
    this.arrowPath.lineTo(x, stemTop);
    this.arrowPath.lineTo(x + this.arrowHalfWidth, stemTop + this.arrowHalfWidth);

    this.stemPath = new Path();
    this.stemPath.moveTo(x, stemTop);
    // The stem stops three line widths short of stemBottom, at 15.1 for size 39, leaving a gap
    // above the tray.
    this.stemPath.lineTo(x, stemBottom - (this.lineWidth * 3));

    // The tray's base sits gapWidth plus half a unit below stemBottom, 18.1 + 2 + 1.5 = 21.6 for
    // size 39, and its walls rise tabHeight to 13.8.
    y = stemBottom + this.gapWidth + (this.unit / 2);
    float trayTop = y - this.tabHeight;
    float trayBottom = y;
    
    // Half-unit offsets keep the tray's unit-wide stroke, which is centered on the path, inside
    // the view.
    float trayLeft = this.unit / 2;
    float trayRight = this.size + (this.unit / 2);

    this.trayPath = new Path();
    this.trayPath.moveTo( trayLeft, trayTop);
    this.trayPath.lineTo( trayLeft, trayBottom);
    this.trayPath.lineTo( trayRight, trayBottom);
    this.trayPath.lineTo( trayRight, trayTop);

    // The bars are inset a tenth of size from each wall; the first lies one unit above the tray
    // base and the second two line widths higher, at 18.6 and 16.6 for size 39.
    trayLeft += this.size / 10;
    trayRight -= this.size / 10;
    y = trayBottom - this.unit;
   
    this.barsPath = new Path();
    this.barsPath.moveTo(trayLeft, y);
    this.barsPath.lineTo(trayRight, y);

    y = y - (this.lineWidth * 2);
   
    this.barsPath.moveTo(trayLeft, y);
    this.barsPath.lineTo(trayRight, y);

    // The width is measured from the tray's right wall, not from the inset bars.
    this.totalWidth = trayRight + (this.size / 10) + (this.unit / 2);
    this.totalHeight = trayBottom + (this.unit / 2);

    // These minimums are the only size onMeasure reports. For size 39 that is 42 by 23 pixels
    // after truncation.
    this.setMinimumWidth((int)this.totalWidth);
    this.setMinimumHeight((int)this.totalHeight);
  }

  public void setColors(int dataColor, int arrowColor)
  {
    this.dataPaint.setColor(dataColor);
    this.arrowPaint.setColor(arrowColor);

    this.invalidate();
  }
  
  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    // The tray is drawn first, then the arrow and stem, then the bars on top.
    canvas.drawPath(this.trayPath, this.trayPaint);

    canvas.drawPath(this.arrowPath, this.arrowPaint);
    canvas.drawPath(this.stemPath, this.arrowPaint);

    canvas.drawPath(this.barsPath, this.dataPaint);
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The measure specs are ignored; the suggested minimum is the minimum set in the constructor,
    // or the background's size if that is larger.
    setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
  }
}
