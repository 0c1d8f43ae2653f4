/*
 * Lets the user pick a square area on the view by long-pressing and then dragging. onTouchEvent
 * records the down point and passes every event to a GestureDetector created on first use. Its
 * long-press callback sets isSelecting, stops the parent from intercepting touches and reports the
 * starting square. While isSelecting holds, each move reports a square centred on the down point,
 * and ACTION_UP reports the final square as fractions of the padded content area.
 * mInitialDownPoint and isSelecting are the state shared between the touch handler and the gesture
 * callback.
 */
package jp.co.belvedex.cal.views;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 画像の切り抜き範囲選択時に使用するAndroidのウィジットです。
 */
public class AreaSelectImageView extends ImageView {
	/** 範囲選択の待ち時間(ミリ秒) */
	public static final int SELECT_AREA_DELAY_MS = 500;
	/**
	 * These bounds are fractions of the shorter content dimension. The requested side is clamped
	 * between them before the square is fitted inside the padding.
	 */
	private static final float MIN_SIDE = 0.3F;
	private static final float MAX_SIDE = 1.0F;
	
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. It is the fixed centre of
	 * every square reported during one gesture.
	 */
	private PointF mInitialDownPoint = null;
	/**
	 * True only between a long press and the next ACTION_UP or ACTION_CANCEL. Move and up events
	 * report areas only while it is set.
	 */
	private boolean isSelecting = false;
	private OnAreaSelectListener mAreaSelectListener = null;
	
	public AreaSelectImageView(Context context) {
		super(context);
	}
	public AreaSelectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public AreaSelectImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/** ロングプレス判定に使用する */
	private GestureDetector mGestureDetector = null;
	/** 範囲選択時のイベントを捕えるためのリスナーを設定します。nullを設定することも可能です。 */
	public final synchronized void setOnAreaSelectListener(OnAreaSelectListener listener) {
		mAreaSelectListener = listener;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector is built on the first touch and reused for all later gestures.
		if (mGestureDetector == null) {
			mGestureDetector = new GestureDetector(getContext(), mGestureListener);
		}
		// 内部で使用する「編集中判定」フラグを更新する
		boolean r = false;
		final int et = event.getActionMasked();
		if (et == MotionEvent.ACTION_DOWN) {
			// 初期タッチ位置を記録
			mInitialDownPoint = getPointInView(event);
			// Returning true for the down event keeps the rest of the gesture coming to this view,
			// and the detector needs those events to recognise a long press.
			r = true;
		} else if (et == MotionEvent.ACTION_MOVE && isSelecting) {
			if (mAreaSelectListener != null) {
				// The side passed is the upward distance from the down point. Dragging up enlarges
				// the square, and dragging below the start gives the minimum size.
				final Rect rectInView = getSelectedRectInView(mInitialDownPoint, mInitialDownPoint.y - event.getY());
				mAreaSelectListener.onAreaChange(this, rectInView);
			}
			r = isSelecting;
		} else if (et == MotionEvent.ACTION_UP || et == MotionEvent.ACTION_CANCEL) {
			// Undoes the request made in onLongPress, even when no selection took place. A gesture
			// the system cancels ends the selection without reporting an area.
			getParent().requestDisallowInterceptTouchEvent(false);
			if (isSelecting) {
				isSelecting = false;
				if (mAreaSelectListener != null && et == MotionEvent.ACTION_UP) {
					final Rect rectInView = getSelectedRectInView(mInitialDownPoint, mInitialDownPoint.y - event.getY());
					final RectF rectInImage = convertRectFromViewToImage(rectInView);
					mAreaSelectListener.onAreaSelected(this, rectInImage);
				}
			}
			mInitialDownPoint = null;
			r = true;
		}

		// The detector sees each event after the state above is updated. Its long-press timer
		// therefore starts on the down event, and the long press fires while the finger is still
		// held.
		mGestureDetector.onTouchEvent(event);
		return r;
	}
	
