/*
 * Draws one calendar status icon as a custom view, chosen by an integer type code fixed at
 * construction along with an active flag and a muted color. Before each draw, SWAP, LEAVE, REST
 * and OVERTIME try to copy their quarter of a bitmap atlas. The atlas is cached in a static field,
 * reloaded only when missing or recycled, scaled to the view and greyed out when inactive. Other
 * types, or those four when the atlas cannot be used, fall through to vector routines that place
 * every shape as fractions of the view's shorter side around its centre. All drawing shares one
 * Paint, and each helper resets its style, width and color before use.
 */
package com.ixtevik.shiftcalendar.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.ixtevik.shiftcalendar.R;

public final class WorkStatusGlyph extends View {
    /**
     * Type codes passed to the constructor; onDraw matches NOTE through SHIFT_EVENING and draws
     * any other value, such as 0 or 9, as SHIFT_NIGHT.
     */
    public static final int NOTE = 1;
    public static final int SWAP = 2;
    public static final int LEAVE = 3;
    public static final int REST = 4;
    public static final int OVERTIME = 5;
    public static final int SHIFT_DAY = 6;
    public static final int SHIFT_EVENING = 7;
    public static final int SHIFT_NIGHT = 8;

    /**
     * Saturation 0 renders the atlas cell in grayscale; the filter holds no per-view state, so one
     * instance serves every glyph.
     */
    private static final ColorMatrixColorFilter DESATURATED_ATLAS = desaturatedAtlas();
    /**
     * Decoded atlas shared by all instances; volatile so the unsynchronized fast read in
     * statusAtlas sees a bitmap fully published by another thread.
     */
    private static volatile Bitmap approvedStatusAtlas;

