/*
 * Base for fragments shown inside a NavigationFragment, forwarding push, pop and title requests to
 * it. onStart caches a direct NavigationFragment parent, resets its NavigationBar and calls
 * onAttachedToNavigation, and detachedFromNavigation clears that cache again. When nothing is
 * cached, getNavigationParent climbs the parent chain to the nearest NavigatedFragment ancestor
 * holding one, so nested fragments can still navigate. With no such parent, the push and pop calls
 * do nothing or return -1 or false.
 */
package jp.co.belvedex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * ナビゲーションを行う{@link FragmentActivity}に対するインジェクションフラグメント機能を提供します。
 *
 */
public abstract class NavigatedFragment extends TransitionFragment {
	private static final boolean LOG = false;

	private static final boolean ENABLE_LOG = false;
	/**
	 * Set only while the direct parent is a NavigationFragment, from onStart until
	 * detachedFromNavigation; null otherwise.
	 */
	private NavigationFragment mParentFragment = null;
	
	@Override
	public void onStart() {
		super.onStart();
		
		Fragment parent = getParentFragment();
		if(parent instanceof NavigationFragment) {
			mParentFragment = (NavigationFragment) parent;
			NavigationBar nav = mParentFragment.getNavigation();
			
			// The bar is cleared before the hook runs, so a subclass starts from an empty title
			// and hidden buttons rather than the previous screen's state.
			nav.clearState();
			onAttachedToNavigation(nav);
		}
	}
	
	final void detachedFromNavigation(NavigationFragment parent) {
		mParentFragment = null;
		onDetachedFromNavigation(parent.getNavigation());
	}
	
	/**
	 * このフラグメントの親を遡るようにナビゲーションフラグメント取得する。
	 * このフラグメントが{@link NavigationFragment}を祖先に持った場合そのナビゲーションフラグメントを返すが、持たない場合nullを返す。
	 * @return このフラグメントが{@link NavigationFragment}を祖先に持った場合そのナビゲーションフラグメント、異なる場合null
	 */
	public final NavigationFragment getNavigationParent() {
		if(mParentFragment == null) {
			// ナビゲーションフラグメントを取得
			Fragment f = this;
			while(f != null) {
				f = f.getParentFragment();
				// Only an ancestor's cached field is checked, so an ancestor that has not yet run
				// onStart is passed over and the search continues upward.
				if(f instanceof NavigatedFragment) {
					NavigatedFragment nf = (NavigatedFragment) f;
					if(nf.mParentFragment != null) {
						// 遡って祖先のNaviFragを見つけた
						return nf.mParentFragment;
					}
				}
			}
			// 祖先のNaviFragが親にいなかった...
			return null;
		} else {
			return mParentFragment;
		}
	}

	/**
	 * 新しいフラグメントをスタックにPUSHし、それを表示させるように変更します。
	 * @param fragment フラグメント
	 */
	public final synchronized int pushFragment(NavigatedFragment fragment, String tag) {
		NavigationFragment ni = getNavigationParent();
		if (ni != null) {
			return ni.pushFragment(fragment, tag);
		}
		return -1;
	}
	
	/**
	 * 新しいフラグメントをスタックにPUSHし、それを表示させるように変更します。
	 * @param fragmentClass フラグメントクラス
	 */
	public final <T extends NavigatedFragment> void pushFragment(Class<T> fragmentClass, String tag, Bundle args) {
		NavigationFragment ni = getNavigationParent();
		if (ni != null) {
			ni.pushFragment(fragmentClass, tag, args);
		}
	}
	
	/**
	 * 新しいフラグメントをスタックにPUSHし、それを表示させるように変更します。
	 * @param fragmentClass フラグメントクラス
	 */
	public final <T extends NavigatedFragment> void pushFragment(Class<T> fragmentClass, String tag) {
		NavigationFragment ni = getNavigationParent();
		if (ni != null) {
			ni.pushFragment(fragmentClass, tag);
		}
	}
	
	/**
	 * このフラグメントを破棄することを親のナビゲーションフラグメントに要求します。
	 * @return このフラグメントを破棄した場合true、親のナビゲーションフラグメントがないかビューを切り替えられない場合false
	 */
	public final boolean popSelf() {
		NavigationFragment ni = getNavigationParent();
		if (ni != null) {
			return ni.popFragment(false);
		}
		return false;
	}
	
	/**
	 * このフラグメントがナビゲーションがアタッチされたことを通知します。
	 * @param navi ナビゲーションバーフラグメント
	 */
	protected void onAttachedToNavigation(NavigationBar navi) {}
	
	/**
	 * このフラグメントがナビゲーションからデタッチされたことを通知します。
	 * @param navi ナビゲーションバーフラグメント
	 */
	protected void onDetachedFromNavigation(NavigationBar navi) {}
	
	/**
	 * Returns isRoot unchanged when there is no navigation parent. Otherwise it is true only when the
	 * child fragment count is exactly one.
	 */
	protected final boolean isRootFragment(boolean isRoot) {
		NavigationFragment ni = getNavigationParent();
		if(ni != null) {
			isRoot = ni.getChildFragmentCount() == 1;
		}
		return isRoot;
	}

	/**
	 * Unlike push and pop, titles reach only the bar of a direct parent; a fragment nested deeper
	 * leaves the bar unchanged.
	 */
	public final void setTitle(String s) {
		if(mParentFragment != null) {
			NavigationBar nav = mParentFragment.getNavigation();
			if(nav != null) {
				nav.setTitle(s);
			}
		}
	}

	protected final void setTitle(int resId) {
		if(mParentFragment != null) {
			NavigationBar nav = mParentFragment.getNavigation();
			if(nav != null) {
				nav.setTitle(resId);
			}
		}
	}
}
