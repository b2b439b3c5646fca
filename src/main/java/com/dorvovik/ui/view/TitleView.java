/*
 * Draws a title bar from the back forward: a fill colour, an optional background bitmap tiled
 * across the width, an optional title image, a row with an optional icon followed by the title
 * text, and an optional thin bar along the bottom edge. measureHeight stacks the same pieces and
 * reads the text paint's font metrics. So setTextProperty and the bitmap setters should run before
 * measuring if the measured size is to match what onDraw paints. The setters only store values and
 * do not themselves request a new layout or redraw.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.dorvovik.ui.AnchorHelper;
import com.dorvovik.ui.TextProperties;

public class TitleView
    extends View
{
    Bitmap titleIcon = null;
    Bitmap titleImage = null;
    Bitmap titleBackgroundImage = null;

    int titleTextColor = 0xffffffff;
    int titleBackgroundColor = 0xffffffff;
    /**
     * The default 0xffffffff equals -1, which onDraw treats as no bottom bar, so the bar appears
     * only after setBottomBarColor picks another colour.
     */
    int bottomBarColor = 0xffffffff;

    /**
     * Shared by measureHeight and onDraw: its size and typeface decide both the measured text
     * height and the drawn glyphs.
     */
    Paint textPaint;

    int titleImageAnchor = 20;

    CharSequence titleText = null;

    public TitleView(Context context)
    {
        super(context);
        textPaint = new Paint();
        textPaint.setColor(titleTextColor);
        textPaint.setAntiAlias(true);
    }

    /**
     * Copies colour, typeface and size into textPaint; a new size changes what measureHeight
     * returns on the next measure pass.
     */
    public void setTextProperty(TextProperties tp)
    {
        titleTextColor = tp.getTextColor();
        textPaint.setColor(tp.getTextColor());
        textPaint.setTypeface(tp.getFontFace());
        textPaint.setTextSize(tp.getPointSize());
    }

    // Handle Measuring
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    // Determine the width
    private int measureWidth(int measureSpec)
    {
        // Fixed preferred width, used as is under UNSPECIFIED and capped by the spec size under
        // AT_MOST.
        int preferred = 200;
        return getMeasurement(measureSpec, preferred);
    }

    // Determine the height
    private int measureHeight(int measureSpec)
    {
        int preferred = 0;
        // Icon and text share one row, so the row takes the taller of the two; the title image
        // stacks above it, padding is added, and a taller background tile raises the total.
        // Example: text 20, icon 32, image 40, padding 4+4 gives 80; a 100-pixel tile makes it
        // 100.
        if (titleText != null && titleText.length() > 0)
        {
            Paint.FontMetrics fp = textPaint.getFontMetrics();
            preferred = (int)(fp.descent - fp.ascent);
        }
        if (titleIcon!=null && titleIcon.getHeight()>preferred)
        {
            preferred = titleIcon.getHeight();
        }
        if (titleImage!=null)
        {
            preferred += titleImage.getHeight();
        }
        preferred += getPaddingTop() + getPaddingBottom();

        if ( this.titleBackgroundImage != null && this.titleBackgroundImage.getHeight() > preferred )
        {
            preferred = this.titleBackgroundImage.getHeight();
        }
        return getMeasurement(measureSpec, preferred);
    }

    // Determine the size of the view
    private int getMeasurement(int measureSpec, int preferred)
    {
        int specSize = MeasureSpec.getSize(measureSpec);
        int measurement = 0;

        // EXACTLY takes the spec size, AT_MOST the smaller of preferred and spec (preferred 80
        // with AT_MOST 60 gives 60), and UNSPECIFIED takes preferred.
        switch(MeasureSpec.getMode(measureSpec))
        {
        case MeasureSpec.EXACTLY:
            // This means the size of this view has been given.
            measurement = specSize;
            break;
        case MeasureSpec.AT_MOST:
            // Take the minimum of the preferred size and what we were told to be.
            measurement = Math.min(preferred, specSize);
            break;
        default:
            measurement = preferred;
            break;
        }

        return measurement;
    }

    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(titleBackgroundColor);

        // yF is the running x position (left padding, then past the icon) and yP the running top
        // of the icon and text row.
        int yF = getPaddingLeft();
        int yP = getPaddingTop();
        if (titleBackgroundImage!=null)
        {
            for ( int i = 0 ; i < getWidth() ; i += titleBackgroundImage.getWidth() )
            {
                // Tiles start at x 0 and y 0, ignoring padding; the last tile is cut off at the
                // right edge when the width is not a multiple of the tile width.
                canvas.drawBitmap(this.titleBackgroundImage, i, 0, null);
            }
        }
        if (titleImage!=null)
        {
            // The anchor, the usable width and the image width go to AnchorHelper for the x
            // offset; the image sits at y 0 whatever the top padding, and the row below moves down
            // by its height.
            int xx =  getPaddingLeft() +
                AnchorHelper.getPositionLeft(
                    titleImageAnchor,
                    getWidth() - getPaddingRight(),
                    titleImage.getWidth());
            canvas.drawBitmap(titleImage, xx, 0, null);

            yP += titleImage.getHeight();
        }

        if (titleIcon!=null)
        {
            canvas.drawBitmap(titleIcon, yF, yP, null);

            yF += titleIcon.getWidth();
        }

        // The bar is 3 pixels tall and drawn before the text, so text that reaches the bottom edge
        // is painted over it.
        if ( bottomBarColor != -1 )
        {
            Paint p = new Paint();
            p.setColor(bottomBarColor);
            canvas.drawRect(0,getHeight()-3, getWidth(), getHeight(), p);
        }

        if (titleText!=null && titleText.length()>0)
        {
            // Font ascent is negative, so subtracting it puts the top of the text at yP; x starts
            // after the icon.
            canvas.drawText(this.titleText.toString(), yF, yP - textPaint.ascent(), textPaint);
        }
    }

    public int getBackgroundImageAnchor()
    {
        return titleImageAnchor;
    }

    public CharSequence getText()
    {
        return titleText;
    }

    public void setBackgroundImageAnchor(int anchor)
    {
        this.titleImageAnchor = anchor;
    }

    public void setBackgroundTile(Bitmap image)
    {
        titleBackgroundImage = image;
    }

    public void setBottomBarColor(int color)
    {
        bottomBarColor = color;
    }

    public void setText(CharSequence str)
    {
        titleText = str;
    }

    public void setTitleBackgroundColor(int color)
    {
        titleBackgroundColor = color;
    }

    public void setTitleIcon(Bitmap bmp)
    {
        this.titleIcon = bmp;
    }

    public void setTitleImage(Bitmap bmp)
    {
        this.titleImage = bmp;
    }

}
