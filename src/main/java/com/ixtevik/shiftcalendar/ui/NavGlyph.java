/*
 * Draws one of five stroked line icons, chosen by the int given at construction, on a 24 by 24
 * design grid scaled to the view's size. Strokes are 1.8 grid units wide with round caps and
 * joins, in the color from setColor, which triggers a redraw.
 */
package com.ixtevik.shiftcalendar.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class NavGlyph extends View {
    private final int type;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = 0xFF63758D;

    public NavGlyph(Context context, int type) {
        super(context);
        this.type = type;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    private void line(Canvas c, float x1, float y1, float x2, float y2) {
        c.drawLine(x1, y1, x2, y2, paint);
    }

    private void rect(Canvas c, float l, float t, float r, float b, float radius) {
        c.drawRoundRect(new RectF(l, t, r, b), radius, radius, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Each axis is scaled separately, so a non-square view stretches the icon; a 48 by 48 px
        // view doubles every coordinate and the stroke width.
        canvas.scale(getWidth() / 24f, getHeight() / 24f);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Style is set back to STROKE on every draw because some cases end in FILL. Type 0 is a
        // framed box with a top bar, two upright tabs and four filled squares; 1 is a circle with
        // two hands and five dots; 2 is a tall box with a top tab, two lines and a check mark; 3
        // is two rings with spokes; any other value is a 2 by 2 grid of rounded squares.
        switch (type) {
            case 0:
                rect(canvas, 3, 4, 21, 21, 2.6f);
                line(canvas, 3.5f, 9, 20.5f, 9);
                line(canvas, 8, 2.5f, 8, 6.5f);
                line(canvas, 16, 2.5f, 16, 6.5f);
                paint.setStyle(Paint.Style.FILL);
                rect(canvas, 6, 12, 9, 15, 1f);
                rect(canvas, 11, 12, 14, 15, 1f);
                rect(canvas, 16, 12, 19, 15, 1f);
                rect(canvas, 6, 17, 9, 19, 1f);
                break;
            case 1:
                canvas.drawCircle(12, 12, 9, paint);
                line(canvas, 12, 5.5f, 12, 12);
                line(canvas, 12, 12, 16, 14.5f);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12, 12, 1.3f, paint);
                canvas.drawCircle(12, 4, 1.15f, paint);
                canvas.drawCircle(20, 12, 1.15f, paint);
                canvas.drawCircle(12, 20, 1.15f, paint);
                canvas.drawCircle(4, 12, 1.15f, paint);
                break;
            case 2:
                rect(canvas, 5, 4.5f, 19, 22, 2f);
                rect(canvas, 9, 2.5f, 15, 6.5f, 1.5f);
                line(canvas, 8, 10, 16, 10);
                line(canvas, 8, 13.5f, 16, 13.5f);
                line(canvas, 8, 17, 10, 19);
                line(canvas, 10, 19, 15.5f, 15.5f);
                break;
            case 3:
                canvas.drawCircle(12, 12, 6.5f, paint);
                canvas.drawCircle(12, 12, 2.3f, paint);
                // Eight spokes 45 degrees apart run from radius 7.4 to 10.3 around the centre; i =
                // 2 gives sin 1, a spoke straight down from y 19.4 to 22.3, since canvas y grows
                // downward.
                for (int i = 0; i < 8; i++) {
                    double angle = Math.PI * i / 4.0;
                    float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
                    line(canvas, 12 + cos * 7.4f, 12 + sin * 7.4f, 12 + cos * 10.3f, 12 + sin * 10.3f);
                }
                break;
            default:
                rect(canvas, 3, 3, 10.5f, 10.5f, 1.8f);
                rect(canvas, 13.5f, 3, 21, 10.5f, 1.8f);
                rect(canvas, 3, 13.5f, 10.5f, 21, 1.8f);
                rect(canvas, 13.5f, 13.5f, 21, 21, 1.8f);
        }
        canvas.restore();
    }
}
