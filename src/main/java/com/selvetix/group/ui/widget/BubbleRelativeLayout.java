package com.selvetix.group.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

/**
 * The container of BubblePopupWindow: draws a rounded white bubble behind its children with a
 * small triangular leg on one side, pointing at the anchor. The padding leaves room for the leg.
 */
public class BubbleRelativeLayout extends RelativeLayout {

    /**
     * The side the leg sticks out of.
     */
    public enum BubbleLegOrientation {
        TOP, LEFT, RIGHT, BOTTOM, NONE
    }

    private static final int BUBBLE_COLOR = Color.WHITE;
    private static final int SHADOW_COLOR = 0x33000000;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path bubblePath = new Path();
    private final RectF bodyRect = new RectF();
    private final float legSize;
    private final float cornerRadius;

    private BubbleLegOrientation legOrientation = BubbleLegOrientation.NONE;
    /**
     * Where the leg's middle sits along its side, measured from the left (TOP/BOTTOM) or the top
     * (LEFT/RIGHT) of the view.
     */
    private float legOffset;

    public BubbleRelativeLayout(Context context) {
        this(context, null);
    }

    public BubbleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        legSize = dp(8);
        cornerRadius = dp(4);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(BUBBLE_COLOR);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(1));
        strokePaint.setColor(SHADOW_COLOR);
        setWillNotDraw(false);
        int padding = Math.round(legSize);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * @param orientation the side the leg points out of
     * @param bubbleOffset where the leg's middle sits along that side, in pixels
     */
    public void setBubbleParams(BubbleLegOrientation orientation, float bubbleOffset) {
        legOrientation = orientation == null ? BubbleLegOrientation.NONE : orientation;
        legOffset = bubbleOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) {
            super.onDraw(canvas);
            return;
        }
        float half = legSize / 2f;
        bodyRect.set(half, half, width - half, height - half);
        bubblePath.reset();
        bubblePath.addRoundRect(bodyRect, cornerRadius, cornerRadius, Path.Direction.CW);

        float min = half + cornerRadius + legSize;
        switch (legOrientation) {
            case TOP: {
                float x = clamp(legOffset, min, width - min);
                bubblePath.moveTo(x - legSize, bodyRect.top);
                bubblePath.lineTo(x, 0);
                bubblePath.lineTo(x + legSize, bodyRect.top);
                bubblePath.close();
                break;
            }
            case BOTTOM: {
                float x = clamp(legOffset, min, width - min);
                bubblePath.moveTo(x - legSize, bodyRect.bottom);
                bubblePath.lineTo(x, height);
                bubblePath.lineTo(x + legSize, bodyRect.bottom);
                bubblePath.close();
                break;
            }
            case LEFT: {
                float y = clamp(legOffset, min, height - min);
                bubblePath.moveTo(bodyRect.left, y - legSize);
                bubblePath.lineTo(0, y);
                bubblePath.lineTo(bodyRect.left, y + legSize);
                bubblePath.close();
                break;
            }
            case RIGHT: {
                float y = clamp(legOffset, min, height - min);
                bubblePath.moveTo(bodyRect.right, y - legSize);
                bubblePath.lineTo(width, y);
                bubblePath.lineTo(bodyRect.right, y + legSize);
                bubblePath.close();
                break;
            }
            default:
                break;
        }
        canvas.drawPath(bubblePath, fillPaint);
        canvas.drawRoundRect(bodyRect, cornerRadius, cornerRadius, strokePaint);
        super.onDraw(canvas);
    }

    private static float clamp(float value, float min, float max) {
        if (max < min) {
            return (min + max) / 2f;
        }
        return Math.max(min, Math.min(max, value));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
