/*
 * Hosts a TabHost whose tabs a subclass declares in setupTabs through addTab. Each tab id is
 * mapped to its position and to its content view's id. When a tab is selected the listener looks
 * it up, puts its fragment into that content view, and records its index. The fragment is created
 * through getTabContentFragment on first use; on later selections it has onResume and
 * didBecomeActive run again. The index is saved in instance state and selected again after
 * onActivityCreated rebuilds the tabs.
 */
package jp.co.belvedex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import jp.co.belvedex.cal.R;

public abstract class TabFragment extends TransitionFragment {

	private static final boolean ENABLE_LOG = false;
	private static final boolean LOG = false&&ENABLE_LOG;
	
	private static final String STATE_INT_KEY_CURRENTINDEX = "current_tab_index";

	private int mCurrentTabIndex = 0;
	public final synchronized int getCurrentTabIndex() { return mCurrentTabIndex; }
	/**
	 * Changes only the host. mCurrentTabIndex follows through the listener when the tab id is in
	 * tabMap; the view must already exist.
	 */
	public final synchronized void setCurrentTabIndex(int tabIndex) { mTabHost.setCurrentTab(tabIndex); }

	private View mRoot = null;
	private TabHost mTabHost = null;
	private FrameLayout mTabContent = null;

	protected int getLayoutFileId() { return R.layout.fragment_tab; }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mRoot = inflater.inflate(getLayoutFileId(), container, false);
		mTabHost = (TabHost)this.mRoot.findViewById(android.R.id.tabhost);
		mTabContent = (FrameLayout)mRoot.findViewById(android.R.id.tabcontent);

		if (savedInstanceState != null) {
			// Read here so that setup, which runs later in onActivityCreated, can select it again.
			mCurrentTabIndex = savedInstanceState.getInt(STATE_INT_KEY_CURRENTINDEX);
		}

		return mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Retaining an instance is not allowed for nested fragments, as the base class knows.
		if (getParentFragment() == null)
			setRetainInstance(true);
		
		setup();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_INT_KEY_CURRENTINDEX, mCurrentTabIndex);
	}

	private final void setup() {
		// A TabHost found by id needs setup before tabs can be added.
		mTabHost.setup();
		mTabHost.setOnTabChangedListener(tabChangedListener);

		// Adding the first tab selects it, and the listener then sets mCurrentTabIndex to 0, so
		// the wanted index is saved first.
		int initialTabIndex = mCurrentTabIndex;
		// A retained instance sets its tabs up again with each new view, from index 0.
		tabMap.clear();
		setupTabs();
		mTabHost.setCurrentTab(initialTabIndex);
	}
	// call this method in setupTabs of subclass.
	protected final void addTab(String tabID, View tabView, View contentView) {
		// The position is the map size before insertion, so the first tab gets 0. The entry goes
		// in before the host's addTab, so the selection that addTab triggers already finds it.
		// contentView must have an id.
		tabMap.put(tabID, new Pair<Integer, Integer>(tabMap.size(), contentView.getId()));
		mTabContent.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mTabHost.addTab(mTabHost.newTabSpec(tabID).setIndicator(tabView).setContent(contentView.getId()));
	}

	protected abstract void setupTabs();
	protected abstract Fragment getTabContentFragment(String tabName);
	
	/**
	 * Implemented by tab fragments that need to know when an existing instance is shown again.
	 */
	public static interface TabContent {
	    void didBecomeActive();
	}

	private final Map<String, Pair<Integer, Integer>> tabMap = new HashMap<String, Pair<Integer, Integer>>();

	private void updateTab(String tabId, int placeholder) {
		// Uses the manager this fragment belongs to, not its child manager, and uses the tab id as
		// the fragment tag.
		FragmentManager manager = TabFragment.this.getFragmentManager();
		Fragment fragment = manager.findFragmentByTag(tabId);
		
		if (fragment == null) {
			// Only the first selection creates the fragment, placing it in the tab's content view.
			manager.beginTransaction().replace(placeholder, getTabContentFragment(tabId), tabId).commit();
		} else {
		    fragment.onResume();
		    if (fragment instanceof TabContent)
		        ((TabContent)fragment).didBecomeActive();
		}
	}

	private final TabHost.OnTabChangeListener tabChangedListener = new TabHost.OnTabChangeListener() {

		public void onTabChanged(String tabId) {
			Pair<Integer, Integer> indexContentIdPair = tabMap.get(tabId);
			// Ids missing from tabMap are ignored, so the index stays unchanged.
			if (indexContentIdPair != null) {
				int tabIndex = indexContentIdPair.first;
				int contentId = indexContentIdPair.second;
				updateTab(tabId, contentId);
				mCurrentTabIndex = tabIndex;
			}
		}
	};
	
}
