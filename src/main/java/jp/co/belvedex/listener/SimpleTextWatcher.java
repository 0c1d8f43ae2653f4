/*
 * TextWatcher base class that forwards afterTextChanged to onEditText unless one change has been
 * announced in advance as a replacement.
 */
package jp.co.belvedex.listener;

import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reports each finished edit to onEditText. After setWillReplaceText the next change is not
 * reported.
 */
public abstract class SimpleTextWatcher implements TextWatcher {
	protected final Fragment mFragment;
	/**
	 * Covers exactly one afterTextChanged call, whatever change caused it.
	 */
	private boolean mWillReplaceText = false;

	public SimpleTextWatcher(Fragment fragment) {
		mFragment = fragment;
	}

	public abstract void onEditText(Editable s);

	public void setWillReplaceText() {
		mWillReplaceText = true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (mWillReplaceText) {
			// The flag is reset here, so only this one change goes unreported and the next one is
			// reported.
			mWillReplaceText = false;
		} else {
			onEditText(s);
		}
	}
}
