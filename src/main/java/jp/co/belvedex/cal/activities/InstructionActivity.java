/*
 * Shows a swipeable set of seven help images inside a navigation activity and closes through a
 * button on the last page. The launching intent's extras become the arguments of the root
 * InstructionFragment, so the open_root_on_finish flag reaches both the activity, where it blocks
 * the back key, and the fragment, where it makes the close button open the root tab before
 * finishing. The pager adapter creates one page fragment per drawable. Whenever the primary page
 * changes, it moves the page indicator and swaps it for the close button on the last page.
 */
package jp.co.belvedex.cal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.belvedex.activities.NavigationActivity;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.fragments.NavigatedFragment;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.fragments.TransitionFragment;
import jp.co.belvedex.views.PageIndicator;

public class InstructionActivity extends NavigationActivity {
	private static final String ARGS_BOOLEAN_KEY_OPENROOTONFINISH = "open_root_on_finish";

	@Override
	protected NavigatedFragment getRootFragment() {
		// The whole extras bundle is handed over, which is how the open_root_on_finish flag gets
		// to InstructionFragment.onCreate.
		NavigatedFragment f = new InstructionFragment();
		Intent intent = getIntent();
		Bundle args = intent != null ? intent.getExtras() : null;
		if (args != null) {
			f.setArguments(args);
		}
		return f;
	}
	
	/**
	 * Intent for the first-run path: with the flag true, back presses are ignored and closing the
	 * guide opens the root tab.
	 */
	public static Intent openForFirstTime(Context context) {
		Intent intent = new Intent(context, InstructionActivity.class);
		intent.putExtra(ARGS_BOOLEAN_KEY_OPENROOTONFINISH, true);
		
		return intent;
	}
	
	/**
	 * Read once in onCreate from the same extra; it stays false for a plain launch, so back
	 * behaves normally there.
	 */
	private boolean mDisableBackButton = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent != null) {
			mDisableBackButton = intent.getBooleanExtra(ARGS_BOOLEAN_KEY_OPENROOTONFINISH, false);
		}
	}
	
	@Override
	public void onBackPressed() {
		// While the flag is set, back is swallowed, leaving the close button on the last page as
		// the way out.
		if (!mDisableBackButton) {
			super.onBackPressed();
		}
	}
	
	public static class InstructionFragment extends NavigatedFragment {
		
		private View mRootView = null;
		private ViewPager mPager = null;
		private PageIndicator mIndicator = null;
		private View mCloseButton = null;
		
		/**
		 * Keeps its default false when the argument is absent, because that value is passed back
		 * as the default at the getBoolean call.
		 */
		boolean mOpenRootTabOnFinish = false;
		
		private class PagerAdapter extends FragmentStatePagerAdapter {
			/**
			 * Must not exceed the length of resIds, since getItem indexes that array directly with
			 * any index below this count.
			 */
			private final int totalCount = 7;
			private final int[] resIds = new int[] {
					R.drawable.help1, R.drawable.help2, R.drawable.help3, 
					R.drawable.help4, R.drawable.help5, R.drawable.help6,
					R.drawable.help7
			};

			public PagerAdapter(FragmentManager fm) {
				super(fm);
			}

			@Override
			public Fragment getItem(int index) {
				Bundle args = new Bundle();
				args.putInt("resID", resIds[index]);
				
				Fragment f = new InstructionPageFragment();
				f.setArguments(args);
				return f;
			}

			@Override
			public int getCount() {
				return totalCount;
			}
			
			@Override
			public void setPrimaryItem(View container, int index, Object object) {
				mIndicator.setCurrentIndex(index, totalCount);
			}

			@Override
			public void setPrimaryItem(ViewGroup container, int index, Object object) {
				// With totalCount 7, index 6 hides the indicator and shows the close button, and
				// indices 0 to 5 do the reverse. INVISIBLE keeps the indicator's space in the
				// layout, while GONE removes the button's.
				mIndicator.setCurrentIndex(index, totalCount);
				
				// the last page shows the close button instead of the indicator
				mIndicator.setVisibility(index == totalCount-1 ? View.INVISIBLE : View.VISIBLE);
				mCloseButton.setVisibility(index == totalCount-1 ? View.VISIBLE : View.GONE);
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			Bundle args = getArguments();
			
			if (args != null) {
				mOpenRootTabOnFinish = args.getBoolean(ARGS_BOOLEAN_KEY_OPENROOTONFINISH, mOpenRootTabOnFinish);
			}
		}
		
		public static class InstructionPageFragment extends TransitionFragment {
			
			private int resId = 0;
			
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				// Relies on the arguments set in getItem, so a page must be created through the
				// adapter.
				resId = getArguments().getInt("resID");
			}
			
			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
				View rootView = inflater.inflate(R.layout.fragment_instruction_page, container, false);
				ImageView imageView = (ImageView)rootView.findViewById(R.id.instruction_page_image);
				imageView.setImageResource(resId);
				return rootView;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			
			mRootView = inflater.inflate(R.layout.activity_instruction, container, false);
			
			mPager = (ViewPager) mRootView.findViewById(R.id.instruction_pager);
			mIndicator = (PageIndicator)mRootView.findViewById(R.id.instruction_indicator_page);
			mCloseButton = mRootView.findViewById(R.id.instruction_button_close);
			
			// The pages are nested fragments, so they use the child manager. setPrimaryItem
			// touches mIndicator and mCloseButton, which is why both are looked up before the
			// adapter is set.
			mPager.setAdapter(new PagerAdapter(getChildFragmentManager()));
			mCloseButton.setOnClickListener(mCloseClick);
			
			return mRootView;
		}
		
		private final View.OnClickListener mCloseClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the flag, the root tab is started before this activity finishes. Without
				// it, finishing just returns to the previous screen.
				if (mOpenRootTabOnFinish) {
					Intent intent = RootTabActivity.openRootTab(getActivity());
					startActivity(intent);
				}
				
				getActivity().finish();
			}
		};
		
		@Override
		protected void onAttachedToNavigation(NavigationBar navigation) {
			navigation.setTitle(R.string.label_usage);
		}
	}
}
