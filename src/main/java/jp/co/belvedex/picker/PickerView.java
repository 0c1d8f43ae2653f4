/*
 * Builds a picker widget from a horizontal row of scrolling columns centred in this layout, with a
 * framing foreground drawn over them and a lens across the vertical middle. Setting a
 * PickerAdapter rebuilds the row with one ColumnView per adapter column and a separator between
 * neighbours, and the column lookups depend on that interleaving. The foreground takes its bounds
 * from the container, so a layout listener redraws it after each layout pass. Dip values become
 * pixels through a cached one-dip dimension resource.
 */
package jp.co.belvedex.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.co.belvedex.picker.adapter.PickerAdapter;

public class PickerView extends RelativeLayout {

	private LinearLayout mColumnContainer = null;

	private ContentForegroundView mContentFgView = null;

	private View mLensView = null;

	private PickerAdapter mAdapter = null;

	/**
	 * Lens height in pixels. The 160 default is used when the lens is created, and setLensHeight
	 * replaces it.
	 */
	private int mLensHeight = 160;

	/**
	 * Negative means not yet read; the first conversion loads the one-dip resource and caches it
	 * here.
	 */
	private float mPixelsPerDip = -1.0f;

	public PickerView(Context context) {
		super(context);
		addSubviews(context);
	}

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addSubviews(context);
	}

	public PickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addSubviews(context);
	}

	/**
	 * Multiplies by the cached pixels per dip. For example, 10 dip at 2.0 pixels per dip gives
	 * 20.0.
	 */
	public final synchronized float convertDipToPixel(float dip) {
		if (mPixelsPerDip < 0) {
			mPixelsPerDip = getContext().getResources().getDimension(R.dimen.one_dip);
		}
		return mPixelsPerDip * dip;
	}

	public final PickerAdapter getAdapter() {
		return mAdapter;
	}


	/**
	 * The cast truncates, so 10.6 pixels become 10.
	 */
	public final int dipToPixel(float dip) {
		return (int)convertDipToPixel(dip);
	}

	public void setLensHeight(int height, boolean isDipUnit) {
		if (isDipUnit) height = (int)convertDipToPixel(height);
		mLensHeight = height;

		// Needs the lens view that addSubviews creates, which every constructor calls;
		// requestLayout applies the new height.
		mLensView.getLayoutParams().height = height;
		mLensView.requestLayout();
	}

	private class ContentForegroundView extends View {

		private final NinePatchDrawable mForeGround;

		public ContentForegroundView(Context context) {
			super(context);
			mForeGround = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.picker_content_fg);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Bounds follow the column container, offset by the picker's own padding
			final int left = mColumnContainer.getLeft() - PickerView.this.getPaddingLeft();
			final int top = mColumnContainer.getTop() - PickerView.this.getPaddingTop();
			final int right = mColumnContainer.getRight() - PickerView.this.getPaddingRight();
			final int bottom = mColumnContainer.getBottom() - PickerView.this.getPaddingBottom();
			
			mForeGround.setBounds(left, top, right, bottom);
			mForeGround.draw(canvas);
		}
	}

	private void addSubviews(Context context) {
		setBackgroundResource(R.drawable.picker_frame_bg);

		mColumnContainer = new LinearLayout(context);
		// This id lets the lens's ALIGN_LEFT and ALIGN_RIGHT rules refer to the container.
		mColumnContainer.setId(10001);
		mColumnContainer.setOrientation(LinearLayout.HORIZONTAL);
		mColumnContainer.setBackgroundResource(R.drawable.picker_content_bg);
		LayoutParams layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		layoutParam.addRule(CENTER_IN_PARENT);
		mColumnContainer.setLayoutParams(layoutParam);
		// The order of addView sets the drawing order: the container, then the foreground over it,
		// then the lens on top.
		this.addView(mColumnContainer);

		mContentFgView = new ContentForegroundView(context);
		mContentFgView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.addView(mContentFgView);
		
		mLensView = new View(context);
		layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, mLensHeight);
		layoutParam.addRule(ALIGN_LEFT, 10001);
		layoutParam.addRule(ALIGN_RIGHT, 10001);
		layoutParam.addRule(CENTER_VERTICAL);
		// Negative margins let the lens stick out 20 pixels past each side of the column
		// container.
		layoutParam.leftMargin = -20;
		layoutParam.rightMargin = -20;
		mLensView.setBackgroundResource(R.drawable.picker_lens);
		mLensView.setLayoutParams(layoutParam);
		this.addView(mLensView);

		// The foreground computes its bounds from the container in onDraw, so it must redraw
		// whenever layout moves or resizes the container.
		mColumnContainer.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						mContentFgView.invalidate();
					}
				});

	}

	private final void addColumn(int width, PickerAdapter.ColumnAdapter columnAdapter) {
		ColumnView columnView = new ColumnView(getContext());
		columnView.setFadingEdgeLength(0);
		columnView.setVerticalScrollBarEnabled(false);
		columnView.setVerticalFadingEdgeEnabled(false);
		columnView.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.FILL_PARENT));
		// A separator goes before every column but the first, so the children run column,
		// separator, column, with column i at child 2i.
		if (mColumnContainer.getChildCount() > 0) {
			mColumnContainer.addView(createSeparater(getContext()));
		}
		mColumnContainer.addView(columnView);

		columnView.setAdapter(columnAdapter);
	}

	private static View createSeparater(Context context) {
		View v = new View(context);
		v.setLayoutParams(new LinearLayout.LayoutParams(15, LayoutParams.FILL_PARENT));
		v.setBackgroundResource(R.drawable.picker_separater);
		return v;
	}


	public final void setAdapter(PickerAdapter adapter) {

		// Old columns are removed only if an adapter was set before. Passing null then leaves the
		// picker empty.
		if (mAdapter != null) mColumnContainer.removeAllViews();
		mAdapter = adapter;

		if (adapter != null) {
			int columnNum = adapter.getColumnNum();
			for (int i=0; i<columnNum; ++i) {
				addColumn(adapter.getColumnWidth(i), adapter.getColumnAdapter(i));
			}
		}
		else {
			return;
		}

	}

	public final void selectRowAt(int columnIndex, int rowIndex) {
		ColumnView cv = getColumnViewAt(columnIndex);
		if (cv != null) {
			cv.selectRowAt(rowIndex);
		}
	}

	public final ColumnView getColumnViewAt(int columnIndex) {
		ColumnView v = null;
		// An out-of-range index, or no adapter, gives null. Example: column 2 is child 4, after
		// column 0, a separator, column 1 and a separator.
		if (mAdapter != null && columnIndex >= 0 && columnIndex < mAdapter.getColumnNum()) {
			// Columns are interleaved with separator views
			int viewIndex = columnIndex == 0 ? 0 : columnIndex * 2;
			v = (ColumnView)mColumnContainer.getChildAt(viewIndex);			
		}
		return v;
	}

	public final int getSelectedRowIndex(int columnIndex) {
		ColumnView cv = getColumnViewAt(columnIndex);
		// -1 means the column does not exist.
		int index = -1;
		if (cv != null) {
			index = cv.getSelectedRowIndex();
		}
		return index;
	}

}
