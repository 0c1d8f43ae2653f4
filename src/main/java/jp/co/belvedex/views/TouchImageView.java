/*
 * Shows image bytes decoded to a scaled bitmap and lets the user pan with one finger and pinch to
 * zoom. mVisibleRect holds the state: left and top are offsets in units of the drawn image size,
 * and hScale and vScale are zoom factors relative to fitting the view. getDestinationRect turns
 * that state into the on-screen rect and is called after each change, because panning and zoom
 * maths divide by its size. Exposure padding marks an inner window of the view; the minimum zoom
 * makes the image cover it, and the public exposure methods convert between that window and
 * normalised image coordinates.
 */
package jp.co.belvedex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import jp.co.belvedex.data.image.BitmapUtils;

import org.opencv.core.Size;

public class TouchImageView extends View {
    /**
     * onDraw uses this only as a sign that an image has been set.
     */
    private byte[]   mImageData         = null;
    private Bitmap   mDrawingCache      = null;
    private Bitmap   mCurrentBitmap     = null;
    /**
     * The initial value (0, 0, 1, 1) means unshifted and fitted into the view.
     */
    private FloatRect mVisibleRect      = new FloatRect(0, 0, 1, 1);
    private Rect     mCurrentSourceRect = new Rect();
    private Rect     mCacheSourceRect   = new Rect();
    private Rect     mDestinationRect   = new Rect();
    /**
     * These are insets from the view edges that bound the exposure window; an empty rect means the
     * whole view.
     */
    private Rect     mExposurePadding   = new Rect();
    private float    mMaxScale          = 4.0f;
    private float    mMinScale          = 1.0f;
    private float    lastX              = 0;
    private float    lastY              = 0;
    /**
     * This holds the pointer id of the active one-finger drag, with -1 meaning no drag in
     * progress.
     */
    private int      currentPointIndex  = -1;
    private final ScaleGestureDetector mScaleDetector;
    
