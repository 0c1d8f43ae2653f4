/*
 * Lays out its children as squares in a golden-spiral pattern. onMeasure sets the height from the
 * width so the box has the ratio of consecutive Fibonacci numbers. onLayout then gives each child
 * a square, alternating between the full remaining height and the full remaining width. For a 300
 * by 200 box with three children, child 0 is 200 square at the left. Child 1 is 100 square at the
 * top right, and child 2 is 100 square below it.
 */
package jp.co.belvedex.cal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** フィボナッチ数列に従ってViewを配置するレイアウトです。（ゴールデンスパイラル）<p>親Viewのレイアウトに合わせて自身のレイアウトを決定します。</p>
 * <p>子Viewは正方形として、横方向と縦方向に交互に残りの領域へ詰めて配置されます。</p>
 */
public class FibonacciLayout extends FrameLayout {
	private static final boolean ENABLE_LOG = false;
	private static final boolean LOG = false;
	
	public FibonacciLayout(Context context) {
		super(context);
	}
	public FibonacciLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FibonacciLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int n = getChildCount();
		// With fewer than two children the parent's specs are used unchanged.
		if (n >= 2) {
			final int w = fibonacciSequence(n + 0) + getPaddingLeft();
			final int h = fibonacciSequence(n - 1) + getPaddingTop();
			final int width = MeasureSpec.getSize(widthMeasureSpec);
			// Height is width times F(n-1) over F(n), where F(0) and F(1) are 1; three children
			// give 300 * 3 / 5... with padding added to both terms.
			final int height = MeasureSpec.makeMeasureSpec(width * h / w, MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	private static int fibonacciSequence(int n) {
		// Negative n gives 0, and 0 or 1 give 1, so the sequence runs 1, 1, 2, 3, 5.
		if (n < 0) return 0;
		return n < 2? 1: (fibonacciSequence(n - 1) + fibonacciSequence(n - 2));
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int restW = right - left - (getPaddingLeft() + getPaddingRight());
		int restH = bottom - top - (getPaddingTop() + getPaddingBottom());
		boolean horizontalTurn = true;
		final int n = getChildCount();
		int l = getPaddingLeft(), t = getPaddingTop();
		for (int i=0; i<n; i++) {
			final int side = horizontalTurn? restH: restW;
			final int r = l + side, b = t + side;
			final View child = getChildAt(i);
			final int spec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
			// Each child is re-measured here to its exact square side, overriding what
			// super.onMeasure gave it.
			child.measure(spec, spec);
			child.layout(l, t, r, b);
			if (horizontalTurn) {
				l += side;
				restW -= side;
			} else {
				t += side;
				restH -= side;
			}
			horizontalTurn = !horizontalTurn;
		}
	}
}