    private static ColorMatrixColorFilter desaturatedAtlas() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0f);
        return new ColorMatrixColorFilter(matrix);
    }

    private final int type;
    private final boolean active;
    /**
     * Color used in place of every active color when active is false.
     */
    private final int muted;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WorkStatusGlyph(Context context, int type, int muted) {
        this(context, type, muted, false);
    }

    public WorkStatusGlyph(Context context, int type, int muted, boolean active) {
        super(context);
        this.type = type;
        this.active = active;
        this.muted = muted;
        // Round caps and joins apply to every later stroke, since all helpers draw with this same
        // paint.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Outline and detail colors: the given color when active, otherwise the muted color from the
     * constructor.
     */
    private int toneColor(int activeColor) {
        return active ? activeColor : muted;
    }

    private int fill(int activeColor) {
        // Inactive fills use a fixed, mostly transparent color (alpha 0x11) rather than muted, so
        // the shape bodies stay faint behind their muted outlines.
        return active ? activeColor : 0x11909aa3;
    }

    private void stroke(float width, int color) {
        // Changes only style, width and color; other paint state, such as a color filter, must
        // already be cleared.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
    }

    private void solid(int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The shorter side keeps glyphs proportional and inside a non-square view; a 120x80 view
        // gives s = 80 centred at (60, 40).
        float size = Math.min(getWidth(), getHeight());
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // When the atlas cell is drawn, the vector routine for the type is skipped entirely.
        if (drawApprovedStatusIcon(canvas)) return;
        if (type == NOTE) note(canvas, centerX, centerY, size);
        else if (type == SWAP) swap(canvas, centerX, centerY, size);
        else if (type == LEAVE) leave(canvas, centerX, centerY, size);
        else if (type == REST) rest(canvas, centerX, centerY, size);
        else if (type == OVERTIME) overtime(canvas, centerX, centerY, size);
        else if (type == SHIFT_DAY) shiftDay(canvas, centerX, centerY, size);
        else if (type == SHIFT_EVENING) shiftEvening(canvas, centerX, centerY, size);
        else shiftNight(canvas, centerX, centerY, size);
    }

    private Bitmap statusAtlas() {
        // First check without the lock, then again inside it, so concurrent first draws decode the
        // resource only once.
        Bitmap cached = approvedStatusAtlas;
        if (cached != null && !cached.isRecycled()) return cached;
        synchronized (WorkStatusGlyph.class) {
            cached = approvedStatusAtlas;
            if (cached == null || cached.isRecycled()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Keeps the bitmap at its file's pixel size instead of scaling for screen density,
                // so the half-width and half-height cell math matches the image.
                options.inScaled = false;
                cached = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ixtevik_status_atlas, options);
                approvedStatusAtlas = cached;
            }
            return cached;
        }
    }

    private boolean drawApprovedStatusIcon(Canvas canvas) {
        // The atlas is a 2x2 grid; pick the cell for this status.
        int column;
        int row;
        if (type == SWAP) {
            column = 1;
            row = 0;
        } else if (type == LEAVE) {
            column = 0;
            row = 0;
        } else if (type == REST) {
            column = 1;
            row = 1;
        } else if (type == OVERTIME) {
            column = 0;
            row = 1;
        } else {
            return false;
        }
        Bitmap atlas = statusAtlas();
        // A failed decode yields null; returning false lets onDraw use the vector routine instead.
        if (atlas == null) return false;
        // Integer division drops an odd last pixel; a 257x200 atlas gives 128x100 cells, leaving
        // column 256 unused.
        int cellWidth = atlas.getWidth() / 2;
        int cellHeight = atlas.getHeight() / 2;
        if (cellWidth <= 0 || cellHeight <= 0) return false;
        Rect source =
            new Rect(column * cellWidth, row * cellHeight,
                (column + 1) * cellWidth, (row + 1) * cellHeight);
        // Inset of 1.5% of the shorter side; a 200x100 view gets a 1.5 px margin on every edge.
        float pad = Math.min(getWidth(), getHeight()) * 0.015f;
        // The target spans the full view minus the margin, so a non-square view stretches the cell
        // rather than centring a square.
        RectF target =
            new RectF(pad, pad, getWidth() - pad, getHeight() - pad);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        // setColor resets alpha to opaque, so the opacity is applied afterwards.
        paint.setAlpha(StatusGlyphTone.opacity(active));
        paint.setColorFilter(active ? null : DESATURATED_ATLAS);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(atlas, source, target, paint);
        // Clears the filter and alpha so later use of the shared paint is not greyed or
        // translucent.
        paint.setColorFilter(null);
        paint.setAlpha(255);
        return true;
    }

    /**
     * Draws a rounded note pad with three text lines and a diagonal pencil with a filled tip.
     */
    private void note(Canvas canvas, float cx, float cy, float s) {
        RectF pad = new RectF(cx-.29f*s, cy-.31f*s, cx+.18f*s, cy+.27f*s);
        solid(fill(0xffffe79b)); canvas.drawRoundRect(pad, .07f*s, .07f*s, paint);
        // The outline is drawn after the fill so it sits on top; this stroke setting also serves
        // the three text lines below.
        stroke(.05f*s, toneColor(0xff5f5b72)); canvas.drawRoundRect(pad, .07f*s, .07f*s, paint);
        float left = cx - .19f*s;
        float line1 = cy - .13f*s;
        canvas.drawLine(left, line1, cx + .07f*s, line1, paint);
        canvas.drawLine(left, cy-.01f*s, cx + .03f*s, cy-.01f*s, paint);
        canvas.drawLine(left, cy+.11f*s, cx - .01f*s, cy+.11f*s, paint);
        // Thicker pencil shaft, with the tip triangle at its upper end filled in the same color.
        stroke(.08f*s, toneColor(0xffe16067));
        canvas.drawLine(cx+.01f*s, cy+.25f*s, cx+.29f*s, cy-.18f*s, paint);
        Path tip = new Path(); tip.moveTo(cx+.29f*s, cy-.18f*s); tip.lineTo(cx+.20f*s, cy-.14f*s); tip.lineTo(cx+.26f*s, cy-.07f*s); tip.close();
        solid(toneColor(0xffe16067)); canvas.drawPath(tip, paint);
    }

    /**
     * Stick figure whose sizes are fractions of s, so callers shrink it by passing a smaller s.
     */
    private void human(Canvas canvas, float cx, float cy, float s, int color) {
        color = toneColor(color);
        solid(color); canvas.drawCircle(cx, cy-.22f*s, .085f*s, paint);
        stroke(.065f*s, color);
        canvas.drawLine(cx, cy-.11f*s, cx, cy+.11f*s, paint);
        canvas.drawLine(cx, cy-.04f*s, cx - .12f*s, cy + .04f*s, paint);
        canvas.drawLine(cx, cy-.04f*s, cx + .12f*s, cy + .04f*s, paint);
        canvas.drawLine(cx, cy+.11f*s, cx - .10f*s, cy + .27f*s, paint);
        canvas.drawLine(cx, cy+.11f*s, cx + .10f*s, cy + .27f*s, paint);
    }

    private void arrow(Canvas canvas, float x1, float y, float x2, float s, int color) {
        stroke(.045f*s, toneColor(color)); canvas.drawLine(x1,y,x2,y,paint);
        float head=x2>x1?1:-1; canvas.drawLine(x2,y,x2-head*.09f*s,y-.065f*s,paint); canvas.drawLine(x2,y,x2-head*.09f*s,y+.065f*s,paint);
    }

    private void swap(Canvas canvas, float cx, float cy, float s) {
        // Two figures at .82 of the size; their head radius becomes about .07s and their stroke
        // width about .053s.
        human(canvas, cx-.23f*s, cy+.025f*s, .82f*s, 0xff3187c8);
        human(canvas, cx+.23f*s, cy+.025f*s, .82f*s, 0xffe58a2d);
        stroke(.052f*s, toneColor(0xff7156c8));
        // Curve over the heads from left to right, with two short strokes meeting at its right
        // end.
        float upperShoulderY = cy-.23f*s;
        Path upper=new Path();
        upper.moveTo(cx-.31f*s, upperShoulderY);
        upper.quadTo(cx, cy-.43f*s, cx+.30f*s, upperShoulderY);
        canvas.drawPath(upper,paint);
        canvas.drawLine(cx+.30f*s, upperShoulderY, cx+.19f*s, cy-.24f*s, paint);
        canvas.drawLine(cx+.30f*s, upperShoulderY, cx+.25f*s, cy-.33f*s, paint);
        stroke(.052f*s, toneColor(0xff258f78));
        // Matching curve under the feet from right to left, with its two short strokes at the left
        // end.
        float lowerShoulderY = cy+.29f*s;
        Path lower=new Path();
        lower.moveTo(cx+.31f*s, lowerShoulderY);
        lower.quadTo(cx, cy+.47f*s, cx-.30f*s, lowerShoulderY);
        canvas.drawPath(lower,paint);
        canvas.drawLine(cx-.30f*s, lowerShoulderY, cx-.19f*s, cy+.28f*s, paint);
        canvas.drawLine(cx-.30f*s, lowerShoulderY, cx-.25f*s, cy+.39f*s, paint);
    }

    private void leave(Canvas canvas, float cx, float cy, float s) {
        // Closed outline: a dome from -.34s to +.34s, then four shallow curves back along its
        // lower edge.
        Path p = new Path();
        p.moveTo(cx-.34f*s, cy-.07f*s); p.quadTo(cx-.29f*s, cy-.38f*s, cx, cy-.38f*s);
        p.quadTo(cx+.29f*s, cy-.38f*s, cx+.34f*s, cy-.07f*s); p.quadTo(cx+.23f*s, cy-.16f*s, cx+.12f*s, cy-.07f*s);
        p.quadTo(cx+.06f*s, cy-.16f*s, cx, cy-.07f*s); p.quadTo(cx-.07f*s, cy-.16f*s, cx-.13f*s, cy-.07f*s);
        p.quadTo(cx-.24f*s, cy-.16f*s, cx-.34f*s, cy-.07f*s); p.close();
        // The same path is filled, then outlined, so the edge stays visible over the fill.
        solid(fill(0xffff8a65)); canvas.drawPath(p, paint); stroke(.047f*s, toneColor(0xffba5940)); canvas.drawPath(p, paint);
        stroke(.06f*s, toneColor(0xff76634e)); canvas.drawLine(cx, cy-.07f*s, cx, cy+.29f*s, paint);
        stroke(.04f*s, toneColor(0xffba5940)); canvas.drawLine(cx, cy-.36f*s, cx, cy-.08f*s, paint);
        solid(toneColor(0xffffc44e)); canvas.drawCircle(cx+.35f*s, cy-.29f*s, .058f*s, paint);
        stroke(.051f*s, toneColor(0xffbf914f)); canvas.drawLine(cx-.38f*s, cy+.34f*s, cx+.38f*s, cy+.34f*s, paint);
    }

    /**
     * Frame of four thick strokes, then a filled head and a bent figure drawn over it in a second
     * color.
     */
    private void rest(Canvas canvas, float cx, float cy, float s) {
        stroke(.083f*s, toneColor(0xff6688b4));
        canvas.drawLine(cx-.30f*s, cy-.21f*s, cx-.18f*s, cy+.15f*s, paint);
        canvas.drawLine(cx-.18f*s, cy+.15f*s, cx+.25f*s, cy+.15f*s, paint);
        canvas.drawLine(cx-.17f*s, cy+.15f*s, cx-.20f*s, cy+.34f*s, paint);
        canvas.drawLine(cx+.23f*s, cy+.15f*s, cx+.27f*s, cy+.34f*s, paint);
        solid(toneColor(0xff7868d8)); canvas.drawCircle(cx-.23f*s, cy-.23f*s, .082f*s, paint);
        stroke(.074f*s, toneColor(0xff7868d8));
        canvas.drawLine(cx-.20f*s, cy-.12f*s, cx-.04f*s, cy+.075f*s, paint);
        canvas.drawLine(cx-.04f*s, cy+.075f*s, cx+.17f*s, cy+.075f*s, paint);
        canvas.drawLine(cx+.17f*s, cy+.075f*s, cx+.32f*s, cy+.18f*s, paint);
        canvas.drawLine(cx-.13f*s, cy-.03f*s, cx+.035f*s, cy-.01f*s, paint);
    }

    /**
     * Eight strokes 45 degrees apart, each from 1.25 to 1.6 times the radius; with r = .19s they
     * run from about .24s to .30s out.
     */
    private void rays(Canvas canvas, float cx, float cy, float radius, float s, int color) {
        stroke(.035f*s, toneColor(color));
        for (int i=0;i<8;i++){ double a=Math.PI*2*i/8f; canvas.drawLine(cx+(float)Math.cos(a)*radius*1.25f, cy+(float)Math.sin(a)*radius*1.25f, cx+(float)Math.cos(a)*radius*1.6f, cy+(float)Math.sin(a)*radius*1.6f, paint);}    }

    private void shiftDay(Canvas canvas, float cx, float cy, float s) {
        // The disc is centred .05s above the view centre, leaving room for the line beneath it.
        float r=.19f*s; solid(toneColor(0xffffc93d)); canvas.drawCircle(cx, cy-.05f*s, r, paint); rays(canvas,cx,cy-.05f*s,r,s,0xffffa000);
        stroke(.055f*s, toneColor(0xff7e6320)); canvas.drawLine(cx-.28f*s, cy+.29f*s, cx+.28f*s, cy+.29f*s, paint);
    }

    private void shiftEvening(Canvas canvas, float cx, float cy, float s) {
        // The rectangle starts at the circle's centre line and reaches below its bottom edge
        // (.31s), covering the lower half and leaving a half disc above the line.
        solid(toneColor(0xffff9d4a)); canvas.drawCircle(cx, cy+.13f*s, .18f*s, paint); solid(active?0xfffff3dc:fill(0xfffff3dc)); canvas.drawRect(cx-.30f*s, cy+.13f*s, cx+.30f*s, cy+.34f*s, paint);
        stroke(.05f*s, toneColor(0xffb6652f)); canvas.drawLine(cx-.31f*s, cy+.13f*s, cx+.31f*s, cy+.13f*s, paint);
        canvas.drawLine(cx-.26f*s, cy+.27f*s, cx-.07f*s, cy+.20f*s, paint); canvas.drawLine(cx+.07f*s, cy+.20f*s, cx+.26f*s, cy+.27f*s, paint);
    }

    private void shiftNight(Canvas canvas, float cx, float cy, float s) {
        Path p=new Path(); p.moveTo(cx+.10f*s, cy-.31f*s);
        // Three cubic curves that end where the path began, filled as one closed shape.
        p.cubicTo(cx-.22f*s, cy-.23f*s, cx-.26f*s, cy+.12f*s, cx+.01f*s, cy+.24f*s);
        p.cubicTo(cx+.25f*s, cy+.34f*s, cx+.36f*s, cy+.06f*s, cx+.24f*s, cy-.02f*s);
        p.cubicTo(cx+.04f*s, cy+.05f*s, cx-.05f*s, cy-.13f*s, cx+.10f*s, cy-.31f*s); solid(toneColor(0xff6656c9)); canvas.drawPath(p,paint);
        // Two small dots to the upper right of the filled shape.
        solid(toneColor(0xffffd65d)); canvas.drawCircle(cx+.27f*s, cy-.24f*s, .035f*s, paint); canvas.drawCircle(cx+.34f*s, cy-.12f*s, .022f*s, paint);
    }

    /**
     * Face radius r sets the hand lengths (.55r up, .46r right); the hub dot and stroke width
     * follow s instead.
     */
    private void clock(Canvas canvas, float cx, float cy, float r, float s) {
        solid(fill(0xfffff4c5)); canvas.drawCircle(cx,cy,r,paint); stroke(.045f*s, toneColor(0xff4f6774)); canvas.drawCircle(cx,cy,r,paint);
        canvas.drawLine(cx,cy,cx,cy-.55f*r,paint); canvas.drawLine(cx,cy,cx+.46f*r,cy+.18f*r,paint); solid(toneColor(0xff4f6774)); canvas.drawCircle(cx,cy,.025f*s,paint); }

    private void overtime(Canvas canvas, float cx, float cy, float s) {
        // Figure on the left built from a head, body, legs and arms; a frame, a small block and a
        // clock follow to its right.
        solid(toneColor(0xff3386ae)); canvas.drawCircle(cx-.22f*s, cy-.20f*s, .078f*s, paint);
        stroke(.077f*s, toneColor(0xff3386ae)); canvas.drawLine(cx-.18f*s, cy-.11f*s, cx-.07f*s, cy+.13f*s, paint);
        canvas.drawLine(cx-.07f*s, cy+.13f*s, cx-.24f*s, cy+.32f*s, paint); canvas.drawLine(cx-.07f*s, cy+.13f*s, cx+.075f*s, cy+.32f*s, paint);
        canvas.drawLine(cx-.13f*s, cy-.04f*s, cx+.08f*s, cy+.035f*s, paint); canvas.drawLine(cx+.08f*s, cy+.035f*s, cx+.17f*s, cy-.055f*s, paint);
        stroke(.055f*s, toneColor(0xff927050)); canvas.drawLine(cx+.03f*s, cy+.13f*s, cx+.34f*s, cy+.13f*s, paint); canvas.drawLine(cx+.27f*s, cy+.13f*s, cx+.27f*s, cy+.34f*s, paint);
        // Clock of radius .13s placed at the upper right of the figure.
        solid(toneColor(0xffffb64a)); canvas.drawRect(cx+.13f*s, cy+.055f*s, cx+.23f*s, cy+.125f*s, paint); clock(canvas, cx+.23f*s, cy-.23f*s, .13f*s, s);
        // Two short strokes to the left of the figure.
        stroke(.032f*s, toneColor(0xffe58a2d)); canvas.drawLine(cx-.37f*s, cy-.07f*s, cx-.41f*s, cy-.12f*s, paint); canvas.drawLine(cx-.39f*s, cy+.03f*s, cx-.44f*s, cy+.02f*s, paint);
    }

}
