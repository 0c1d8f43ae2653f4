/*
 * Dialog around a PickerView with cancel and OK buttons and an optional "next" control that steps
 * through several picker pages. The pages are not kept here: an OnPickerSwitchListener reports how
 * many there are and, on each switch, receives the old and new index together with this dialog. A
 * switch fades the picker out, calls the listener when the fade ends, then fades the picker back
 * in. OK passes ACTION_OK to onDone, and cancel cancels the dialog.
 */
package jp.co.belvedex.cal.fragments;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jp.co.belvedex.cal.R;
import jp.co.belvedex.picker.PickerView;
import jp.co.belvedex.picker.adapter.PickerAdapter;

public class PickerDialogFragment extends BaseDialogFragment {
	public static final int ACTION_OK = 0;
	
	private PickerView mPicker = null;
	private View mButtonLayout = null;
	private View mNextIndicator = null;
	/**
	 * Keeps the wanted state so setShowButtons can be called before the layout exists;
	 * onInflateLayout applies it.
	 */
	private boolean mShowButtons = true;
	
	private OnPickerSwitchListener mOnSwitch = null;
	/**
	 * Index of the page shown; it starts at 0 and only moves forward through switchPicker.
	 */
	private int mCurrentIndex = 0;
	
	@Override
	protected int getLayoutId() {
		return R.layout.dialog_picker;
	}
	
	@Override
	protected void onInflateLayout( View v ) {
		mPicker = (PickerView) v.findViewById( R.id.dialog_picker );
		mButtonLayout = v.findViewById( R.id.dialog_buttons );
		mNextIndicator = v.findViewById( R.id.dialog_picker_next );
		mNextIndicator.setOnClickListener( mOnNextClick );
		
		final PickerAdapter picker = this.createDefaultAdapter();
		if( picker != null ) {
			mPicker.setAdapter( picker );
		}
		
		this.setShowButtons( mShowButtons );
		
		// キャンセルボタン
		final View cancel = v.findViewById( R.id.dialog_button_cancel );
		cancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				PickerDialogFragment.this.getDialog().cancel();
			}
		});
		// OKボタン
		final View ok = v.findViewById( R.id.dialog_button_ok );
		ok.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				PickerDialogFragment.this.onDone( ACTION_OK );
			}
		});
		
		// 「次へ」の表示非表示を設定する
		final int visibility = ( mOnSwitch != null )? View.VISIBLE : View.INVISIBLE;
		if( mNextIndicator != null ) {
			mNextIndicator.setVisibility( visibility );
		}
	}
	
	private final View.OnClickListener mOnNextClick = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			switchPicker( 1 );
		}
	};
	private void switchPicker( final int diff ) {
		// アニメーション中は受け付けない
		if( mOnSwitch != null && mPicker.getAnimation() == null ) {
			Animation fadeOutAnimation = AnimationUtils.loadAnimation( getActivity(), R.anim.fade_out );
			fadeOutAnimation.setDuration( 100 );
			fadeOutAnimation.setAnimationListener( new SimpleAnimationListener() {
				@Override
				public void onAnimationEnd( Animation animation ) {
					// The index wraps around: with 3 pages, 2 + 1 = 3 gives 0. With one page, 0 +
					// 1 gives 0 again, so the listener is not called but the picker still fades
					// out and in.
					final int nextIndex = ( mCurrentIndex + diff ) % mOnSwitch.getCount();
					if( nextIndex != mCurrentIndex ) {
						mOnSwitch.onSwitch( mCurrentIndex, nextIndex, PickerDialogFragment.this );
						// Updated after onSwitch, so during the callback mCurrentIndex still
						// equals prev.
						mCurrentIndex = nextIndex;
					}
					
					Animation fadeInAnimation = AnimationUtils.loadAnimation( getActivity(), R.anim.fade_in );
					fadeInAnimation.setDuration( 100 );

					// Started from the fade-out's end, so the listener changes the picker while it
					// is hidden.
					mPicker.startAnimation( fadeInAnimation );
				}
			} );
			mPicker.startAnimation( fadeOutAnimation );
		}
	}

	public void setShowButtons( boolean show ) {
		this.mShowButtons = show;
		if( mButtonLayout != null ) {
			mButtonLayout.setVisibility( ( show )? View.VISIBLE : View.GONE );
		}
	}
	
	public final PickerView getPickerView() {
		return mPicker;
	}
	
	protected PickerAdapter createDefaultAdapter() {
		return null;
	}
	
	/**
	 * Needs the layout to be inflated, because mPicker stays null until onInflateLayout.
	 */
	public final PickerAdapter getAdapter() {
		return mPicker.getAdapter();
	}
	
	public final void setAdapter( PickerAdapter picker ) {
		mPicker.setAdapter( picker );
	}
	
	public final void setOnSwitchListener( OnPickerSwitchListener listener ) {
		mOnSwitch = listener;
		
		// 「次へ」の表示非表示を設定する
		final int visibility = ( mOnSwitch != null )? View.VISIBLE : View.INVISIBLE;
		if( mNextIndicator != null ) {
			mNextIndicator.setVisibility( visibility );
		}
	}
	
	public interface OnPickerSwitchListener {
		public int getCount();
		public void onSwitch( int prev, int next, PickerDialogFragment dialog );
	}
	
	private static abstract class SimpleAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	}
	
}
