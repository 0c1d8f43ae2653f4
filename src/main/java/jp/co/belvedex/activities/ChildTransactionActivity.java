/*
 * Lets Back pop a chosen fragment's child back stack before the activity's own. A fragment calls
 * requestTransactionFocus. Its tag is kept as a restorable field, but the manager is not, so
 * onStart looks the fragment up by tag to recover its child manager after recreation.
 */
package jp.co.belvedex.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

import jp.co.belvedex.activity.RestorableField;

public abstract class ChildTransactionActivity extends BaseActivity {
	//Child fragment config
	private String mFocusedFragmentTag = null;
	private FragmentManager mFocusedManager = null;
	
	@Override
	protected void onStart() {
		super.onStart();
		if( mFocusedFragmentTag != null ){
			FragmentManager manager = getSupportFragmentManager();
			Fragment f = manager.findFragmentByTag(mFocusedFragmentTag);
			if( f != null ){
				// If no fragment has the saved tag, the manager field is left unchanged.
				mFocusedManager = f.getChildFragmentManager();
			}
		}
	}
	
	@Override
	protected void addRestorableFields(List<RestorableField> fields) {
		super.addRestorableFields(fields);
		fields.add( RestorableField.createStringField(ChildTransactionActivity.class, "mFocusedFragmentTag") );
	}
	
	public final void requestTransactionFocus( Fragment f ){
		mFocusedFragmentTag = f.getTag();
		mFocusedManager = f.getChildFragmentManager();
	}
	
    @Override
    public void onBackPressed() {
    	boolean handled = false;
    	if( mFocusedManager != null ){
    		// popBackStackImmediate returns false when the child stack is empty, and then normal
    		// back handling runs.
    		handled = mFocusedManager.popBackStackImmediate();
    	}
    	if( !handled ){
    		 super.onBackPressed();
    	}
    }
}
