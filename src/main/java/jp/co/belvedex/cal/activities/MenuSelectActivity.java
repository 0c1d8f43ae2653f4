/*
 * Lets the user pick a menu, either to attach it to a food tag on a photo or simply to return the
 * chosen menu's row ID to the caller. The static builders put extras into an Intent, and
 * getRootFragment hands all of those extras as arguments to either MenuAmountSelectFragment or
 * MenuSelectFragment. MenuSelectFragment resolves or creates the target tag, shows its thumbnail,
 * puts a search field in the navigation bar and embeds SearchMenuListFragment under the tag
 * "menu_list". The list fragment first shows local candidate menus filtered by keyword on the main
 * thread, then appends menus from a keyword request to the server. Picking a menu either finishes
 * with the menu's row ID as the result, or writes the menu into the tag and pushes the
 * amount-selection fragment.
 */
package jp.co.belvedex.cal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.belvedex.activities.NavigationActivity;
import jp.co.belvedex.activity.RestorableField;
import jp.co.belvedex.adapters.AbstractSectionAdapter;
import jp.co.belvedex.adapters.ListSection;
import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.api.PublicMenuApiBuilder;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.fragments.ObjectListFragment;
import jp.co.belvedex.cal.views.MenuItemView;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.image.BitmapUtils;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.fragments.NavigatedFragment;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.remote.Location;
import jp.co.belvedex.remote.RawData;
import jp.co.belvedex.request.FetchRequest;
import jp.co.belvedex.request.HttpFetchRequest;
import jp.co.belvedex.request.HttpFetchRequestImplURLConnection;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.QueryBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 食品タグにメニューを設定する際に使用するアクティビティ.
 *
 */
public class MenuSelectActivity extends NavigationActivity {
	private static final boolean LOG = false;
	private static final boolean ENABLE_LOG = true;

	/**
	 * Extra key for the tag row ID: written by openMenuSelect and setResultTag, read by
	 * getResultTagID and both loadArguments methods, and replaced with a newly created tag's ID in
	 * addListFragment.
	 */
	private static final String EXTRA_LONG_KEY_TAGID = "foodtag_id";

	/**
	 * The photo row ID and tag rectangle are read only in the create-tag branch of
	 * MenuSelectFragment.loadArguments, where they feed FoodTag.createTag.
	 */
	private static final String EXTRA_LONG_KEY_TARGETPHOTO = "target_photo";
	private static final String EXTRA_RECTF_KEY_TAGRECT = "tag_rect";
	/**
	 * 画像をクロップするアクティビティのリクエストコード.
	 */
	private static final int REQUEST_CODE_EDIT_THUMBNAIL = 1001;
	/**
	 * 新しいメニューの作成アクティビティのリクエストコード.
	 */
	private static final int REQUEST_CODE_CREATE_MENU = 1002;
	/**
	 * タグを即時作成する場合に真.
	 */
	private static final String EXTRA_BOOLEAN_KEY_CREATETAG = "create_tag";

	/**
	 * When true, getRootFragment starts at MenuAmountSelectFragment instead of the search
	 * fragment.
	 */
	private static final String EXTRA_BOOLEAN_KEY_SELECTAMOUNT = "selectAmount";
	/**
	 * Read with a default of true, so an Intent without this extra still allows creating menus.
	 */
	private static final String EXTRA_BOOLEAN_KEY_ALLOWCREATEMENU = "allowCreate";
	/**
	 * ユーザがメニューを選択した際に結果を返して終了する場合に真.
	 */
	private static final String EXTRA_BOOLEAN_KEY_RETURNONSELECTMENU = "returnOnSelect";
	/**
	 * Result extra carrying the chosen menu's row ID; it is set only when the list fragment runs
	 * in return-on-select mode.
	 */
	private static final String RESULT_LONG_KEY_SELECTEDMENUID = "selectedMenuId";

