/*
 * Top-of-screen navigation fragment with a title, left and right buttons, an add image button and
 * a custom view container. onCreateView inflates the layout, caches those views and then tells a
 * NavigationFragment parent the bar exists. Setters guarded on mRoot or the cached views do
 * nothing before that. The right button and the add button are shown in place of each other, and
 * clearState returns every part to a blank state for the next screen.
 */
package jp.co.belvedex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.belvedex.cal.R;

/**
 * ナビゲーションフラグメント上部に表示される一連のナビゲーションバーです。
 *
 */
public class NavigationBar extends Fragment {

	/**
	 * ナビゲーションバーのボタンのスタイルと背景を表します。
	 *
	 */
	public static enum NavigationButtonStyle {
		/**
		 * 通常の戻るなどのボタンです。
		 */
		CLEAR(R.drawable.button_clear),
		
		/**
		 * 削除ボタンです。
		 */
		DELETE(R.drawable.button_red),
		
		/**
		 * 保存ボタンです。
		 */
		SAVE(R.drawable.button_orange);

		/**
		 * ボタンスタイルを指定します。
		 * @param resId ドローアブルリソースID
		 */
		private NavigationButtonStyle(int resId) {
			drawableId = resId;
		}

		/**
		 * ドローアブルリソースIDです。
		 */
		public final int drawableId;
	}

	/**
	 * Null until onCreateView; several methods use it as the sign that all the view fields below
	 * have been looked up.
	 */
	private View mRoot = null;
	private TextView mTitleView = null;
	private Button mLeftButton = null;
	private Button mRightButton = null;
	private ImageButton mAddButton = null;
	private ViewGroup mCustomView = null;

	/**
	 * タイトルを表示するテキストビューを参照します。
	 * @return テキストビュー
	 */
	public final TextView getTitleView() {
		return mTitleView;
	}

	/**
	 * 左上部のナビゲーションボタンを参照します。
	 * @return ボタン
	 */
	public final Button getLeftButton() {
		return mLeftButton;
	}

	/**
	 * 右上部のナビゲーションボタンを参照します。
	 * @return ボタン
	 */
	public final Button getRightButton() {
		return mRightButton;
	}

