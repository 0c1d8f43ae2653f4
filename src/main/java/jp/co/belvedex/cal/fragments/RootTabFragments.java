/*
 * Builds the app's root bar of five tabs. setupTabs creates a tab view and a content container for
 * each tab id, and getTabContentFragment maps each id to its fragment. Four of the ids get a
 * NavigationFragment rooted at a list or menu screen, while the middle "record" id gets a plain
 * empty Fragment. A separate '+' button in the layout opens AddOverlayActivity, and a flag stops
 * repeated taps from opening it again until this fragment resumes.
 */
package jp.co.belvedex.cal.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.activities.AddOverlayActivity;
import jp.co.belvedex.cal.activities.AllMenuListFragment;
import jp.co.belvedex.cal.activities.AllPhotoListActivity;
import jp.co.belvedex.cal.activities.CalOtherTabFragment;
import jp.co.belvedex.cal.activities.CalendarMonthListActivity;
import jp.co.belvedex.fragments.NavigatedFragment;
import jp.co.belvedex.fragments.NavigationFragment;
import jp.co.belvedex.fragments.TabFragment;

public class RootTabFragments extends TabFragment {
	private static final String TAB_ID_CALENDAR = "calendar";
	private static final String TAB_ID_PHOTO = "photo";
	private static final String TAB_ID_DUMMY = "dummy";
	private static final String TAB_ID_MENU = "menu";
	private static final String TAB_ID_OTHER = "other";
	
	/**
	 * Each tab's content view takes the next id: 0x03e9 is 1001, so the five tabs get 1001 to
	 * 1005, again each time the retained instance sets its tabs up with a new view.
	 */
	private int tabContentViewId = 0x03e9;	// 適当な値
	/**
	 * Set by the '+' click and cleared in onResume; when the overlay closes and this fragment
	 * resumes, the button works again.
	 */
	private volatile boolean isShowingAddOverlay = false;

	@Override
	protected void setupTabs() {
		// Ids follow call order: calendar 1001, photo 1002, dummy 1003, menu 1004, other 1005.
		tabContentViewId = 0x03e9;
		this.addNewTab(
				TAB_ID_CALENDAR,
				this.getActivity().getString( R.string.label_tab_calendar ),
				R.drawable.tab_icon_calendar);
		this.addNewTab(
				TAB_ID_PHOTO,
				this.getActivity().getString( R.string.label_tab_photos ),
				R.drawable.tab_icon_photo,
				R.drawable.tab_bg_left_to_add);
		this.addNewTab(
				TAB_ID_DUMMY,
				this.getActivity().getString( R.string.label_tab_record ),
				R.drawable.tab_icon_add_off,
				R.drawable.tabbar_add_bg);
		this.addNewTab(
				TAB_ID_MENU,
				this.getActivity().getString( R.string.label_tab_foods ),
				R.drawable.tab_icon_menu,
				R.drawable.tab_bg_right_to_add);
		this.addNewTab(
				TAB_ID_OTHER,
				this.getActivity().getString( R.string.label_tab_more ),
				R.drawable.tab_icon_other);
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View root = super.onCreateView( inflater, container, savedInstanceState );
		
		// '+'ボタンにクリックリスナをセットする
		View btn = root.findViewById( R.id.shadowed_tab_button_add );
		btn.setOnClickListener( onAddButtonClick );
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isShowingAddOverlay = false;
	}
	
	@Override
	protected int getLayoutFileId() {
		return R.layout.fragment_shadowed_tab;
	}

	private void addNewTab( String tabId, String tabLabel, int tabIconId ) {
		// Tabs added through this form use the shared tab_bg_selector background; the photo, dummy
		// and menu tabs pass their own.
		this.addNewTab( tabId, tabLabel, tabIconId, R.drawable.tab_bg_selector );
	}
	
	private void addNewTab( String tabId, String tabLabel, int tabIconId, int tabBgId ) {
		LayoutInflater inflater = LayoutInflater.from( this.getActivity() );
		
		// Both views are inflated without a parent, so their root layout parameters from XML are
		// not applied.
		View content = inflater.inflate( R.layout.root_tab_content, null );
		View tab = inflater.inflate( R.layout.tab_item, null );
		
		View tabBg = tab.findViewById( R.id.tab_item_bg );
		TextView tabTitle = (TextView) tab.findViewById( R.id.tab_item_title );
		ImageView icon = (ImageView) tab.findViewById( R.id.tab_item_icon );
		
		tabBg.setBackgroundResource( tabBgId );
		tabTitle.setText( tabLabel );
		icon.setImageResource( tabIconId );
		
		// The post-increment gives this tab the current id and moves the counter on for the next
		// tab.
		content.setId( tabContentViewId++ );
		
		super.addTab( tabId, tab, content );
	}
	
	@Override
	protected Fragment getTabContentFragment( String tabId ) {
		// An id that matches none of the five constants returns null.
		Fragment f = null;
		if( tabId.equals( TAB_ID_CALENDAR ) ) {
			f = new CalendarMonthListRootFragment();
		} else if( tabId.equals( TAB_ID_PHOTO ) ) {
			f = new AllPhotoListRootFragment();
		} else if( tabId.equals( TAB_ID_DUMMY ) ) {
			// The dummy tab holds an empty Fragment; the record action goes through the '+' button
			// instead.
			f = new Fragment();
		} else if( tabId.equals( TAB_ID_MENU ) ) {
			f = new AllMenuListRootFragment();
		} else if( tabId.equals( TAB_ID_OTHER ) ) {
			f = new CalOtherTabRootFragment();
		}
		
		return f;
	}
	
	private final View.OnClickListener onAddButtonClick = new View.OnClickListener() {
		@Override
		synchronized public void onClick( View v ) {
			if( !isShowingAddOverlay ) {
				isShowingAddOverlay = true;
				Intent i = new Intent( getActivity(), AddOverlayActivity.class );
				startActivity( i );
			}
		}
	};
	
	/**
	 * Static nested classes, so the framework can recreate them by class name; each one starts its
	 * navigation stack at the screen that instanciateNavigatedFragment creates from the given
	 * class.
	 */
	public static class CalendarMonthListRootFragment extends NavigationFragment {
		@Override
		protected NavigatedFragment getRootFragment() {
			return this.instanciateNavigatedFragment( CalendarMonthListActivity.class );
		}
	}
	
	public static class AllPhotoListRootFragment extends NavigationFragment {
		@Override
		protected NavigatedFragment getRootFragment() {
			return this.instanciateNavigatedFragment( AllPhotoListActivity.class );
		}
	}

	public static class AllMenuListRootFragment extends NavigationFragment {
		@Override
		protected NavigatedFragment getRootFragment() {
			return this.instanciateNavigatedFragment( AllMenuListFragment.class );
		}
	}
	
	public static class CalOtherTabRootFragment extends NavigationFragment {
		@Override
		protected NavigatedFragment getRootFragment() {
			return this.instanciateNavigatedFragment( CalOtherTabFragment.class );
		}
	}

	
}