	@Override
	protected boolean allowAutoTransaction() {
		return true;
	}
	/**
	 * ユーザが選択したタグのIDを取得する.
	 * @param result onActivityResultでonに返されたIntent
	 * @return ユーザが選択したタグのID、選択されていない場合はnull
	 */
	public static Long getResultTagID(Intent result) {
		// -1 marks an absent extra, so -1 gives null while a stored ID such as 5 comes back boxed
		// as 5.
		long selected_id = result.getLongExtra(EXTRA_LONG_KEY_TAGID, -1);
		return selected_id >= 0 ? Long.valueOf(selected_id) : null;
	}
	/**
	 * 選択中のタグを返すResultを設定する
	 * @param result onActivityResultでonに渡されたIntent
	 * @param tag 選択されているタグ
	 */
	public static void setResultTag(Intent result, FoodTag tag) {
		result.putExtra(EXTRA_LONG_KEY_TAGID, tag.getRowID());
	}
	/**
	 * MenuSelectActivityでメニュー選択結果を取得する際に使用する.
	 * @param intent 遷移元のonActivityResultに渡されたIntent
	 * @return ユーザが選択したMenuのID
	 */
	public static Long getMenuIdForResult(Intent intent) {
		// hasExtra separates "absent" (null) from "stored", so the -1 fallback is not reached when
		// the key is present.
		if(intent != null && intent.hasExtra(RESULT_LONG_KEY_SELECTEDMENUID)) {
			return intent.getLongExtra(RESULT_LONG_KEY_SELECTEDMENUID, -1L);
		}
		return null;
	}
	/**
	 * タグを選択、タグの作成などをする際に遷移するIntentを作成する.
	 * @param context 遷移元のcontext
	 * @param targetPhoto タグを作成する対象の写真
	 * @param newTagRect 指定する座標
	 * @param isCalling 別アクティビティから呼び出す場合。ネストしたトランザクションに参加する用の処理を付加。
	 * @return 作成したIntent
	 */
	public static Intent createTagForResult(Context context,
			FoodPhoto targetPhoto,
			RectF newTagRect, boolean isCalling) {
		Intent intent = new Intent(context, MenuSelectActivity.class);
		intent.putExtra(EXTRA_BOOLEAN_KEY_CREATETAG, true);
		intent.putExtra(EXTRA_LONG_KEY_TARGETPHOTO, targetPhoto.getRowID());
		intent.putExtra(EXTRA_RECTF_KEY_TAGRECT, newTagRect);
		// The same flag is passed for both begin and end, so a calling activity either opens and
		// closes its own nested transaction or does neither.
		NavigationActivity.setEnableTransaction(intent, isCalling, isCalling);
		return intent;
	}
	/**
	 * MenuSelectActivityを開くIntentを作成する.
	 *
	 * @param context 遷移元
	 * @param targetTag 選択中のタグ。メニューを選択した場合に書き換える
	 * @param beginTransaction トランザクションを開始する場合に真
	 * @param endTransaction トランザクションを終了する場合に真
	 * @param selectAmount 分量選択画面から開始する場合に真
	 */
	public static Intent openMenuSelect(
				Context context, FoodTag targetTag,
				boolean beginTransaction,
				boolean endTransaction,
				boolean selectAmount) {
		Intent intent = new Intent(context, MenuSelectActivity.class);
		// With a null tag no tag extras are written, so selectAmount is never recorded and
		// getRootFragment falls back to MenuSelectFragment.
		if(targetTag != null) {
			intent.putExtra(EXTRA_LONG_KEY_TAGID, targetTag.getRowID());
			intent.putExtra(EXTRA_BOOLEAN_KEY_SELECTAMOUNT, selectAmount);
			if(selectAmount) {
				// The tag ID is also stored under "tag_id", the key that pushAmountSelect uses in
				// the bundle it builds for the amount fragment.
				intent.putExtra("tag_id", targetTag.getRowID());
			}
		}
		setEnableTransaction(intent, beginTransaction, endTransaction);
		return intent;
	}
	/**
	 * メニューを選択に対して検索ボックスを提供する.
	 * @param allowCreate 新規メニュー作成動作を許可する場合に真
	 */
	public static Intent openMenuSelectForResult(Context context, boolean allowCreate) {
		Intent intent = new Intent(context, MenuSelectActivity.class);
		intent.putExtra(EXTRA_BOOLEAN_KEY_ALLOWCREATEMENU, allowCreate);
		// No tag ID is set here, so choosing a menu returns its ID through the result instead of
		// opening amount selection.
		intent.putExtra(EXTRA_BOOLEAN_KEY_RETURNONSELECTMENU, true);
		return intent;
	}
	@Override
	protected NavigatedFragment getRootFragment() {
		NavigatedFragment f;
		Intent intent = getIntent();
		// A launch whose Intent has no extras at all fails here, because the fragments rely on
		// their arguments bundle.
		Bundle args = intent != null ? intent.getExtras() : null;
		if(args == null) {
			throw new IllegalArgumentException("an inappropriately configured intent passed to MenuSelectActivity.");
		}
		boolean selectAmount = args.getBoolean(EXTRA_BOOLEAN_KEY_SELECTAMOUNT, false);
		if(selectAmount) {
			f = new MenuAmountSelectFragment();
		} else {
			f = new MenuSelectFragment();
		}
		// The full extras bundle becomes the fragment's arguments, so every key written by the
		// builders reaches the loadArguments methods.
		f.setArguments(args);
		return f;
	}
	/**
	 * メニューを選択する際に使用するFragment
	 *
	 */
	public static class MenuSelectFragment extends NavigatedFragment {

