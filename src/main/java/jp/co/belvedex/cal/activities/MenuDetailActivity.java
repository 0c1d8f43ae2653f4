/*
 * Shows one menu's details. The root fragment loads the menu named by the row ID in the launch
 * intent, fills a header view and the title from it on each resume, and hosts a child list
 * fragment of the menu's entries. The navigation bar gets an Edit button that opens the menu
 * editor unless the current user's disable_menu_edit property is true. The screen finishes when
 * the menu is missing or deleted locally.
 */
package jp.co.belvedex.cal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.belvedex.activities.NavigationActivity;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.views.MenuItemView;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.fragments.NavigatedFragment;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.sqlite.AbstractDao;

public class MenuDetailActivity extends NavigationActivity {
	private static final String EXTRA_LONG_KEY_MENUID = "targetMenuId";
	
	/**
	 * メニュー詳細画面を開くためのIntentを生成する
	 * @param activity コンテキストクラス
	 * @param menu 表示対象のメニュー
	 */
	public static Intent openMenuDetail(Context activity, Menu menu) {
		Intent intent = new Intent(activity, MenuDetailActivity.class);
		// The row ID is the only extra; getRootFragment hands all intent extras to the fragment as
		// its arguments.
		intent.putExtra(EXTRA_LONG_KEY_MENUID, menu.getRowID());

		return intent;
	}

	@Override
	protected NavigatedFragment getRootFragment() {
		NavigatedFragment fragment = new MenuDetailFragment();
		fragment.setArguments(getIntent().getExtras());
		
		return fragment;
	}
	
	public static class MenuDetailFragment extends NavigatedFragment {
		Menu mMenu = null;
		private View mRootView = null;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			loadArguments();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);

			mRootView = inflater.inflate(R.layout.activity_menu_detail, container, false);
			// Without a menu onResume closes the screen. A list restored with the fragment is kept.
			if(mMenu != null && getChildFragmentManager().findFragmentByTag("entry_of_menu") == null) {
				addMenuEntryFragment();
			}

			return mRootView;
		}
		
		@Override
		public void onResume() {
			super.onResume();
			
			// Checked on every resume, so a menu deleted locally while another screen was on top
			// closes this one; otherwise the header and title are refreshed.
			if(mMenu != null && !mMenu.deletedLocally()) {
				setMenuInfo();
			} else {
				getActivity().finish();
			}
		}
		
		@Override
		public void onAttachedToNavigation(NavigationBar navigation) {
			boolean disableMenuEdit = SyncAppBase.getInstance(getActivity()).getCurrentUser().getPropertyAsBoolean("disable_menu_edit", false);
			if(!disableMenuEdit) {
				navigation.setRightButtonTitle(R.string.label_edit, NavigationBar.NavigationButtonStyle.CLEAR, onEditClick);
			} else {
				// With editing disabled there is no right button, so the padding view that
				// reserves its space is hidden.
				navigation.getView().findViewById(R.id.navigation_search_rightpadding).setVisibility(View.GONE);
			}
			
			navigation.adjustTitlePadding();
		}
		
		private void loadArguments() {
			Bundle arguments = this.getArguments();
			if (arguments == null) {
				// Arguments are required; a missing ID reads as -1 and is passed to the lookup as
				// is.
				throw new RuntimeException();
			}
			long menuId = arguments.getLong(EXTRA_LONG_KEY_MENUID, -1);
			AbstractDao<Menu> menuDao = SyncAppBase.getInstance(getActivity()).getDao(Menu.class);
			mMenu = menuDao.getObjectWithRowID(menuId);
		}
		
		private void addMenuEntryFragment() {
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment fragment = new EntryOfMenuListFragment();
			Bundle args = new Bundle();
			args.putLong("menu_id", mMenu.getRowID());
			fragment.setArguments(args);
			// The tag lets onCreateView find a list restored with the fragment and skip adding a
			// second one.
			ft.add(R.id.menu_detail_grid_container, fragment, "entry_of_menu");
			ft.commit();
		}
		
		private void setMenuInfo() {
			View menuInfoView = mRootView.findViewById(R.id.menu_detail_item_menu);
			MenuItemView.setMenuToView(menuInfoView, mMenu, null);
			
			setTitle(mMenu.getTitle());
		}
		
		private final View.OnClickListener onEditClick = new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the editor as a new activity; on return, onResume redraws the header and
				// title from mMenu.
				Intent intent = MenuEditActivity.editMenu(getActivity(), mMenu, true);
				startActivity(intent);
			}
		};
	}
}
