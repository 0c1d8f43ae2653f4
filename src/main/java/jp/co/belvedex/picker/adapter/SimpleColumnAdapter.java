/*
 * Styles picker column rows as bold, dark TextViews of one fixed height, and adds two concrete
 * column forms: one with a set row count whose text comes from a subclass, and one listing values
 * of an enum-like type by their string resources. Row height and text size are computed on first
 * use from overridable defaults and then cached. The row height converts dips to pixels with the
 * one_dip dimension read in the constructor.
 */
package jp.co.belvedex.picker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.belvedex.picker.R;

public abstract class SimpleColumnAdapter extends TextColumnAdapter {
	/**
	 * Row type for EnumColumnAdapter; getColumnTextId gives the string resource shown for the row.
	 */
	public static interface ColumnEnum {
		public int								getColumnTextId();
		public int								ordinal();
	}

	private final Context						mContext;
	protected final Context getContext() {
		return mContext;
	}
	private final float							mPixelsPerDip;

	/**
	 * -1 marks the height as not yet computed. Every row gets the same value: with the default 50
	 * dip and a one_dip of 2.0 px, it becomes 100 px.
	 */
	private int									mRowHeight	= -1;
	@Override
	public int getRowHeight(int rowIndex) {
		return getRowHeight();
	}
	private int getRowHeight() {
		if (mRowHeight < 0) {
			mRowHeight = (int)(mPixelsPerDip * getDefaultRowHeightInDip());
		}
		return mRowHeight;
	}

	private int									mTextSize	= -1;
	private int getTextSize() {
		if (mTextSize < 0) {
			mTextSize = getDefaultTextSizeInDip();
		}
		return mTextSize;
	}

	public SimpleColumnAdapter(final Context context) {
		super();
		mContext = context;
		mPixelsPerDip = context.getResources().getDimension(R.dimen.one_dip);
	}

	@Override
	protected void onCreateItemView(final TextView itemView) {
		itemView.setGravity(		getDefaultGravity());
		// The cached value goes to TextView.setTextSize(float), which takes scaled pixels.
		itemView.setTextSize(getTextSize());
		itemView.setTypeface(Typeface.DEFAULT_BOLD);
		itemView.setTextColor(Color.rgb(32, 32, 32));
		itemView.setLayoutParams(new ViewGroup.LayoutParams(		ViewGroup.LayoutParams.MATCH_PARENT, getRowHeight()));
	}

	protected int getDefaultGravity() {
		return Gravity.CENTER;
	}
	protected int getDefaultTextSizeInDip() {
		return 20;
	}
	protected int getDefaultRowHeightInDip() {
		return 50;
	}

	public static abstract class FixedFormatColumnAdapter extends SimpleColumnAdapter {
		private final int	mRowCount;

		public FixedFormatColumnAdapter(final Context context, final int rowCount) {
			super(context);
			mRowCount = rowCount;
		}

		@Override
		public int getCount() {
			return mRowCount;
		}

		protected abstract String getTextForRow(int rowIndex);

		@Override
		public void onDisplayItemView(final int rowIndex,
												final TextView itemView,
												final ViewGroup parent) {
			itemView.setText(getTextForRow(rowIndex));
		}
	}

	public static class EnumColumnAdapter<T extends ColumnEnum> extends SimpleColumnAdapter {
		private final T[]	mRows;

		public EnumColumnAdapter(final Context context, final T[] rows) {
			super(context);
			mRows = rows;
		}

		@Override
		public int getCount() {
			return mRows.length;
		}

		@Override
		protected void onDisplayItemView(final int rowIndex,
												final TextView itemView,
												final ViewGroup parent) {
			final int resId = mRows[rowIndex].getColumnTextId();
			final String text = getContext().getString(resId);
			itemView.setText(text);
		}

		/**
		 * Compares by identity and returns -1 when the value is not among the rows.
		 */
		protected final int rowIndexOf(final T enumValue) {
			for (int index = 0; index < mRows.length; index++) {
				if (mRows[index] == enumValue) {
					return index;
				}
			}
			return -1;
		}
		/**
		 * Returns null instead of throwing for an index outside the rows.
		 */
		public final T getValueAt(final int rowIndex) {
			return (rowIndex >= 0 && rowIndex < mRows.length)
					? mRows[rowIndex]
					: null;
		}
	}
}