		@Override
		protected void addRestorableFields(List<RestorableField> list) {
			super.addRestorableFields(list);
			// mCreatedTagID is kept across recreation by field name, so loadArguments reloads the
			// tag that was already created instead of creating a second one.
			list.add(RestorableField.createLongField(MenuSelectFragment.class, "mCreatedTagID"));
		}
		/**
		 * このFragmentを作成時のパラメータで作成されたタグがある場合。
		 */
		private Long mCreatedTagID = null;
		/**
		 * 選択するメニューがセットされているタグ.
		 */
		FoodTag mTargetTag = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// This must run before onCreateView and onResume, which read mCreatedTagID and
			// mTargetTag.
			loadArguments();

		}

		private View mRootView = null;
		/**
		 * メニュー名の検索フィールド.
		 */
		EditText mSearchField = null;
		/**
		 * タグのサムネイル.
		 */
		private ImageView mThumbnailView = null;

		/**
		 * Fragmentを起動する際にメニューの作成を許可している場合はこの値は真になる。
		 */
		private boolean mAllowCreate = true;
		/**
		 * On an Enter key-down it asks the child list to search for the field's text. An empty
		 * field starts no search, but the key event is still reported as handled so the field does
		 * not process Enter itself.
		 */
		private final View.OnKeyListener onSearchEdit = new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean altered = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					SearchMenuListFragment f =
							(SearchMenuListFragment) getChildFragmentManager()
							.findFragmentByTag("menu_list");
					String keyword = mSearchField.getText().toString();
					if (keyword != null & keyword.length() > 0) {
						f.startSearchMenuForKeyword(keyword);
					}
					altered = true;
				}
				return altered;
			}
		};
		/**
		 * The crop screen opens only when the tag's photo has an image. The tag's existing scale
		 * and centre are passed along when present, so cropping starts from the current framing.
		 */
		private View.OnClickListener onThumbnailClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FoodPhoto photo = mTargetTag.getPhoto();
				if (photo.hasPhoto()) {
					Intent intent = new Intent(getActivity(), ImageCropActivity.class);
					intent.putExtra("photo_id", photo.getRowID());
					if(mTargetTag.hasThumbnailProperties()) {
						intent.putExtra("scale", mTargetTag.getScale());
						intent.putExtra("center_point",
							new PointF(mTargetTag.getLocationX().floatValue(), mTargetTag.getLocationY().floatValue()));
					}
					startActivityForResult(intent, REQUEST_CODE_EDIT_THUMBNAIL);
				}
			}
		};
		/**
		 * 新しいメニューを追加するイベント.
		 */
		private final View.OnClickListener onAddClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current search text becomes the suggested name of the new menu.
				String keyword = mSearchField.getText().toString();
				Intent intent = MenuEditActivity.createMenu(getActivity(), keyword, true);
				startActivityForResult(intent, REQUEST_CODE_CREATE_MENU);
			}
		};

		@Override
		public void onAttachedToNavigation(NavigationBar navigation) {
			// The search field belongs to the navigation bar's custom layout, not to this
			// fragment's view, so it is looked up through navigation.getView().
			navigation.addCustomView(R.layout.navigation_custom_menu_select);
			mSearchField = (EditText) navigation.getView()
					.findViewById(R.id.navigation_search_field);
			mSearchField.setOnKeyListener(onSearchEdit);

			User u = SyncAppBase.getInstance(getActivity()).getCurrentUser();
			// A user property can hide the add button even when the arguments allow creating
			// menus.
			boolean disableMenuEdit = u.getPropertyAsBoolean("disable_menu_edit", false);

			if (mAllowCreate && !disableMenuEdit) {
				navigation.setAddButton(onAddClick);
			} else {
				// 新規作成ボタンを表示しない場合は幅を確保しない
				navigation.getView().findViewById(R.id.navigation_search_rightpadding)
						.setVisibility(View.GONE);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			mRootView = inflater.inflate(R.layout.activity_menu_select,
					container, false);
			mThumbnailView = (ImageView) mRootView
					.findViewById(R.id.menu_select_thumbnail);
			mThumbnailView.setOnClickListener(onThumbnailClick);

			// addListFragment adds the child list only if no fragment tagged "menu_list" exists,
			// so recreating the view does not stack a second list.
			addListFragment();
			return mRootView;
		}

		@Override
		public void onResume() {
			super.onResume();
			// The thumbnail is rebuilt on every resume, so framing saved in onActivityResult after
			// cropping shows up when returning.
			setTagThumbnail();

		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// A crop result counts only with a positive scale and a non-null centre; the 0.0
			// default means the scale extra was missing.
			if (requestCode == REQUEST_CODE_EDIT_THUMBNAIL && data != null) {
				float scale = data.getFloatExtra("crop_scale", 0.0f);
				PointF p = (PointF) data.getParcelableExtra("crop_center");
				if(scale > 0 && p != null) {
					try {
						mTargetTag.updateThumbnailProperties(p.x, p.y, scale);
						mTargetTag.markAsModifiedAndUpdate();
					} catch (InterruptedException e) {
						throw new RuntimeException("内部のロック周りのロジックに誤りが無いか確認して下さい.", e);
					}
				}

			} else if (requestCode == REQUEST_CODE_CREATE_MENU && data != null) {
				// After a menu is created, the list's cached local results are dropped and
				// reloaded so the new menu can appear among the candidates.
				AbstractDao<Menu> dao = SyncAppBase.getInstance(getActivity()).getDao(Menu.class);
				Menu m = MenuEditActivity.getCreatedMenu(data, dao);
				if (m != null) {
					Fragment f = getChildFragmentManager().findFragmentByTag("menu_list");
					if (f != null && f instanceof SearchMenuListFragment) {
						((SearchMenuListFragment) f).clearLocalResult();
						((SearchMenuListFragment) f).reload();
					}
				}
			}
		}

		/**
		 * The "menu_list" tag is the key that onSearchEdit and onActivityResult use to find this
		 * child.
		 */
		private void addListFragment() {
			FragmentManager manager = getChildFragmentManager();
			if (manager.findFragmentByTag("menu_list") == null) {
				FragmentTransaction transaction = manager.beginTransaction();
				Fragment listFragment = new SearchMenuListFragment();
				// A copy is edited so that removing the tag ID does not alter this fragment's own
				// arguments.
				Bundle args = new Bundle(getArguments());
				// A tag created by this fragment replaces any incoming tag ID, so the list
				// fragment loads that tag as its mTag.
				if(mCreatedTagID != null) {
					args.remove(EXTRA_LONG_KEY_TAGID);
					args.putLong(EXTRA_LONG_KEY_TAGID, mCreatedTagID);

				}
				listFragment.setArguments(args);
				transaction.add(R.id.menu_select_list_container, listFragment, "menu_list");
				transaction.commit();
			}
		}

		/**
		 * Draws the tag thumbnail decoded into a 300 by 300 bitmap that respects the tag's image
		 * orientation. With no tag, no thumbnail bytes or a failed decode, the view is hidden.
		 */
		private void setTagThumbnail() {
			if(mTargetTag != null) {
				byte[] data = mTargetTag.getThumbnailData();
				if(data != null) {
					Bitmap b = BitmapUtils.getScaledBitmap(data,
						300, 300,
						false, false,
						mTargetTag.getImageOrientation());
					if(b != null) {
						mThumbnailView.setImageBitmap(b);
						return;
					}
				}
			}
			mThumbnailView.setVisibility(View.GONE);
		}

		/**
		 * 引数からデータを読み出す.
		 */
		private void loadArguments() {
			Bundle bundle = getArguments();
			AbstractDao<FoodTag> dao = SyncAppBase.getInstance(getActivity()).getDao(FoodTag.class);
			if(bundle != null) {
				if(mCreatedTagID != null) {
					mTargetTag = dao.getObjectWithRowID(mCreatedTagID);
				} else if (bundle.containsKey(EXTRA_LONG_KEY_TAGID)) {
					long tag_id = bundle.getLong(EXTRA_LONG_KEY_TAGID);
					mTargetTag = dao.getObjectWithRowID(tag_id);
				} else {
					boolean isCreateTag = bundle.getBoolean(EXTRA_BOOLEAN_KEY_CREATETAG, false);
					if(isCreateTag) {
						Long photoID = bundle.getLong(EXTRA_LONG_KEY_TARGETPHOTO);
						RectF tagRect = bundle.getParcelable(EXTRA_RECTF_KEY_TAGRECT);
						FoodPhoto targetPhoto = dao.getHelper().dao(FoodPhoto.class).getObjectWithRowID(photoID);
						try {
							mTargetTag = FoodTag.createTag(targetPhoto, tagRect);
							// The new tag's ID is kept so the list fragment and a recreated
							// fragment both refer to this tag.
							mCreatedTagID = mTargetTag.getRowID();
						} catch(InterruptedException e) {
							throw new RuntimeException("内部のロック周りのロジックに誤りが無いか確認して下さい.", e);
						}
					}
				}
				mAllowCreate = bundle.getBoolean(EXTRA_BOOLEAN_KEY_ALLOWCREATEMENU, true);
				if(bundle.getBoolean(EXTRA_BOOLEAN_KEY_RETURNONSELECTMENU, false)){
					// In return-on-select mode the result starts as cancelled, so leaving without
					// a choice reports RESULT_CANCELED; onMenuSelect later overwrites it with
					// RESULT_OK.
					getActivity().setResult(Activity.RESULT_CANCELED);
				}
			}
		}
		/**
		 * メニューの選択リストを表す.
		 *
		 *
		 */
		public static class SearchMenuListFragment extends MenuListFragment {
			/**
			 * 分量選択などと継続して使う場合はセットされるタグ.
			 */
			private FoodTag mTag = null;

			/**
			 * 全メニュー一覧から名前で検索する際の文字列.
			 */
			private String keyword = null;
			/**
			 * 画像検索の際に前提条件として使用するメニューのIDのリスト.
			 */
			private List<Long> mImageSearchCandidate = null;
			/**
			 * キーワードでサーバーに問い合わせて得られたメニュー一覧
			 */
			List<Menu> mNetworkSearchResult = new ArrayList<>();
			/**
			 * 画像検索の結果。
			 */
			private List<Menu> mImageSearchResult = null;
			/**
			 * メニューIDをキー, タグIDを値とするマップ
			 * 「画像検索結果」の一覧で, ある種のメニューがどの分量付きタグによって選択されたかを
			 * 判定して分量を反映するために使用.
			 */
			private Map<Long, Long> mMenuTagMap = new HashMap<>();

			/**
			 * ユーザが選択したメニューをfinish()で返すならば真、分量選択ページに遷移して
			 * タグを完成させるならば偽.
			 */
			boolean mFinishOnSelect = false;
			/**
			 * タグを作成する場合に真. 分量選択画面に結果が必要かとして渡す.
			 */
			private boolean mNeedsResult = false;

			/**
			 * Each row's Menu is taken from the view tag, and rows without one are ignored. In
			 * return mode the menu's ID is returned and the activity finishes; otherwise the menu
			 * goes into the tag through pushAmountSelect.
			 */
			private final AdapterView.OnItemClickListener onMenuSelect = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					Menu menu = (Menu) view.getTag();
					if (menu != null) {
						AbstractDao<Menu> dao = SyncAppBase.getInstance(getActivity())
										.getDao(Menu.class);
						try {
							if(mFinishOnSelect) {
								// A menu not yet in the database, such as one built from the
								// server response, is inserted first so that getRowID yields a
								// stored ID.
								if(!menu.isInserted()) {
									menu.insert(dao);
									menu.markAsModified();
									menu.update();
								}
								Intent extra = new Intent();
								extra.putExtra(RESULT_LONG_KEY_SELECTEDMENUID,
										menu.getRowID());
								getActivity().setResult(Activity.RESULT_OK, extra);
								getActivity().finish();
							} else {
								pushAmountSelect(menu);
							}
						} catch (InterruptedException e) {
							throw new RuntimeException("内部のロック周りのロジックに誤りが無いか確認して下さい.", e);
						}

					}
				}
			};
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				loadArguments();
			}

			@Override
			protected AdapterView.OnItemClickListener getOnMenuClickListener() {
				return onMenuSelect;
			}
			/**
			 * Renders a row from the tag mapped to its menu in mMenuTagMap when there is one, so
			 * that tag's amount is shown; otherwise it renders the plain menu.
			 */
			private class MenuSelectAdapter extends SimpleHeaderMenuAdapter {

				public  MenuSelectAdapter(Context context, int cacheCount) {
					super(context, cacheCount);
				}

				@Override
				protected void configureItemView(View itemView, Menu menu,
						LruCache<Menu, Bitmap> imageCache) {
					Long menuID = menu != null ? menu.getRowID() : null;
					Long tagID = menuID != null
						? mMenuTagMap.get(menuID)
						: null;
					// mMenuTagMap is only passed to Menu.menuCandidateForTag in the branch of
					// loadLocalResult where mTag is non-null, which is what allows mTag to be
					// dereferenced here once a tag ID is found.
					FoodTag tag = tagID != null
						? mTag.getDao().getObjectWithRowID(tagID)
						: null;
					if (tag != null) {
						MenuItemView.setMenuToView(itemView,
							tag, imageCache);
					} else {
						MenuItemView.setMenuToView(itemView, menu, imageCache);
					}
				}

			}
			/**
			 * 指定したメニューで分量を選択するViewに遷移する.
			 * @param menu 対象のメニュー
			 * @throws InterruptedException タグの更新時のエラー
			 */
			final void pushAmountSelect(Menu menu) throws InterruptedException {
				// Saves the menu into mTag and then pushes the amount fragment on the parent with
				// "tag_id" and "needs_result". If the parent is not a MenuSelectFragment, the tag
				// is still updated but no page is pushed.
				Menu oldMenu = mTag.getMenu();
				mTag.setMenu(menu);
				// The amount is reset to the menu's base amount only when a different Menu object
				// is chosen (reference comparison), so choosing the same object keeps the amount
				// already set.
				if(menu != oldMenu && menu != null) {
					mTag.setMenuAmount(menu.getBaseAmount());
				}
				mTag.markAsModifiedAndUpdate();
				Bundle b = new Bundle();
				b.putLong("tag_id", mTag.getRowID());
				b.putBoolean("needs_result", mNeedsResult);
				Fragment parent = getParentFragment();
				if(parent instanceof MenuSelectFragment) {
					MenuSelectFragment f = (MenuSelectFragment) parent;
					f.pushFragment(MenuAmountSelectFragment.class, "menu_amount_select", b);
				}
			}

			@Override
			protected ObjectListFragment<Menu>.LoadObjectTask createLoadTask() {
				return new LoadSearchMenuTask();
			}

			public class LoadSearchMenuTask extends ObjectListFragment<Menu>.LoadObjectTask {
				/**
				 * It is volatile because doInBackground assigns it on the task's worker thread.
				 */
				private volatile HttpFetchRequest mCurrentRequest = null;

				@Override
				protected List<Section<Menu>> doInBackground(Void... params) {
					// loadLocalResult does real work only while mImageSearchResult is null, so
					// later searches reuse the cached local list.
					loadLocalResult();

					final List<Section<Menu>> sections = new ArrayList<>();
					String labelImageResult = getString(R.string.label_image_search_result);
					// With keyword "curry" the title becomes the image-result label followed by
					// "(curry)"; without a keyword it is the bare label.
					String imageResultTitle = (
							keyword != null && keyword.length() > 0
							? String.format("%s(%s)", labelImageResult, keyword)
							: labelImageResult);
					List<Menu> searchedImageList
						= getMenusForKeyword();
					Section<Menu> imageResultSection = new ListSection<>(searchedImageList, imageResultTitle);
					sections.add(imageResultSection);
					// 結果を即時返す.
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							AbstractSectionAdapter<Menu> adapter = getAdapter();
							adapter.setSections(sections);
							adapter.notifyDataSetChanged();
						}
					});

					// The server is queried only for a non-empty keyword. Its section is built
					// from mNetworkSearchResult right after run() returns, and the callback
					// assigns that field.
					if(keyword != null && keyword.length() > 0) {
						mCurrentRequest = searchMenuForKeyword(keyword);
						mCurrentRequest.run();

						String labelResult = getString(R.string.label_search_result);
						String networkTitle = String.format("%s(%s)", labelResult, keyword);
						Section<Menu> networkResultSection = new ListSection<>(mNetworkSearchResult, networkTitle);
						sections.add(networkResultSection);
					}
					return sections;
				}
			}

			/**
			 * 前回キーワード検索した文字列に対する検索結果を消去する.
			 */
			public void clearLocalResult() {
				// Setting both to null makes the next loadLocalResult recompute the candidates and
				// reload the menus from the database.
				mImageSearchResult = null;
				mImageSearchCandidate = null;
			}
			/**
			 * ローカルの写真から取得できるメニュー一覧を取得する.
			 */
			private void loadLocalResult() {
				if(mImageSearchResult == null) {
					// Candidates come from the tag when it has thumbnail properties. The tag's
					// current stored menu is put first if it is missing, e.g. candidates [7, 3]
					// with current menu 5 become [5, 7, 3].
					if(mTag != null && mTag.hasThumbnailProperties()) {
						mImageSearchCandidate
							= Menu.menuCandidateForTag(mTag, mMenuTagMap, true);
						Menu original = mTag.getMenu();
						if(original != null && original.isInserted()) {
							Long menuID = original.getRowID();
							if(!mImageSearchCandidate.contains(menuID)) {
								mImageSearchCandidate.add(0, menuID);
							}
						}
					} else {
						mImageSearchCandidate = queryAllMenuIDs();
					}
					mImageSearchResult = loadImageSearchResult();
				}
			}
			@Override
			public void onResume() {
				super.onResume();
				// The keyword is cleared on each resume, so the next reload shows the unfiltered
				// local list.
				keyword = null;
			}
			@Override
			protected AbstractSectionAdapter<Menu> createAdapter() {
				// 200 is the cache count handed to the adapter.
				return new MenuSelectAdapter(getActivity(), 200);
			}
			/**
			 * 検索結果のメニューのリストを取得する.
			 * キーワードが指定されていれば画像検索結果をタイトルで絞り込んで返す.
			 *
			 * @return 現在の検索結果に基づいたメニューのリスト
			 */
			private List<Menu> getMenusForKeyword() {
				List<Menu> list;
				// Filtering is a case-sensitive substring match with String.contains: "curry"
				// matches "chicken curry" but not "Curry"; titles that are null are skipped.
				if(keyword != null && keyword.length() > 0) {
					list = new ArrayList<>();
					for(Menu m : mImageSearchResult) {
						String title = m.getTitle();
						if(title != null && title.contains(keyword)) {
							list.add(m);
						}
					}
					return list;
				} else {
					return mImageSearchResult;
				}
			}
			/**
			 * 画像検索の候補となるメニュー群のリストを作成する.
			 *
			 * @return 全メニューのIDをタイトル順に並べたリスト。
			 *
			 */
			private List<Long> queryAllMenuIDs(){
				AbstractDao<Menu> dao = SyncAppBase.getInstance(getActivity()).getDao(Menu.class);
				QueryBuilder qb = new QueryBuilder();
				final List<Long> ids = new ArrayList<>();

				// Only _id is selected, so column 0 of each row is the ID, and rows come in
				// ascending title order.
				qb.setSortKey("title ASC");
				qb.setColumns(new String[] {"_id"});
				AbstractDao.OnQuery onQuery = new AbstractDao.OnQuery() {

					@Override
					public void run(Cursor cursor) {
						if(cursor != null) {

							boolean r = cursor.moveToFirst();
							while(r) {
								ids.add(cursor.getLong(0));
								r = cursor.moveToNext();
							}
						}
					}
				};
				dao.queryOnMainThread(qb, onQuery);
				return ids;
			}
			/**
			 * 検索に用いる文字列をセットして検索する.
			 * @param word メニュー名検索のキーワード
			 */
			public void startSearchMenuForKeyword(String word) {
				keyword = word;
				// Existing sections are removed before reloading, so results from the previous
				// keyword disappear at once.
				getAdapter().removeAllSections();
				reload();
			}
			/**
			 * Webサーバーにメニューをキーワード検索するリクエストを作成する.
			 *
			 * @param keyword メニュー名検索のキーワード
			 */
			private HttpFetchRequest searchMenuForKeyword(String keyword) {
				User user = SyncAppBase.getInstance(getActivity()).getCurrentUser();
				PublicMenuApiBuilder builder = new PublicMenuApiBuilder(
						PublicMenuApiBuilder.API.GET_MENU_LIST_FOR_KEYWORD);
				builder.setUser(user);
				builder.setKeyword(keyword);
				// The URI carries the endpoint only; the query parameters are attached separately
				// with setParams before the request is returned.
				Location l = new Location(builder.createUri());

				HttpFetchRequest rq = new HttpFetchRequestImplURLConnection(l,
					new FetchRequest.Callback() {

					@Override
					public void onFetchFinished(RawData data) {
						// The response is expected as a JSON array of menu objects, each converted
						// into a user menu. The list is assigned only after every element parses,
						// so a JSONException is logged and leaves mNetworkSearchResult as it was.
						String jsonResponse = data.getStringData();
						try {
							List<Menu> menuList = new ArrayList<>();
							JSONArray rootArray = new JSONArray(jsonResponse);
							int n = rootArray.length();
							for(int i = 0; i < n; ++i) {
								JSONObject jsonMenu = rootArray.getJSONObject(i);
								Menu m = new Menu();
								m.setValuesUsingJsonObject(jsonMenu);
								try {
									Menu userMenu = m.createUserMenu(null, false);
									menuList.add(userMenu);
								} catch (InterruptedException e) {
									throw new RuntimeException(e);
								}
							}
							mNetworkSearchResult = menuList;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				rq.setParams(builder.queryParams());
				return rq;
			}
			/**
			 * 画像検索を行った結果のメニュー一覧を取得する.
			 * @return 画像検索結果のメニュー一覧
			 */
			private List<Menu> loadImageSearchResult() {
				List<Menu> menuList = new ArrayList<>();
				AbstractDao<Menu> dao = SyncAppBase.getInstance(getActivity()).getDao(Menu.class);
				// Candidate IDs that have no matching row are skipped, and the order of the
				// candidates is kept.
				for(Long menuID : mImageSearchCandidate) {
					Menu m = dao.getObjectWithRowID(menuID);
					if(m != null) {
						menuList.add(m);
					}
				}
				return menuList;
			}
			/**
			 * Activityとして呼び出された時にIntentから引数を抽出する.
			 */
			private void loadArguments() {
				Bundle args = getArguments();

				// Reads the tag ID that addListFragment may have replaced with a newly created
				// tag's ID; mTag is loaded from it.
				Long tagID = args != null
						? args.getLong(EXTRA_LONG_KEY_TAGID)
						: null;
				if(tagID != null) {
					AbstractDao<FoodTag> dao =
							SyncAppBase.getInstance(getActivity()).getDao(FoodTag.class);
					mTag = dao.getObjectWithRowID(tagID);
				}
				mFinishOnSelect = args != null
						? args.getBoolean(EXTRA_BOOLEAN_KEY_RETURNONSELECTMENU, false)
						: false;
				// The create-tag flag is forwarded as "needs_result" when the amount fragment is
				// pushed.
				mNeedsResult = args != null
						? args.getBoolean(EXTRA_BOOLEAN_KEY_CREATETAG, false)
						: false;
			}
		}

	}

}
