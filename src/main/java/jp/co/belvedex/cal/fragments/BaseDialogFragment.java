/*
 * Base dialog that inflates a layout chosen by the subclass. It forwards view creation, first
 * layout, cancel, dismiss and button actions to a DialogFragmentCallback. The callback is never
 * held by the fragment; it is fetched from the hosting BaseActivity by the fragment's tag on each
 * event. onPrepare fires after a global layout, through a listener that removes itself after one
 * call.
 */
package jp.co.belvedex.cal.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import jp.co.belvedex.activities.BaseActivity;

public abstract class BaseDialogFragment extends DialogFragment {
	private View mView = null;
	private Activity mActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// getCallback relies on this, so it returns null until onCreateView has run.
		mActivity = getActivity();
		mView = inflater.inflate(getLayoutId(), container);
		onInflateLayout(mView);

		DialogFragmentCallback callback = getCallback();
		if (callback != null) {
			callback.onCreateView(this);
		}

		// The listener is registered here because the calls in show() find mView still null on a
		// first show.
		setGlobalLayoutListener();

		return mView;
	}

	/**
	 * Does nothing while mView is null.
	 */
	private void setGlobalLayoutListener() {
		if (mView != null) {
			mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					prepare();
				}
			});
		}
	}

	protected final View getRootView() {
		return mView;
	}

	protected abstract int getLayoutId();
	protected abstract void onInflateLayout(View view);
	protected void recoverState(Bundle bundle) {}

	@Override
	public void show(FragmentManager manager, String tag) {
		setGlobalLayoutListener();
		super.show(manager, tag);
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		setGlobalLayoutListener();
		return super.show(transaction, tag);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		DialogFragmentCallback callback = getCallback();
		if (callback != null) {
			callback.onCancel(this);
		}
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		DialogFragmentCallback callback = getCallback();
		if (callback != null) {
			callback.onDismiss(this);
		}
		super.onDismiss(dialog);
	}

	/**
	 * Returns null when the host is not a BaseActivity or no callback is stored for this tag; each
	 * forwarder checks for null.
	 */
	private DialogFragmentCallback getCallback() {
		DialogFragmentCallback callback = null;
		if (mActivity instanceof BaseActivity) {
			String tag = getTag();
			callback = ((BaseActivity) mActivity).getCallback(tag);
		}
		return callback;
	}

	private void prepare() {
		DialogFragmentCallback callback = getCallback();
		if (callback != null) {
			callback.onPrepare(this);
		}
	}

	/**
	 * Subclasses report button actions here; the int reaches the callback unchanged.
	 */
	protected final void onDone(int action) {
		DialogFragmentCallback callback = getCallback();
		if (callback != null) {
			callback.onDone(this, action);
		}
	}

	/**
	 * Every method is a no-op, so callers override only the events they need.
	 */
	public static class DialogFragmentCallback {
		public void onCreateView(BaseDialogFragment self) {
		}

		public void onPrepare(BaseDialogFragment self) {
		}

		public void onCancel(BaseDialogFragment self) {
		}

		public void onDismiss(BaseDialogFragment self) {
		}

		public void onDone(BaseDialogFragment self, int action) {
		}
	}
}