	private PointF getPointInView(MotionEvent event) {
		return new PointF(event.getX(), event.getY());
	}
	/**
	 * Builds a square centred on center. Twice side is clamped between the MIN_SIDE and MAX_SIDE
	 * bounds and halved, then the square is shrunk to fit the padded area. For a 400 by 300 area
	 * with no padding, the bounds are 90 and 300. A side of 100 gives 200, so the half-side is
	 * 100, and centre (150, 150) yields (50, 50, 250, 250).
	 */
	private Rect getSelectedRectInView(PointF center, float side) {
		final int left = getPaddingLeft();
		final int right = getPaddingRight();
		final int top = getPaddingTop();
		final int bottom = getPaddingBottom();
		final int w = getWidth() - (left + right);
		final int h = getHeight() - (top + bottom);
		// 座標はViewまでの相対座標
		final float max = Math.min(w, h) * MAX_SIDE;
		final float min = Math.min(w, h) * MIN_SIDE;
		final float calcedSide = Math.min(max, Math.max(min, 2F * side)) / 2F;
		final float l = Math.max(left, center.x - calcedSide);
		final float t = Math.max(top, center.y - calcedSide);
		final float r = Math.min(left + w, center.x + calcedSide);
		final float b = Math.min(top + h, center.y + calcedSide);
		// 4つの片側を計算しミニマムを取る
		final int fixedSide = (int)Math.min(center.x - l, Math.min(center.y - t, Math.min(r - center.x, b - center.y)));
		return new Rect((int)center.x - fixedSide, (int)center.y - fixedSide, (int)center.x + fixedSide, (int)center.y + fixedSide);
	}
	/**
	 * Maps a view rectangle to fractions of the padded content area, measured from its top-left
	 * padding corner. For a 400 by 300 area with no padding, (50, 50, 250, 250) becomes (0.125,
	 * 0.167, 0.625, 0.833).
	 */
	private RectF convertRectFromViewToImage(Rect rect) {
		final int left = getPaddingLeft();
		final int right = getPaddingRight();
		final int top = getPaddingTop();
		final int bottom = getPaddingBottom();
		final float w = (float)(getWidth() - (left + right));
		final float h = (float)(getHeight() - (top + bottom));
		final float il = (rect.left - left) / w;
		final float it = (rect.top - top) / h;
		final float ir = (rect.right - left) / w;
		final float ib = (rect.bottom - top) / h;
		return new RectF(il, it, ir, ib);
	}
	
	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		public void onLongPress(MotionEvent e) {
			// Stops a scrolling parent from taking over the following move events; ACTION_UP or
			// ACTION_CANCEL releases this.
			getParent().requestDisallowInterceptTouchEvent(true);
			isSelecting = true;
			if (mAreaSelectListener != null) {
				// A side of 0 is clamped up to the MIN_SIDE bound, so the first square reported
				// has the minimum size.
				final Rect rectInView = getSelectedRectInView(getPointInView(e), 0F);
				mAreaSelectListener.onStartAreaSelect(AreaSelectImageView.this, rectInView);
			}
		};
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		};
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		};
		public void onShowPress(MotionEvent e) {
			// 何もしない
		};
	};
	
	/** 画像の範囲選択のイベントを通知するリスナー */
	public static interface OnAreaSelectListener {
		/**
		 * 範囲選択を新しく開始するときに呼ばれます。
		 * @param view イベントの発生源
		 * @param areaInView View中で選択されている領域
		 */
		public void onStartAreaSelect(AreaSelectImageView view, Rect areaInView);
		/**
		 * 範囲が変更された際に呼ばれます。
		 * @param view イベントの発生源
		 * @param areaInView View中で選択されている領域
		 */
		public void onAreaChange(AreaSelectImageView view, Rect areaInView);
		/**
		 * 範囲が選択されたときに呼ばれます。
		 * 範囲はImage中の相対座標で、幅・高さを1.0とした空間で指定されます。
		 * @param view イベントの発生源
		 * @param areaInImage 選択された領域
		 */
		public void onAreaSelected(AreaSelectImageView view, RectF areaInImage);
	}
}
