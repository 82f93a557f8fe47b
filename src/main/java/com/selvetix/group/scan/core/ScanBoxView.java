package com.selvetix.group.scan.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws the scanner's overlay over the camera preview: a dimmed surround, a clear square box with
 * corner marks and a moving scan line, and a tip text under the box.
 */
public class ScanBoxView extends View {

    private static final int MASK_COLOR = 0x66000000;
    private static final int CORNER_COLOR = 0xFF1E90FF;
    private static final long LINE_FRAME_MS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint tipPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect framingRect = new Rect();
    private String tipText = "将二维码放入框内，即可自动扫描";
    private boolean scanLineShown = true;
    private float scanLineTop;
    private final int cornerLength;
    private final int cornerWidth;
    private final int lineStep;

    public ScanBoxView(Context context) {
        super(context);
        cornerLength = dp(20);
        cornerWidth = dp(3);
        lineStep = Math.max(1, dp(2));
        tipPaint.setColor(Color.WHITE);
        tipPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public String getTipText() {
        return tipText;
    }

    public void setTipText(String tipText) {
        this.tipText = tipText == null ? "" : tipText;
        postInvalidate();
    }

    /**
     * Shows or hides the box and the moving line.
     */
    public void setScanLineShown(boolean shown) {
        scanLineShown = shown;
        postInvalidate();
    }

    /**
     * The box in this view's coordinates: a centred square of two thirds of the shorter side,
     * a little above the middle.
     */
    public Rect getFramingRect() {
        int w = getWidth();
        int h = getHeight();
        int side = Math.min(w, h) * 2 / 3;
        int left = (w - side) / 2;
        int top = Math.max(0, (h - side) / 2 - h / 10);
        framingRect.set(left, top, left + side, top + side);
        return framingRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Rect box = getFramingRect();
        int w = getWidth();
        int h = getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, w, box.top, paint);
        canvas.drawRect(0, box.top, box.left, box.bottom, paint);
        canvas.drawRect(box.right, box.top, w, box.bottom, paint);
        canvas.drawRect(0, box.bottom, w, h, paint);

        if (scanLineShown) {
            paint.setColor(CORNER_COLOR);
            drawCorner(canvas, box.left, box.top, 1, 1);
            drawCorner(canvas, box.right, box.top, -1, 1);
            drawCorner(canvas, box.left, box.bottom, 1, -1);
            drawCorner(canvas, box.right, box.bottom, -1, -1);

            if (scanLineTop < box.top || scanLineTop > box.bottom - cornerWidth) {
                scanLineTop = box.top;
            }
            canvas.drawRect(box.left + cornerWidth, scanLineTop, box.right - cornerWidth, scanLineTop + cornerWidth, paint);
            scanLineTop += lineStep;
            postInvalidateDelayed(LINE_FRAME_MS, box.left, box.top, box.right, box.bottom);
        }

        if (tipText.length() > 0) {
            int textWidth = Math.max(1, box.width());
            StaticLayout layout = new StaticLayout(tipText, tipPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            canvas.save();
            canvas.translate(box.left, box.bottom + dp(16));
            layout.draw(canvas);
            canvas.restore();
        }
    }

    private void drawCorner(Canvas canvas, int x, int y, int dx, int dy) {
        canvas.drawRect(Math.min(x, x + dx * cornerLength), Math.min(y, y + dy * cornerWidth),
                Math.max(x, x + dx * cornerLength), Math.max(y, y + dy * cornerWidth), paint);
        canvas.drawRect(Math.min(x, x + dx * cornerWidth), Math.min(y, y + dy * cornerLength),
                Math.max(x, x + dx * cornerWidth), Math.max(y, y + dy * cornerLength), paint);
    }
}
