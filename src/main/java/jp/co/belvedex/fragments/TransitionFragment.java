/*
 * Base for fragments that need lifecycle helpers on top of field restoration. A nested fragment's
 * startActivityForResult goes through its outermost ancestor, which remembers the child's tag and,
 * in onActivityResult, passes the result to the fragment with that tag in its child manager. The
 * tag and a recreated flag are kept in instance state. replaceWith detaches this fragment and adds
 * another into the same container under a back-stack name. onStart reports the class name as the
 * screen to Google Analytics, and onResume clears focus and finishes the activity when that was
 * requested.
 */
package jp.co.belvedex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import jp.co.belvedex.activities.BaseActivity;

public abstract class TransitionFragment extends RestorableFragment {

    private static final boolean ENABLE_LOG = false;
    private static final boolean LOG = false&&ENABLE_LOG;
    private static final boolean ENABLE_ANALYTICS = true;

    private static final String STATE_STRING_KEY_PRESENTINGFRAGMENT = "presenting_fragment_tag";

    private String mPresentingChildFragmentTag = null;

    public TransitionFragment() {
    }

    /**
     * True once the fragment has been recreated from saved state, because onSaveInstanceState
     * always writes true.
     */
    protected boolean isRecreated() {
        return mRecreated;
    }

    /**
     * The activity is finished at the next onResume, not right away.
     */
    protected void setShouldFinishOnResume() {
        mShouldFinish  = true;
    }

    /**
     * False when the activity is not a BaseActivity, or is null.
     */
    public boolean isInTransaction() {
        Activity activity = getActivity();
        return activity instanceof BaseActivity ? ((BaseActivity)activity).isInTransaction() : false;
    }
    /////////////// startActivityForResult ///////////////

    private boolean mRecreated = false;
    private static final String STATE_BOOLEAN_KEY_RECREATED = "re_created";
    private boolean mShouldFinish = false;

    /**
     * Climbs to the topmost ancestor. Example: C inside B inside A gives A. A fragment with no
     * parent gets null.
     */
    private TransitionFragment getRootFragment() {
        Fragment f = getParentFragment();
        while (f != null) {
            Fragment parent = f.getParentFragment();
            if (parent == null)
                break;
            f = parent;
        }

        return (f instanceof TransitionFragment) ? (TransitionFragment)f : null;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        TransitionFragment root = getRootFragment();
        if (root != null) {
            // The root keeps this child's tag so the result can be routed back to it.
            root.mPresentingChildFragmentTag = this.getTag();
            // The root has no parent, so this call reaches the platform implementation.
            root.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPresentingChildFragmentTag != null) {
            // Only the root's direct children are searched, by tag.
            Fragment presentedFragment = getChildFragmentManager().findFragmentByTag(mPresentingChildFragmentTag);
            if (presentedFragment != null)
                presentedFragment.onActivityResult(requestCode, resultCode, data);
            // Cleared after one delivery, so a later result is not forwarded again.
            mPresentingChildFragmentTag = null;
        }
    }

    /////////////// fragment life cycles ///////////////
    final <T extends Fragment> int replaceWith(String stackName, T newFragment, String tag) {
        FragmentManager manager = getFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.addToBackStack(stackName);

        // The container is this fragment's view parent, so the view must exist.
        ViewGroup parent = (ViewGroup)this.getView().getParent();
        int containerID = parent.getId();
        // Detach keeps this fragment in the manager; popping the entry removes the new fragment
        // and reattaches this one.
        transaction.detach(this);
        transaction.add(containerID, newFragment, tag);

        return transaction.commit();
    }

    final <T extends Fragment> T replaceWith(String stackName, Class<T> clazz, String tag, Bundle arguments) {
        try {
            T fragment = clazz.newInstance();
            if (arguments != null)
                fragment.setArguments(arguments);

            replaceWith(stackName, fragment, tag);
            return fragment;
        } catch (java.lang.InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mRecreated = savedInstanceState.getBoolean(STATE_BOOLEAN_KEY_RECREATED, false);
            mPresentingChildFragmentTag = savedInstanceState.getString(STATE_STRING_KEY_PRESENTINGFRAGMENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only top-level fragments are retained.
        if (this.getParentFragment() == null)
            this.setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Analyticsに画面遷移の情報を送信する.
        if (ENABLE_ANALYTICS) {
            EasyTracker tracker = EasyTracker.getInstance(getActivity());
            if (tracker !=null) {
                // The full class name is sent as the screen name.
                tracker.set(Fields.SCREEN_NAME, getClass().getName());
                tracker.send(MapBuilder.createAppView().build());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        View rootView = super.getView();
        View focusView = null;
        if (rootView != null)
            focusView = rootView.findFocus();

        if (focusView != null) {
            // Any focused view in this fragment's view loses focus on each resume.
            focusView.clearFocus();
        }

        if (mShouldFinish) {
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Always true, so any instance created from this state reports itself as recreated.
        outState.putBoolean(STATE_BOOLEAN_KEY_RECREATED, true);
        outState.putString(STATE_STRING_KEY_PRESENTINGFRAGMENT, mPresentingChildFragmentTag);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public final boolean isFinishing() {
        Activity activity = getActivity();
        // Also true while the hosting activity is finishing.
        return isRemoving() || (activity != null && activity.isFinishing());
    }

    protected final void hideSoftKeyboard() {
        Activity activity =  getActivity();
        // Needs an attached activity and an existing view for the window token.
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
}
