/*
 * Draws a centred row of square dot drawables, one per page, with the current page's dot in the
 * active drawable. The dot size comes from a one-dip dimension resource, and each dot is 35 dip
 * wide, matching the view's forced height. Drawables are loaded on attach and can be swapped by
 * overriding the two resource-id methods. setCurrentIndex clamps its input and triggers a redraw.
 */
package jp.co.belvedex.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import jp.co.belvedex.cal.R;

public class PageIndicator extends View {
    private int        mTotalPages        = 1;
    private int        mCurrentIndex      = 0;
    private Drawable   mActiveDrawable;
    private Drawable   mInactiveDrawable;
    /**
     * This is the pixel size of one dip, read from a dimension resource so the sizes scale with
     * screen density.
     */
    private float      mPixInDip          = 1.0f;
    /**
     * This is the side of each square dot and also the view's height; it is set in onMeasure.
     */
    private int        mSize              = 1;
    /**
     * The rect is reused on every draw to avoid allocating one per dot.
     */
    final Rect         mRect              = new Rect();

    public PageIndicator(Context context) {
        super(context);
        mPixInDip = context.getResources().getDimension(R.dimen.one_dip);
    }
    
    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPixInDip = context.getResources().getDimension(R.dimen.one_dip);
    }
    
    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPixInDip = context.getResources().getDimension(R.dimen.one_dip);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Resources resources = getContext().getResources();
        mActiveDrawable     = resources.getDrawable(activeDrawableResId());
        mInactiveDrawable   = resources.getDrawable(inactiveDrawableResId());
    }
    
    protected int activeDrawableResId() {
        return R.drawable.indicator_circle_on;
    }
    
    protected int inactiveDrawableResId() {
        return R.drawable.indicator_circle_off;
    }
    
    /**
     * The count is raised to at least 1 and the index lowered to at most the last page; index 5
     * with count 3 gives current 2. A negative index is not clamped, so no dot is active.
     */
    public final void setCurrentIndex(int index, int count) {
        mTotalPages     = Math.max(count, 1);
        mCurrentIndex   = Math.min(index, mTotalPages - 1);
        super.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a one_dip of 2.0 px, this gives 70 px.
        mSize = (int)(35*mPixInDip);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int wh = getWidth()/2, hh = getHeight()/2;
        mRect.top       = hh - mSize/2;
        mRect.bottom    = hh + mSize/2;
        // The row is centred: with a width of 400, 3 pages and a size of 70, left = 200 - 210/2 =
        // 95, so the dots start at 95, 165 and 235.
        int left = wh - mTotalPages*mSize/2;
        for (int i = 0; i < mTotalPages; ++i) {
            mRect.left  = left + i*mSize;
            mRect.right = mRect.left + mSize;
            Drawable drawable = i == mCurrentIndex ? mActiveDrawable : mInactiveDrawable;
            drawable.setBounds(mRect);
            drawable.draw(canvas);
        }
    }
}