	/**
	 * レイアウトリソースIDを返します。
	 * @return レイアウトリソースID
	 */
	protected int getLayoutFileId() {
		// A subclass may return another layout, but any of the ids looked up in onCreateView that
		// it lacks leave the matching field null.
		return R.layout.navigation_bar;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRoot = inflater.inflate(getLayoutFileId(), container, false);

		// レイアウトリソースを取得
		mTitleView = (TextView) mRoot.findViewById(R.id.navigation_title);
		mLeftButton = (Button) mRoot.findViewById(R.id.navigation_button_left);
		mRightButton = (Button) mRoot
				.findViewById(R.id.navigation_button_right);
		mAddButton = (ImageButton) mRoot.findViewById(R.id.navigation_button_add);
		mCustomView = (ViewGroup) mRoot.findViewById(R.id.navigation_custom_container);

		// 親がNavigationFragmentの場合通知する
		Fragment parent = getParentFragment();
		// The parent is told only after every view field is set, so its callback can already
		// configure the bar.
		if (parent instanceof NavigationFragment) {
			((NavigationFragment) parent).onNavigationBarCreated();
		}
		
		return mRoot;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * タイトル文字列を変更します
	 * @param newTitle ナビゲーションバーの中央に表示するタイトル
	 */
	public void setTitle(String newTitle) {
		if(mTitleView != null) {
			mTitleView.setText(newTitle);
		}
	}
	
	/**
	 * タイトル文字列を変更します
	 * @param resId 文字列リソースID
	 */
	public void setTitle(int resId) {
		if(mTitleView != null) {
			mTitleView.setText(resId);
		}
	}
	
	/**
	 * 右側ボタンのテキストとクリック時のアクションを変更します。
	 * @param title ボタンに表示する文字列リソースID
	 * @param style ボタンのスタイル
	 * @param action クリック時のアクション
	 */
	public void setRightButtonTitle(int title, final NavigationButtonStyle style, final View.OnClickListener action) {
		if(mRoot != null) {
			// Showing the right button hides the add button, and setAddButton does the reverse, so
			// these setters never leave both visible.
			mAddButton.setVisibility(View.GONE);
			setButtonTitle(mRightButton, title, style, action);
		}
	}
	
	/**
	 * 左側ボタンのテキストとクリック時のアクションを変更します。
	 * @param title ボタンに表示する文字列リソースID
	 * @param style ボタンのスタイル
	 * @param action クリック時のアクション
	 */
	public void setLeftButtonTitle(int title, final NavigationButtonStyle style, final View.OnClickListener action) {
		setButtonTitle(mLeftButton, title, style, action);
	}

	public void setAddButton(View.OnClickListener action) {
		if(mRoot != null) {
			mRightButton.setVisibility(View.GONE);
			mAddButton.setVisibility(View.VISIBLE);
			mAddButton.setOnClickListener(action);
		}
	}
	
	private static void setButtonTitle(Button w, int title, NavigationButtonStyle style, final View.OnClickListener action) {
		w.setVisibility(View.VISIBLE);
		w.setText(title);
		w.setBackgroundResource(style.drawableId);
		w.setOnClickListener(action);
	}

	/**
	 * カスタムエリアにViewを挿入します。
	 * @param layoutID レイアウトID
	 */
	public void addCustomView(int layoutID) {
		if(mCustomView != null) {
			mCustomView.setVisibility(View.VISIBLE);
			// Inflating with mCustomView as root attaches the new views to it after any added
			// earlier; unlike the View overload, the title stays visible.
			getActivity().getLayoutInflater().inflate(layoutID, mCustomView);
		}
	}

	/**
	 * カスタムエリアにViewを挿入します。
	 * @param customView ナビゲーションバーのカスタムエリアに挿入するView
	 */
	public void addCustomView(View customView) {
		if(mRoot != null) {
			// The title is hidden so the custom view appears in its place.
			mTitleView.setVisibility(View.GONE);
			mCustomView.setVisibility(View.VISIBLE);
			mCustomView.addView(customView);
		}
	}

	/**
	 * テキスト表示非表示にあわせてパディングを調整します。
	 */
	public final void adjustTitlePadding() {
		if (mRoot != null) {
			// The padding is applied after the next layout pass, because button widths are 0 until
			// the buttons have been measured.
			mTitleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					// The listener removes itself, so the padding is computed once per call and
					// not after every later layout.
					mTitleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// Both sides get the wider button's width plus 20 pixels so the title stays
					// centred; for example buttons 120 and 80 wide give padding of 140 on each
					// side.
					int w = Math.max(mRightButton.getWidth(), mLeftButton.getWidth()) + 20;
					mTitleView.setPadding(w, 0, w, 0);
				}
			});
			// Requesting layout makes sure a pass happens to fire the listener.
			mTitleView.requestLayout();
		}
	}
	
	/**
	 * ナビゲーションバーの表示状態を初期化します。
	 */
	public final void clearState() {
		// Resets everything the setters change, including click listeners, padding and custom
		// views, so one screen's buttons and title do not carry over; NavigatedFragment.onStart
		// calls this before each attach.
		if(mRoot != null) {
			mTitleView.setVisibility(View.VISIBLE);
			mTitleView.setText(null);
			mTitleView.setPadding(0, 0, 0, 0);
			mLeftButton.setVisibility(View.GONE);
			mLeftButton.setOnClickListener(null);
			mRightButton.setVisibility(View.GONE);
			mRightButton.setOnClickListener(null);
			mAddButton.setVisibility(View.GONE);
			mAddButton.setOnClickListener(null);
			mCustomView.removeAllViews();
		}
	}
}
