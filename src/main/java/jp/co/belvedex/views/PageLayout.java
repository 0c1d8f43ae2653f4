/*
 * A RelativeLayout that measures itself at an exact width and height and passes those on to its
 * children. It uses the incoming spec size when the parent gives one. When the parent leaves a
 * dimension UNSPECIFIED, it falls back to the parent's measured size, or, if that is zero, to the
 * measured size of the window's content view. That content size is cached once both values are
 * positive.
 */
package jp.co.belvedex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

public class PageLayout extends RelativeLayout {
    private int mWindowWidth  = 0;
    private int mWindowHeight = 0;

    public PageLayout(Context context) {
        super(context);
    }

    public PageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public PageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onMeasure(int widthMeasereSpec, int heightMeasureSpec) {
        // Until the content view has a positive measured size, every measure tries again.
        if (!isWindowSizeLoaded()) {
            loadWindowSize();
        }
        
        // determine the frame size of this page
        final ViewParent p = getParent();
        ViewGroup vg = p instanceof ViewGroup ? (ViewGroup)p : null;
        final int pw = vg != null ? vg.getMeasuredWidth() : 0;
        final int ph = vg != null ? vg.getMeasuredHeight() : 0;
        // Both AT_MOST and EXACTLY use the spec size. For an UNSPECIFIED width with a parent not
        // yet measured (0) and a cached content width of 1080, the result is 1080.
        final int w = MeasureSpec.getMode(widthMeasereSpec) == MeasureSpec.UNSPECIFIED ? 
                (pw > 0 ? pw : mWindowWidth) : MeasureSpec.getSize(widthMeasereSpec);
        final int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? 
                (ph > 0 ? ph : mWindowHeight) : MeasureSpec.getSize(heightMeasureSpec);
        final int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        final int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        super.onMeasure(wSpec, hSpec);
    }
    
    private boolean isWindowSizeLoaded() {
        return mWindowWidth > 0 && mWindowHeight > 0;
    }
    
    private void loadWindowSize() {
        final View root = getRootView();
        // If the root is this view itself, the layout is not attached to a window hierarchy, so
        // there is no content view to read.
        if (root == null || root == PageLayout.this) {
            return;
        }
        final View contentView = root.findViewById(android.R.id.content);
        if (contentView != null) {
            mWindowWidth = contentView.getMeasuredWidth();
            mWindowHeight = contentView.getMeasuredHeight();
        }
    }
}
