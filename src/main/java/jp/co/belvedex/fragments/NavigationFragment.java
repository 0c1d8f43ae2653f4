/*
 * Keeps a stack of child fragments in one container and records each child's tag in a deque that
 * mirrors the child manager's back stack, with the root tag first and the current child's tag
 * last. On first creation onActivityCreated adds a navigation bar and the subclass's root
 * fragment. pushFragment then either adds a child directly or asks the current child to swap
 * itself out through replaceWith, and both paths use one back-stack name. A back-stack listener
 * drops the last tag once its fragment can no longer be found, and tells the previously current
 * child that it has left the navigation. The tag deque is saved to and read back from instance
 * state, so tag lookups still work after recreation.
 */
package jp.co.belvedex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import jp.co.belvedex.activities.ChildTransactionActivity;
import jp.co.belvedex.cal.R;

public abstract class NavigationFragment extends TransitionFragment
        implements TabFragment.TabContent {
    private static final boolean ENABLE_LOG = false;

    /**
     * Called only on first creation, when there is neither saved state nor a recorded tag; the
     * result is added under TAG_FRAGMENT_ROOT.
     */
    protected abstract NavigatedFragment getRootFragment();

    private static final boolean LOG = false&&ENABLE_LOG;
    /**
     * Bundle key for the saved tag stack; it holds the list of tags, not a count.
     */
    private static final String STATE_STRINGLIST_KEY_CHILDTAGS = "childCount";

    private View mRootView = null;
    private static final String TAG_FRAGMENT_BAR = "bar_fragment";
    private static final String TAG_FRAGMENT_ROOT = "root_fragment";
    /**
     * Every push uses this back-stack name, so each push is one entry that a pop reverses.
     */
    private static final String NAME_STACK_NAVIGATION = "navigation_stack";

    private NavigationBar mNavigation = null;
    /**
     * Child last seen as current. onActivityCreated and the back-stack listener set it, and
     * pushFragment uses it to choose between adding directly and replaceWith.
     */
    private NavigatedFragment mLastFragment = null;

    public NavigationFragment() { }

    final void onNavigationBarCreated() { }

    /**
     * Tags in push order; the last one names the current child. Its size is what popFragment
     * checks to keep the root.
     */
    private final Deque<String> mChildFragmentTagStack = new ArrayDeque<String>();

    /**
     * push fragment on the navigation
     * @param newFragment must not be null
     * @param tag must not be null or empty
     * @return the back stack identifier of the commit; the tag is recorded only if it is not negative.
     *         IllegalArgumentException is thrown for a null fragment or a null or empty tag.
     */
    public synchronized final int pushFragment(NavigatedFragment newFragment, String tag) {
        if (newFragment == null || tag == null || tag.length() == 0)
            throw new IllegalArgumentException();

        NavigatedFragment currentFragment = mLastFragment;

        int stackIdentifier;
        if (currentFragment != null) {
            // replaceWith runs in the current child's own manager, which is this fragment's child
            // manager. It detaches that child and adds the new one in the same container on the
            // back stack.
            stackIdentifier = currentFragment.replaceWith(NAME_STACK_NAVIGATION, newFragment, tag);
        } else {
            // No current child yet, so the new fragment is added straight into the content area.
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.navigation_content, newFragment, tag);
            transaction.addToBackStack(NAME_STACK_NAVIGATION);
            stackIdentifier = transaction.commit();
        }

        // pushed succesfully
        if (stackIdentifier >= 0) {
            // commit returns a back-stack identifier because addToBackStack was called. A negative
            // value means no entry, so no tag is recorded.
            mChildFragmentTagStack.add(tag);
        }

        return stackIdentifier;
    }

    /**
     * Builds the fragment through its no-argument constructor. If instantiation fails the trace is
     * printed and nothing is pushed; a null or empty tag still throws from the other overload.
     */
    public final <T extends NavigatedFragment> void pushFragment(Class<T> clazz, String tag, android.os.Bundle arguments) {
        try {
            T newFragment = clazz.newInstance();
            if (arguments != null) {
                newFragment.setArguments(arguments);
            }
            pushFragment(newFragment, tag);
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public final <T extends NavigatedFragment> void pushFragment(Class<T> clazz, String tag) {
        pushFragment(clazz, tag, null);
    }

    /**
     * Returns null, after printing the error, if the class cannot be instantiated.
     */
    protected final <T extends NavigatedFragment> T instanciateNavigatedFragment(Class<T> clazz) {
        try {
            return clazz.newInstance();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the tag stack is empty or the last tag matches no fragment in the child
     * manager.
     */
    public final synchronized NavigatedFragment getCurrentFragment() {
        FragmentManager manager = getChildFragmentManager();
        String tag = mChildFragmentTagStack.peekLast();
        return tag != null ? (NavigatedFragment) manager.findFragmentByTag(tag) : null;
    }

    /**
     * Passes true, so even the root entry may be popped.
     */
    public final boolean popFragment() {
        return popFragment(true);
    }

    public final int getChildFragmentCount() {
        return mChildFragmentTagStack.size();
    }

    /**
     * pop fragment from back stack
     */
    public final boolean popFragment(boolean popIfRoot) {
        boolean popped = false;
        // Example: with only the root recorded (count 1) and popIfRoot false, nothing is popped
        // and false is returned. The tag itself is removed later, by the back-stack listener.
        if (getChildFragmentCount() > 1 || popIfRoot) {
            popped = getChildFragmentManager().popBackStackImmediate();
        }

        return popped;
    }

    public final NavigationBar getNavigation() {
        return mNavigation;
    }

    ///////////// fragment events /////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mChildFragmentTagStack.addAll(savedInstanceState.getStringArrayList(STATE_STRINGLIST_KEY_CHILDTAGS));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container.
        mRootView = inflater.inflate(R.layout.fragment_navigation, container, false);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager manager = getChildFragmentManager();
        NavigatedFragment root;

        // On recreation the child manager has already restored the bar and the children. They are
        // looked up by tag instead of being added again, and the last saved tag gives the current
        // child. A retained instance gets no saved state, but keeps its tag stack.
        if (savedInstanceState != null || !mChildFragmentTagStack.isEmpty()) {
            mNavigation = (NavigationBar)manager.findFragmentByTag(TAG_FRAGMENT_BAR);
            String tag = mChildFragmentTagStack.peekLast();
            root = (NavigatedFragment)manager.findFragmentByTag(tag);
            mLastFragment = root;
        } else {
            // First creation. The bar and root go in a transaction that is not on the back stack,
            // so popping never removes them. The root tag is recorded by hand because it does not
            // come through pushFragment.
            mNavigation = new NavigationBar();

            root = getRootFragment();

            FragmentTransaction t = manager.beginTransaction();

            t.add(R.id.navigation_bar, mNavigation, TAG_FRAGMENT_BAR);
            t.add(R.id.navigation_content, root, TAG_FRAGMENT_ROOT);

            mChildFragmentTagStack.add(TAG_FRAGMENT_ROOT);

            t.commit();

            mLastFragment = root;
        }

        // Registered on each onActivityCreated and removed again in onDestroy.
        getChildFragmentManager().addOnBackStackChangedListener(onStackChangedListener);

        // Focus is requested only on a fresh creation, not after restoration.
        if (savedInstanceState == null)
            requestTransactionFocus();
    }

    /**
     * Does nothing unless the hosting activity is a ChildTransactionActivity.
     */
    private void requestTransactionFocus() {
        Activity activity = getActivity();
        if (activity instanceof ChildTransactionActivity) {
            ChildTransactionActivity parent = (ChildTransactionActivity)activity;
            parent.requestTransactionFocus(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The deque is copied into an ArrayList, the list type Bundle stores.
        outState.putStringArrayList(STATE_STRINGLIST_KEY_CHILDTAGS, new ArrayList<String>(mChildFragmentTagStack));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FragmentManager manager = getChildFragmentManager();
        manager.removeOnBackStackChangedListener(onStackChangedListener);
    }

    private final FragmentManager.OnBackStackChangedListener onStackChangedListener = new FragmentManager.OnBackStackChangedListener() {

        public void onBackStackChanged() {
            // Example: the tags are [root, A, B] and B's entry is popped. B is gone, so its tag is
            // polled, A becomes current, and B (the last fragment) is told it was detached. On a
            // push that leaves [root, A, B] with B present, A is the one told instead.
            NavigatedFragment fragment = getCurrentFragment();

            if (fragment == null) {
                mChildFragmentTagStack.pollLast();
                fragment = getCurrentFragment();
            }

            // pop (or un-attached)
            if (fragment != null && mLastFragment != null && mLastFragment != fragment) {
                mLastFragment.detachedFromNavigation(NavigationFragment.this);
            }

            mLastFragment = fragment;
        }
    };

    @Override
    public void didBecomeActive() {
        requestTransactionFocus();
        if (mLastFragment != null && mLastFragment.isResumed() && !mLastFragment.isFinishing()) {
            mLastFragment.onResume();
        }
    }
}