    public TouchImageView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }
    
    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }
    
    /**
     * The rect is stored by reference, and neither the current zoom nor the drawing is updated
     * until the next gesture or redraw.
     */
    public void setExposurePadding(Rect r) {
        mExposurePadding = r;
        configureMinScale();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The minimum zoom depends on the view size, which a layout sets after the image and the
        // padding may have been set.
        configureMinScale();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mImageData != null) {
            final Rect src = getSourceRect();
            final Rect dst = getDestinationRect();
            if (mCurrentBitmap != null) {
                canvas.drawBitmap(mCurrentBitmap, src, dst, null);
            } else {
                canvas.drawBitmap(mDrawingCache, src, dst, null);
            }
        }
    }
    
    public final synchronized void setImageData(byte[] imageData, Size maxSize, int orientation) {
        mImageData    = imageData;
        // The decoded bitmap fits within maxSize, and the visible rect is reset so each new image
        // starts fitted and centred.
        mDrawingCache = BitmapUtils.getScaledBitmap(imageData, (int)maxSize.width, (int)maxSize.height, true, false, orientation);
        mVisibleRect  = new FloatRect(0, 0, 1, 1);
        int imageWidth  = mDrawingCache.getWidth();
        int imageHeight = mDrawingCache.getHeight();
        mCacheSourceRect = new Rect(0, 0, imageWidth, imageHeight);
        configureMinScale();
        getDestinationRect();
    }
    
    private Rect getSourceRect() {
        if (mCurrentSourceRect == null && mCurrentBitmap != null) {
            mCurrentSourceRect = new Rect(0, 0, mCurrentBitmap.getWidth(), mCurrentBitmap.getHeight());
        }
        return mCurrentBitmap != null ? mCurrentSourceRect : mCacheSourceRect;
    }

    /**
     * The zoom cancels in scale, giving w = imageWidth*hScale/max(iw/vw, ih/vh). For a 2000x1000
     * image in a 1000x1000 view at zoom 1, scale = max(2,1) = 2, so the drawn rect is 1000x500; at
     * zoom 2 it is 2000x1000.
     */
    private Rect getDestinationRect() {
        final int viewWidth  = getWidth();
        final int viewHeight = getHeight();
        float imageWidth    = mCacheSourceRect.width()  * mVisibleRect.hScale;
        float imageHeight   = mCacheSourceRect.height() * mVisibleRect.vScale;
        float horizontalScale   = imageWidth / viewWidth;
        float verticalScale     = imageHeight / viewHeight;
        float scale             = Math.max(horizontalScale / mVisibleRect.hScale, verticalScale / mVisibleRect.vScale);
        final int w = (int)(viewWidth  * horizontalScale / scale);
        final int h = (int)(viewHeight * verticalScale   / scale);
        final int ww = viewWidth - (mExposurePadding.left + mExposurePadding.right);
        final int wh = viewHeight - (mExposurePadding.top + mExposurePadding.bottom);
        // A size that fits the exposure width is centred in the view. Otherwise -left*w is clamped
        // so no image edge moves inside the exposure window; for w = 2000, no padding and left
        // 0.25, -500 stays within [-1000, 0].
        final int l = ww >= w ? (viewWidth - w)/2 : (int)Math.min(mExposurePadding.left, Math.max(viewWidth - mExposurePadding.right - w, -mVisibleRect.left * w));
        final int t = wh >= h ? (viewHeight - h)/2 : (int)Math.min(mExposurePadding.top, Math.max(viewHeight - mExposurePadding.bottom - h, -mVisibleRect.top * h));
        mDestinationRect.set(l, t, l + w, t + h);
        return mDestinationRect;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean r = super.onTouchEvent(event);
        // Every event goes to the scale detector, and only single-pointer events pan.
        r |= mScaleDetector.onTouchEvent(event);
        final int touchCount    = event.getPointerCount();
        final int action        = event.getActionMasked();
        if (touchCount == 1) {
            final int pIndex = event.getPointerId(0);
            // A pinch's ACTION_POINTER_UP still reports two pointers and clears the drag id, so
            // panning resumes only after a new ACTION_DOWN.
            boolean moving = action == MotionEvent.ACTION_MOVE && pIndex == currentPointIndex;
            if (moving) {
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                lastX += dx;
                lastY += dy;
                // The destination rect is refreshed first, because moveVisibleRect divides the
                // drag by its current size.
                getDestinationRect();
                moveVisibleRect(dx, dy);
                invalidate();
            } else if (action == MotionEvent.ACTION_DOWN) {
                lastX = event.getX();
                lastY = event.getY();
                currentPointIndex = pIndex;
            } else {
                currentPointIndex = -1;
            }
            // Single-pointer events are consumed so the view keeps receiving the rest of the
            // gesture after ACTION_DOWN.
            r = true;
        } else {
            currentPointIndex = -1;
        }
        return r;
    }
    
    /**
     * The offsets are clamped so the drawn image keeps covering the exposure window. For diw 2000,
     * vw 1000 and no padding, left stays in [0, 0.5], which maps to a drawn left of -1000 to 0.
     */
    private void setVisibleRectLeftTop(float l, float t) {
        final float vw = getWidth();
        final float vh = getHeight();
        final float diw = mDestinationRect.width();
        final float dih = mDestinationRect.height();
        final float pl = mExposurePadding.left/diw, pr = mExposurePadding.right/diw;
        final float pt = mExposurePadding.top/dih,  pb = mExposurePadding.bottom/dih;
        mVisibleRect.left   = Math.max(-pl, Math.min((diw - vw)/diw + pr, l));
        mVisibleRect.top    = Math.max(-pt, Math.min((dih - vh)/dih + pb, t));
    }
    
    private void moveVisibleRect(float dx, float dy) {
        float diw = mDestinationRect.width();
        float dih = mDestinationRect.height();
        // The pixel drag is divided by the drawn image size, the offset's unit, and subtracted
        // from the offset, so the image moves right with the finger, as far as the finger.
        setVisibleRectLeftTop(mVisibleRect.left - dx/diw, mVisibleRect.top - dy/dih);
    }
    
    private void scaleVisibleRect(float scale) {
        float diw = mDestinationRect.width();
        float dih = mDestinationRect.height();
        float vw  = getWidth();
        float vh  = getHeight();
        // The image point at the view centre, which stays there while the image is scaled.
        float centerX = (mVisibleRect.left * diw + vw/2.0f)/diw;
        float centerY = (mVisibleRect.top  * dih + vh/2.0f)/dih;
        // Both axes are multiplied by the same factor and bounded by the same limits, so they stay
        // equal. The offset is re-anchored only while hScale lies strictly between the limits, so
        // a pinch pressing against a limit leaves the offset unchanged.
        mVisibleRect.hScale = Math.max(mMinScale, Math.min(mMaxScale, mVisibleRect.hScale * scale));
        mVisibleRect.vScale = Math.max(mMinScale, Math.min(mMaxScale, mVisibleRect.vScale * scale));
        if (mVisibleRect.hScale != mMinScale && mVisibleRect.hScale != mMaxScale) {
            mVisibleRect.left  = (mVisibleRect.left - centerX)/scale + centerX;
            mVisibleRect.top   = (mVisibleRect.top - centerY)/scale  + centerY;
        }
        // The offset is not clamped here; the clamping in getDestinationRect keeps the drawn
        // position in range.
        getDestinationRect();
        invalidate();
    }
    
    /**
     * The minimum zoom makes the fitted image cover the exposure window. For a 2000x1000 image, a
     * 1000x1000 view and 100 px padding on each side, viewScale = 0.5, exposureScale = max(0.4,
     * 0.8) = 0.8, so the minimum is 1.6, drawing at 1600x800. The current zoom is not raised here;
     * the limit takes effect on the next scale.
     */
    private void configureMinScale() {
        if (mCacheSourceRect == null) {
            return;
        }
        final float vw = getWidth(), vh = getHeight();
        final float ew = vw - (mExposurePadding.left + mExposurePadding.right), eh = vh - (mExposurePadding.top + mExposurePadding.bottom);
        final int  iw = mCacheSourceRect.width(), ih = mCacheSourceRect.height();
        if (iw * ih <= 0) {
            return;
        }
        float viewScale     = Math.min(vw/iw, vh/ih);
        float exposureScale = Math.max(ew/iw, eh/ih);
        if (viewScale > 0) {
            mMinScale = exposureScale / viewScale;
        }
    }
    
    /*
     * Public interfaces
     */
    public PointF getExposureCenter() {
        // The result is the exposure window's centre as fractions of the drawn image, where 0 to 1
        // spans it on each axis. It relies on mDestinationRect being current.
        final float diw = mDestinationRect.width(), dih = mDestinationRect.height();
        // the destination rect defined by normalized unit, so that compute left-top of
        // exposure rect related to the destination rect at first.
        final float left    = (mExposurePadding.left - mDestinationRect.left)/diw;
        final float top     = (mExposurePadding.top - mDestinationRect.top)/dih;
        // the same as left-top corner of exposure rect, compute right-bottom corner.
        final float right   = (getWidth() - mDestinationRect.left - mExposurePadding.right)/diw;
        final float bottom  = (getHeight() - mDestinationRect.top - mExposurePadding.bottom)/dih;
        return new PointF((left + right)/2.0f, (top + bottom)/2.0f);
    }
    
    /**
     * Exposure size divided by drawn size varies inversely with zoom. For an 800x800 window over a
     * 1600x800 drawn image, the ratios are 0.5 and 1.0, so the result is 1.0.
     */
    public float getExposureScale() {
        // get exposure size
        final int ew = getWidth() - (mExposurePadding.left + mExposurePadding.right);
        final int eh = getHeight() - (mExposurePadding.top + mExposurePadding.bottom);
        // normalize it related to the size of the destination rect
        final float hScale = (float)ew/mDestinationRect.width();
        final float vScale = (float)eh/mDestinationRect.height();
        // the max scale type must be the same as the actually displayed scale type 
        // that fit the image to destination rect both horizontally and vertically.
        final float scale = Math.max(hScale, vScale);
        return scale;
    }
    
    /**
     * This is the inverse of getExposureCenter at the current zoom, but the result passes through
     * the pan clamp, so the image may stop short of the requested centre.
     */
    public void setExposureCenter(PointF center) {
        // get current destination rect size
        final float dw = mDestinationRect.width(), dh = mDestinationRect.height();
        final float vw = getWidth(), vh = getHeight();
        // get exposure center
        final float ecx = (mExposurePadding.left + (vw - mExposurePadding.right))/2.0f;
        final float ecy = (mExposurePadding.top + (vh - mExposurePadding.bottom))/2.0f;
        // compute destination rect left-top position in the view coordinates
        final float drl = ecx - center.x * dw;
        final float drt = ecy - center.y * dh;
        // compute normalized left-top position of this view to shift the destination rect
        final float vrl = drl/dw;
        final float vrt = drt/dh;
        setVisibleRectLeftTop(-vrl, -vrt);
        getDestinationRect();
        invalidate();
    }
    
    public void setExposureScale(float scale) {
        // get current scale 
        final float currentScale = getExposureScale();
        // compute target ratio to the current scale
        final float r = currentScale / scale;
        scaleVisibleRect(r);
    }
    
    /*
     * declare private classes
     */
    private static class FloatRect {
        public float left = 0;
        public float top = 0;
        public float hScale = 0;
        public float vScale = 0;
        public FloatRect(float l, float t, float w, float h) {
            left = l;
            top = t;
            hScale = w;
            vScale = h;
        }
    }
    
    /**
     * getScaleFactor is relative to the previous scale event, so multiplying it into the zoom
     * accumulates over the pinch. onScaleBegin returns true so the detector keeps reporting the
     * gesture.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float spanScale = detector.getScaleFactor();
            scaleVisibleRect(spanScale);
            return true;
        }
        
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }
        
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
}
