/*
 * Fixes the layout to a navigation container and, on first creation, adds a NavigationRootFragment
 * to it. That fragment asks this activity for its root through getRootFragment. The fragment is
 * added only when savedInstanceState is null, because the fragment manager restores it on
 * recreation. The setContentView overrides ignore any layout a subclass passes.
 */
package jp.co.belvedex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import jp.co.belvedex.cal.R;
import jp.co.belvedex.fragments.NavigatedFragment;
import jp.co.belvedex.fragments.NavigationFragment;

public abstract class NavigationActivity extends ChildTransactionActivity {

	public static final String TAG_FRAGMENT_NAVIGATION = "navigation_fragment";
	protected abstract NavigatedFragment getRootFragment();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super is called directly because this class's own setContentView overrides do nothing.
		super.setContentView(R.layout.activity_navigation);
		
		if( savedInstanceState == null ){
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.activity_navigation_root, createNavigationFragment(), TAG_FRAGMENT_NAVIGATION );
			ft.commit();
		}
	}
	
	private final NavigationFragment createNavigationFragment(){
		return new NavigationRootFragment();
	}
	
	public static final class NavigationRootFragment extends NavigationFragment{
		@Override
		protected NavigatedFragment getRootFragment() {
			Activity activity = getActivity();
			// Returns null when the fragment is detached or attached to any other kind of
			// activity.
			return activity instanceof NavigationActivity ? ((NavigationActivity)activity).getRootFragment() : null;
		}
	}
	
	// the layout is fixed; subclasses cannot replace the content view
	@Override
	public void setContentView(int layoutResID) {
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
	}
	
	@Override
	public void setContentView(View view) {
	}
}
