/*
 * Alert dialog with a title, a message and up to two buttons. Builder does not hand its values to
 * the fragment. It stores a callback in the activity under the dialog's tag, and
 * BaseDialogFragment looks that callback up by tag. It fills the views in onPrepare and routes
 * button clicks through onDone to the chosen runnable. The title and each button are made visible
 * and filled only when given non-empty text.
 */
package jp.co.belvedex.cal.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.belvedex.activities.BaseActivity;
import jp.co.belvedex.cal.R;

public class AlertDialogFragment extends BaseDialogFragment {

	/**
	 * Action codes passed through onDone so the builder's callback can tell which button was
	 * pressed.
	 */
	private static final int ACTION_POSITIVE = 101;
	private static final int ACTION_NEGATIVE = 102;

	TextView mTitleView = null;
	TextView mMessageView = null;
	Button mPositiveButton = null;
	Button mNegativeButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate, so this frameless theme replaces the base class's no-title
		// style.
		super.setStyle(STYLE_NO_FRAME, R.style.AlertDialogTheme);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_alert;
	}

	@Override
	protected void onInflateLayout(View view) {
		mTitleView = (TextView) view.findViewById(R.id.dialog_alert_title);
		mMessageView = (TextView) view.findViewById(R.id.dialog_alert_message);
		mPositiveButton = (Button) view.findViewById(R.id.dialog_alert_button_positive);
		mNegativeButton = (Button) view.findViewById(R.id.dialog_alert_button_negative);
		// Clicks are not handled here; they go through onDone to the callback stored in the
		// activity.
		mPositiveButton.setOnClickListener(onPositiveClick);
		mNegativeButton.setOnClickListener(onNegativeClick);
	}

	private final View.OnClickListener onPositiveClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onDone(ACTION_POSITIVE);
		}
	};

	private final View.OnClickListener onNegativeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onDone(ACTION_NEGATIVE);
		}
	};

	/**
	 * The callback built in showDialog reads these fields when it fires, not when it is built, so
	 * setters called before the dialog lays out still take effect.
	 */
	public static class Builder {
		private final BaseActivity mActivity;
		String mTitle = null;
		String mMessage = null;
		String mPositiveButtonTitle = null;
		Runnable mPositiveButtonCallback = null;
		String mNegativeButtonTitle = null;
		Runnable mNegativeButtonCallback = null;
		Runnable mCancelCallback = null;
		boolean mCancellable = false;

		public Builder(BaseActivity activity) {
			mActivity = activity;
		}

		public Builder setTitle(int title) {
			// The int overloads resolve the string resource at once through the activity.
			mTitle = mActivity.getString(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.mTitle = title;
			return this;
		}

		public Builder setMessage(int message) {
			this.mMessage = mActivity.getString(message);
			return this;
		}

		public Builder setMessage(String message) {
			this.mMessage = message;
			return this;
		}

		public Builder setPositiveButton(int text, Runnable callback) {
			mPositiveButtonTitle = mActivity.getString(text);
			mPositiveButtonCallback = callback;
			return this;
		}

		public Builder setPositiveButton(String text, Runnable callback) {
			mPositiveButtonTitle = text;
			mPositiveButtonCallback = callback;
			return this;
		}

		public Builder setNegativeButton(int text, Runnable callback) {
			mNegativeButtonTitle = mActivity.getString(text);
			mNegativeButtonCallback = callback;
			return this;
		}

		public Builder setNegativeButton(String text, Runnable callback) {
			mNegativeButtonTitle = text;
			mNegativeButtonCallback = callback;
			return this;
		}

		public Builder setCancelCallback(Runnable callback) {
			// Setting a cancel callback also makes the dialog cancellable; a later
			// setCancellable(false) undoes that.
			mCancelCallback = callback;

			//callback が指定されていたらキャンセル可能にしておく
			setCancellable(true);

			return this;
		}

		public Builder setCancellable(boolean cancellable) {
			mCancellable = cancellable;
			return this;
		}

		/**
		 * Defers showDialog to the main looper, so it can be called from any thread.
		 */
		public void postShowDialog(final String tag) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					showDialog(tag);
				}
			});
		}

		public void showDialog(final String tag) {
			final DialogFragmentCallback callback = new DialogFragmentCallback() {
				@Override
				public void onPrepare(BaseDialogFragment self) {
					AlertDialogFragment af = (AlertDialogFragment) self;
					af.mMessageView.setText(mMessage);
					// mCancellable defaults to false, so the dialog stays up on back or outside
					// touches unless a cancel callback or setCancellable allows it.
					af.setCancelable(mCancellable);

					if (mTitle != null && mTitle.length() > 0) {
						af.mTitleView.setVisibility(View.VISIBLE);
						af.mTitleView.setText(mTitle);
					}
					if (mPositiveButtonTitle != null && mPositiveButtonTitle.length() > 0) {
						af.mPositiveButton.setVisibility(View.VISIBLE);
						af.mPositiveButton.setText(mPositiveButtonTitle);
					}
					if (mNegativeButtonTitle != null && mNegativeButtonTitle.length() > 0) {
						af.mNegativeButton.setVisibility(View.VISIBLE);
						af.mNegativeButton.setText(mNegativeButtonTitle);
					}
				}

				@Override
				public void onDone(BaseDialogFragment self, int action) {
					if (action == ACTION_POSITIVE && mPositiveButtonCallback != null) {
						mPositiveButtonCallback.run();
					} else if (action == ACTION_NEGATIVE && mNegativeButtonCallback != null) {
						mNegativeButtonCallback.run();
					}
					// Dismisses after either button, even when no runnable was set for it.
					self.dismiss();
				}

				@Override
				public void onCancel(BaseDialogFragment self) {
					// Cancel runs only the cancel runnable; it does not call dismiss.
					if (mCancelCallback != null) {
						mCancelCallback.run();
					}
				}
			};

			AlertDialogFragment af = new AlertDialogFragment();
			// Stored before show, since the fragment fetches the callback by its tag at each
			// event.
			mActivity.storeCallback(tag, callback);
			af.show(mActivity.getSupportFragmentManager(), tag);
		}
	}
}
