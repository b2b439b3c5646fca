/*
 * Builds NinePatchDrawable and NinePatch objects from bitmaps drawn in code. The public builders
 * paint either a solid 24x48 bitmap or a 48x48 rounded rectangle with a stroke and an optional
 * drop shadow, scaling dp inputs by the display density. Each builder then passes its bitmap to
 * createNinePatchWithCapInsets. That method and createNinePatch both take their chunk bytes from
 * getByteBuffer, which encodes a single stretchable range per axis as two x and two y div
 * positions.
 */
package com.dorvovik;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchBitmapFactory {
    /**
     * Value written into each of the nine region color slots of the chunk.
     */
    private static final int NO_COLOR = 0x1;

    /**
     * Paints the whole bitmap one color with drawColor, then passes the div values to the chunk
     * builder unchanged.
     */
    public static NinePatchDrawable createBackgroundNinePatch(Resources res, int color) {
        Bitmap bitmap = Bitmap.createBitmap(24, 48, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        c.drawColor(color);

        return createNinePatchWithCapInsets(res, bitmap, 15, 15, 32, 8);
    }

    /**
     * Create NinePatchDrawable with border, fill and drop shadow
     *
     * @param res
     * @param strokeColorDef - stroke color
     * @param strokeWidthDef - stroke width in dp
     * @param cornerRadiusDef - corner radius in dp
     * @param fillColorDef - fill color
     * @param shadowColorDef - shadow color
     * @param shadowWidthDef - shadow radius in dp
     * @param shadowHOffset - horizontal shadow offset in dp
     * @param shadowVOffset - vertical shadow offset in dp
     * @return Drawable
     */
    public static NinePatchDrawable createShadowBorderNinePatch(Resources res, int strokeColorDef, int strokeWidthDef, int cornerRadiusDef, int fillColorDef, int shadowColorDef, int shadowWidthDef, int shadowHOffset, int shadowVOffset) {
        // Density converts dp inputs to pixels; at density 2, a 3 dp stroke becomes 6 px.
        float scale = res.getDisplayMetrics().density;
        final int shadowWidth = 48;
        final int shadowHeight = 48;
        final int capHorizontal = 15;
        final int capVertical = 15;
        final int cornerRadius = Math.round(cornerRadiusDef * scale);
        final int strokeWidth = Math.round(strokeWidthDef * scale);
        final int shadowRadius = Math.round(shadowWidthDef * scale);
        final int hOffset = Math.round(shadowHOffset * scale);
        final int vOffset = Math.round(shadowVOffset * scale);
        // Integer division already floors, so a 5 px stroke gives 2. The stroke is centered on the
        // rectangle edge, so insetting by half its width keeps it inside the bitmap.
        final int strokeLengthPadding = (int)Math.floor(strokeWidth / 2);

        // create stroke color paint
        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColorDef);
        strokePaint.setAntiAlias(false);
        // Anti-aliasing stays off for square corners and is turned on only for rounded ones.
        if (cornerRadius > 0) {
            strokePaint.setAntiAlias(true);
        }

        // fill paint
        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColorDef);
        fillPaint.setAntiAlias(true);
        // The shadow is attached to the fill paint only, so the stroke is drawn without one.
        fillPaint.setShadowLayer(shadowRadius, hOffset, vOffset, shadowColorDef);

        int right = shadowWidth - strokeLengthPadding;
        int bottom = shadowHeight - strokeLengthPadding;

        // Positive offsets shrink the rectangle so the shifted, blurred shadow still fits in the
        // 48 px bitmap; padding 2, radius 4 and offset 3 give right = 46 - 4 - 3 = 39. Zero or
        // negative offsets leave the size unchanged.
        if (hOffset > 0) {
            right = right - shadowRadius - hOffset;
        }

        if (vOffset > 0) {
            bottom = bottom - shadowRadius - vOffset;
        }

        RectF rect = new RectF(strokeLengthPadding, strokeLengthPadding, right,
                bottom);
        Bitmap bitmap = Bitmap.createBitmap(shadowWidth, shadowHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        // The fill is drawn first and the stroke on top of it, so the fill does not cover the
        // border.
        c.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
        c.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);

        // The stretch range on each axis lies between the div positions 15 and 16.
        return createNinePatchWithCapInsets(res, bitmap, capHorizontal, capVertical,
                16, 16);

    }

    /**
     * Create NinePatchDrawable with border and fill
     *
     * @param res
     * @param strokeColorDef - stroke color
     * @param strokeWidthDef - stroke width in dp
     * @param cornerRadiusDef - corner radius in dp
     * @param fillColorDef - fill color
     * @return Drawable
     */
    public static NinePatchDrawable createBorderNinePatch(Resources res, int strokeColorDef, int strokeWidthDef, int cornerRadiusDef, int fillColorDef) {
        float scale = res.getDisplayMetrics().density;

        final int shadowWidth = 48;
        final int shadowHeight = 48;
        final int capHorizontal = 15;
        final int capVertical = 15;
        final int cornerRadius = Math.round(cornerRadiusDef * scale);
        final int strokeWidth = Math.round(strokeWidthDef * scale);
        final int strokeLengthPadding = (int)Math.floor(strokeWidth / 2);

        // create stroke color paint
        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColorDef);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(false);
        if (cornerRadius > 0) {
            strokePaint.setAntiAlias(true);
        }

        // fill paint
        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColorDef);

        RectF rect;
        rect = new RectF(strokeLengthPadding, strokeLengthPadding, shadowWidth - strokeLengthPadding,
                shadowHeight - strokeLengthPadding);

        Bitmap bitmap = Bitmap.createBitmap(shadowWidth, shadowHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        c.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
        c.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);

        // Divs 15 and 33 on both axes leave fixed bands of 15 px at each end of the 48 px bitmap.
        return createNinePatchWithCapInsets(res, bitmap, capHorizontal, capVertical,
                33, 33);
    }

    public static NinePatchDrawable createNinePatchWithCapInsets(Resources res, Bitmap bitmap, int leftPad, int topPad, int width, int height) {
        ByteBuffer currBuff = getByteBuffer(leftPad, topPad, width, height);

        // The chunk's backing array is passed on directly, with a new empty Rect and a null name.
        return new ReactorNinePatchDrawable(res, bitmap, currBuff.array(), new Rect(), null);
    }

    public static NinePatch createNinePatch(Resources res, Bitmap bitmap, int leftPad, int topPad, int width, int height) {
        ByteBuffer currBuff = getByteBuffer(leftPad, topPad, width, height);

        return new NinePatch(bitmap, currBuff.array(), null);
    }


    public static ByteBuffer getByteBuffer(int leftPad, int topPad, int width, int height) {
        // 84 bytes: 4 header bytes, seven zero ints, four div ints and nine color ints (4 + 28 +
        // 16 + 36). The ints are written in the device's native byte order.
        ByteBuffer currBuff = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
        currBuff.put((byte) 1); // header flag
        currBuff.put((byte) 2); // number of x divs
        currBuff.put((byte) 2); // number of y divs
        currBuff.put((byte) 9); // number of colors
        currBuff.putInt(0); // skip
        currBuff.putInt(0); // skip
        currBuff.putInt(0); // skip
        currBuff.putInt(0); // skip
        currBuff.putInt(0); // skip
        currBuff.putInt(0); // skip
        currBuff.putInt(0); // skip

        // x divs
        currBuff.putInt(leftPad);
        // The second div of each pair is the raw width or height argument, used as an end position
        // and not added to the pad.
        currBuff.putInt(width);

        // y divs
        currBuff.putInt(topPad);
        currBuff.putInt(height);

        // region colors
        currBuff.putInt(NO_COLOR);
        currBuff.putInt(NO_COLOR);
        currBuff.putInt(NO_COLOR);
        currBuff.putInt(NO_COLOR);
        currBuff.putInt(NO_COLOR);
        currBuff.putInt(NO_COLOR);
        currBuff.putInt(NO_COLOR);
        currBuff.putInt(NO_COLOR);
        currBuff.putInt(NO_COLOR);
        return currBuff;
    }

}
