/*
 * Lets the user create or edit one stored Menu record, pick its unit, merge another menu into it,
 * or delete it. The static intent builders put the row id or a create flag into the extras, and
 * getRootFragment hands those extras to MenuEditFragment as its arguments. The fragment loads the
 * menu from its DAO, or inserts a new row, and text watchers write each edit straight into that
 * in-memory object. Save marks the DAO transaction successful, sets the result in create mode and
 * finishes; onPause then calls update() on the way out. The merge choice comes back through
 * onActivityResult and is replayed from onResume.
 */
package jp.co.belvedex.cal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.belvedex.activities.BaseActivity;
import jp.co.belvedex.activities.NavigationActivity;
import jp.co.belvedex.activity.RestorableField;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.fragments.BaseDialogFragment;
import jp.co.belvedex.cal.fragments.PickerDialogFragment;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.data.menu.Unit;
import jp.co.belvedex.fragments.NavigatedFragment;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.fragments.NavigationFragment;
import jp.co.belvedex.listener.SimpleTextWatcher;
import jp.co.belvedex.picker.PickerView;
import jp.co.belvedex.picker.adapter.ArrayPickerAdapter;
import jp.co.belvedex.picker.adapter.PickerAdapter;
import jp.co.belvedex.picker.adapter.SimpleColumnAdapter;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.views.GroupedTableCell;

public class MenuEditActivity extends NavigationActivity {
	/**
	 * These keys serve both as intent extras and as fragment arguments, because getRootFragment
	 * copies the extras unchanged.
	 */
	private static final String EXTRA_LONG_KEY_MENUID = "menu_id";
	private static final String EXTRA_STRING_KEY_TITLE = "default_title";
	private static final String EXTRA_BOOLEAN_KEY_CREATEMENU = "create_menu";
	
	/**
	 * Checked in MenuEditFragment.onActivityResult to recognise the menu picked for a merge.
	 */
	private static final int REQUEST_CODE_SELECTMENU = 1001;

	private static final boolean LOG = false;
	
	@Override
	protected boolean allowAutoTransaction() {
		return true;
	}
	
	/**
	 * Throws IllegalArgumentException for a null menu. Only the row id is sent, so the fragment
	 * reloads the menu from the DAO. copyOnWrite is passed as both flags of setEnableTransaction.
	 */
	public static Intent editMenu(Context context, Menu menu, boolean copyOnWrite) {
		if (menu == null) {
			throw new IllegalArgumentException();
		}
		
		Intent intent = new Intent(context, MenuEditActivity.class);
		intent.putExtra(EXTRA_LONG_KEY_MENUID, menu.getRowID());
		setEnableTransaction(intent, copyOnWrite, copyOnWrite);
		return intent;
	}
	
	/**
	 * The title extra is added only when non-null; without it, args.getString returns null and the
	 * new menu starts with a null title.
	 */
	public static Intent createMenu(final Context context, final String title, final boolean copyOnWrite) {
		Intent intent = new Intent(context, MenuEditActivity.class);
		intent.putExtra(EXTRA_BOOLEAN_KEY_CREATEMENU, true);
		if (title != null) {
			intent.putExtra(EXTRA_STRING_KEY_TITLE, title);
		}
		setEnableTransaction(intent, copyOnWrite, copyOnWrite);
		return intent;
	}

	private static final String RESULT_LONG_KEY_CREATEDMENU = "created_menu_id";

	/** 作成した献立を戻り値としてセットする. */
	static void setCreatedMenu(final Intent data, final Menu menu) {
		// Only the row id goes into the result; getCreatedMenu turns it back into a Menu through a
		// DAO.
		data.putExtra(RESULT_LONG_KEY_CREATEDMENU, menu.getRowID());
	}

	/** 作成・編集した献立を取得する. */
	public static Menu getCreatedMenu(final Intent data, final AbstractDao<Menu> dao) {
		Menu createdMenu = null;
		
		// A missing extra reads as -1, so null is returned without a DAO lookup; any id of zero or
		// more is looked up.
		final long menuId = data.getLongExtra(RESULT_LONG_KEY_CREATEDMENU, -1);
		
		if (menuId >= 0) {
			createdMenu = dao.getObjectWithRowID(menuId);
		}

		return createdMenu;
	}

	/**
	 * Binds one Menu (mMenu) to the title, unit, calorie and memo views and the navigation bar's
	 * save button, which stays enabled only while mMenu.isComplete() is true.
	 */
	public static class MenuEditFragment extends NavigatedFragment {
		Menu mMenu = null;
		
		private View mRootView = null;
		
		private GroupedTableCell mTitleCell = null;
		private GroupedTableCell mUnitCell = null;
		private GroupedTableCell mCalorieCell = null;
		private EditText mMemoField = null;
		
		/**
		 * Month and day without leading zeros and a 24-hour clock; onCreate sets the time zone to
		 * the device default.
		 */
		private DateFormat mFormat = new SimpleDateFormat("yyyy/M/d HH:mm", Locale.getDefault());

		/** onResume時に最優先で実行する処理を保存する. */
		private Runnable mOnResume = null;
		
		/** 作成モードかどうか.
		 *  trueの場合、保存ボタンを押したときに作成した献立を結果としてセットする. */
		boolean mCreateMenu = false;
		
		/** 作成したメニュー. */
		private Long mCreatedMenuId = null;
		
		@Override
		protected void addRestorableFields(List<RestorableField> targetList) {
			super.addRestorableFields(targetList);
			// Keeping mCreatedMenuId across recreation lets loadArguments reload the already
			// inserted row instead of inserting a second one.
			targetList.add(RestorableField.createLongField(MenuEditFragment.class, "mCreatedMenuId"));
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// loadArguments must leave mMenu non-null, so the arguments must either name an
			// existing row or ask for creation.
			loadArguments();
			
			mMenu.markAsModified();
			
			mFormat.setTimeZone(TimeZone.getDefault());
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			// configureFields at the end needs these cells and the memo field to be looked up
			// first.
			mRootView = inflater.inflate(R.layout.activity_menu_edit, container, false);
			mTitleCell = (GroupedTableCell)mRootView.findViewById(R.id.menu_edit_cell_title);
			mUnitCell = (GroupedTableCell)mRootView.findViewById(R.id.menu_edit_cell_unit);
			mCalorieCell = (GroupedTableCell)mRootView.findViewById(R.id.menu_edit_cell_calorie);
			mMemoField = (EditText)mRootView.findViewById(R.id.menu_edit_memo_field);
			
			mUnitCell.setOnClickListener(onUnitCellClick);
			
			View deleteButton = mRootView.findViewById(R.id.menu_edit_button_delete);
			View mergeButton = mRootView.findViewById(R.id.menu_edit_button_merge);
			deleteButton.setOnClickListener(onDeleteClick);
			mergeButton.setOnClickListener(onMergeClick);
			
			// 作成時はマージボタンを隠す.
			if (mCreateMenu == true) {
				mergeButton.setVisibility(View.GONE);
			}
			else if (mMenu.getCalorieEntryCount() == 0) {
				// An existing menu with no calorie entries gets a delete button instead of a merge
				// button.
				mergeButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.VISIBLE);
			}
			
			configureFields();
			return mRootView;
		}
		
		@Override
		public void onAttachedToNavigation(NavigationBar nav) {
			nav.setRightButtonTitle(R.string.label_save, NavigationBar.NavigationButtonStyle.SAVE, onSaveClick);
			// The save button's enabled state is set here too, since the navigation bar can attach
			// after the fields are filled.
			setRightButtonState();
			nav.adjustTitlePadding();
		}
		
		@Override
		public void onResume() {
			super.onResume();
			
			// Runs the pending merge before reloadUI, then clears it so it runs only once per
			// result.
			if (mOnResume != null) {
				mOnResume.run();
				mOnResume = null;
			}
			
			reloadUI();
		}
		
		@Override
		public void onPause() {
			super.onPause();
			
			// 終了時に変更を保存する.
			if (isFinishing()) {
				// Runs on every finish, including the finish() that onSaveClick calls, so update()
				// writes whatever the text watchers put into mMenu.
				super.hideSoftKeyboard();
				mMenu.markAsModified();
				
				try {
					mMenu.update();
				} catch (InterruptedException e) {
					// An interrupt while waiting on the lock inside update() is rethrown
					// unchecked.
					throw new RuntimeException("内部のロック周りのロジックが誤っていないか確認して下さい.", e);
				}
			}
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, final Intent data) {
			if (requestCode == REQUEST_CODE_SELECTMENU) {
				if (resultCode == Activity.RESULT_OK) {
					// The merge is not run here; it is stored in mOnResume and shown from
					// onResume, once the fragment is running again.
					final Menu menuToMerge = SearchAllMenuListActivity.getSelectedMenuFromResult(getActivity(), data);
					
					mOnResume = new Runnable() {
						@Override
						public void run() {
							mergeMenu(menuToMerge);
						}
					};
				}
			}
		}
		
		/**
		 * After confirmation, if deleteLocally(menuToMerge) returns true, the same path as the
		 * save button runs; null is passed because onSaveClick never reads its view.
		 */
		final void mergeMenu(final Menu menuToMerge) {
			((MenuEditActivity)getActivity()).showConfirmDialog(R.string.message_confirm_merge_menu, new Runnable() {
				@Override
				public void run() {
					try {
						if (mMenu.deleteLocally(menuToMerge)) {
							onSaveClick.onClick(null);
						}
					} catch (InterruptedException e) {
						throw new RuntimeException("内部のロック周りのロジックが誤っていないか確認して下さい.", e);
					}
				}
			});
		}
		
		/**
		 * Steps run in this order: a row id from the arguments, then mCreatedMenuId overrides it,
		 * then a row is inserted only if no menu was found and create mode is on. On first
		 * creation, create_menu is true and there is no id, so a new Menu is inserted and its id
		 * saved. After a restart, mCreatedMenuId reloads that row, so no second insert happens.
		 * The title and base amount of 1.0 are set after insert(), so they reach the database only
		 * through a later update().
		 */
		private void loadArguments() {
			Bundle args = getArguments();
			String title = null;
			Long menuId = null;
			AbstractDao<Menu> dao = SyncAppBase.getInstance(getActivity()).getDao(Menu.class);
			
			if (args != null) {
				// containsKey guards the read, because getLong would return 0 for a missing key
				// and fetch row 0.
				if (args.containsKey(EXTRA_LONG_KEY_MENUID)) {
					menuId = args.getLong(EXTRA_LONG_KEY_MENUID);
				}
				
				if (menuId != null) {
					mMenu = dao.getObjectWithRowID(menuId);
				}
				
				mCreateMenu = args.getBoolean(EXTRA_BOOLEAN_KEY_CREATEMENU, false);
				title = args.getString(EXTRA_STRING_KEY_TITLE);
			}
			
			// 作成したメニューの編集
			if (mCreatedMenuId != null) {
				mMenu = dao.getObjectWithRowID(mCreatedMenuId);
			}
			
			// 新規の献立登録
			// ここを通るのは本当に初回のみ
			if (mMenu == null && mCreateMenu == true) {
				mMenu = new Menu();
				
				try {
					mMenu.insert(dao);
					mCreatedMenuId = mMenu.getRowID();
				} catch (InterruptedException e) {
					throw new RuntimeException("内部のロック周りのロジックが誤っていないか確認して下さい.", e);
				}
				
				// タイトルは遷移してきたものを優先する.
				mMenu.setTitle(title);
				// 量の初期値.
				mMenu.setBaseAmount(1.0F);
			}
		}

		final String getTitleString() {
			return mMenu.getTitle();
		}
		
		private String getUnitString() {
			// Combines the unit code with the base amount, so the text changes whenever either one
			// changes.
			return Unit.getHumanReadableAmountString(getActivity(), mMenu.getUnitCode(), mMenu.getBaseAmount());
		}
		
		final String getCalorieString() {
			Integer calorie = mMenu.getBaseCalorie();
			// A null calorie becomes "", so the calorie watcher sees an empty field as equal to
			// "no calorie" and does not rewrite it.
			return calorie != null ? calorie.toString() : "";
		}
		
		private String getNote() {
			return mMenu.getNote();
		}
		
		final OnClickListener onSaveClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside a transaction, or with no menu, this only finishes the activity. In
				// create mode the result carries the menu's row id for getCreatedMenu.
				if (isInTransaction() && mMenu != null) {
					if (mCreateMenu == true) {
						Intent data = new Intent();
						
						setCreatedMenu(data, mMenu);
						getActivity().setResult(Activity.RESULT_OK, data);
					}
					
					// Marked before finish(), so it is already set when onPause calls update().
					SyncAppBase.getInstance(getActivity()).getDao(Menu.class).setTransactionSuccessful();
					// 自動同期を有効にする.
					((MenuEditActivity)getActivity()).enableAutoSync();
				}
				
				getActivity().finish();
			}
		};
		
		private final OnClickListener onDeleteClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MenuEditActivity)getActivity()).showConfirmDialog(R.string.message_confirm_delete_menu, new Runnable() {
					@Override
					public void run() {
						try {
							// deleteLocally(null) deletes with no merge target; on true it
							// finishes through the save path, so the transaction is marked
							// successful.
							if (mMenu.deleteLocally(null)) {
								onSaveClick.onClick(null);
							}
						} catch (InterruptedException e) {
							throw new RuntimeException("内部のロック周りのロジックが誤っていないか確認して下さい.", e);
						}
					}
				});
			}
		};
		
		private final OnClickListener onMergeClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = SearchAllMenuListActivity.selectMenuFromLocal(getActivity(), mMenu);
				// Started from the fragment, so the result comes to this fragment's
				// onActivityResult under REQUEST_CODE_SELECTMENU.
				startActivityForResult(intent, REQUEST_CODE_SELECTMENU);
			}
		};
		
		/**
		 * setText here fires the text watchers; each one compares against mMenu and skips the
		 * write when nothing changed, so a reload does not mark new edits.
		 */
		final void reloadUI() {
			EditText titleField = mTitleCell.getTextField();
			TextView unitView = mUnitCell.getTextView();
			EditText calorieField = mCalorieCell.getTextField();
			String title = getTitleString();
			
			setTitle(title);
			
			titleField.setText(title);
			unitView.setText(getUnitString());
			calorieField.setText(getCalorieString());
			
			mMemoField.setText(getNote());
		
			setRightButtonState();
		}
		
		final void setRightButtonState() {
			// Does nothing until the fragment has a navigation parent; onAttachedToNavigation
			// covers that later case.
			NavigationFragment nfp = getNavigationParent();
			
			if (nfp != null) {
				NavigationBar nav = nfp.getNavigation();
				View rightButton = nav.getRightButton();
				rightButton.setEnabled(mMenu.isComplete());
			}
		}
		
		private void configureFields() {
			TextView syncDateView = (TextView)mRootView.findViewById(R.id.menu_edit_note_sync);
			TextView updateDateView = (TextView)mRootView.findViewById(R.id.menu_edit_note_update);
			// getUpdatedAt feeds the sync label and getModifiedAt the modified label; a null date
			// shows "---".
			Date syncDate = mMenu.getUpdatedAt();
			Date updateDate = mMenu.getModifiedAt();
			String syncDateString = null;
			String updateDateString = null;
			
			if (syncDate != null) syncDateString = mFormat.format(syncDate);
			else syncDateString = "---";
			
			if (updateDate != null) updateDateString = mFormat.format(updateDate);
			else updateDateString = "---";
			
			syncDateView.setText(String.format(getString(R.string.format_label_sync_date), syncDateString));
			updateDateView.setText(String.format(getString(R.string.format_label_modified_date), updateDateString));
			
			EditText calorie = mCalorieCell.getTextField();
			final TextView calorieSuffix = mCalorieCell.getTextView();
			calorieSuffix.setVisibility(View.VISIBLE);
			
			// The typed digits are drawn transparent while the suffix view shows them with the
			// calorie unit label. Typing 250, for example, shows "250" followed by that label, and
			// an empty field shows no suffix.
			calorie.setInputType(InputType.TYPE_CLASS_NUMBER);
			calorie.setTextColor(Color.TRANSPARENT);
			
			mMemoField.setHint(R.string.message_hint_menu_memo);
			
			// This watcher is added before reloadUI so the first fill also sets the suffix; the
			// title and memo watchers are added after reloadUI, so the first fill does not reach
			// them.
			calorie.addTextChangedListener(new SimpleTextWatcher(null) {
				@Override
				public void onEditText(Editable s) {
					// An empty field becomes a null calorie, while digits are parsed to an int.
					if (!s.toString().equals(getCalorieString())) {
						Integer newCalorie = null;
						try {
							newCalorie = (s.length() > 0) ? Integer.parseInt(s.toString()) : null;
						} catch (NumberFormatException e) {
							// Too many digits for an int: no calorie, so Save stays disabled.
						}
						// The save button is checked again because the calorie can decide whether
						// isComplete() holds.
						mMenu.setBaseCalorieAndClearCache(newCalorie);
						setRightButtonState();
					}
					
					// 入力値に単位を付けて表示する.
					calorieSuffix.setText((s.length() > 0) ? (s.toString() + getString(R.string.label_unit_calorie)) : null);
				}
			});
			
			reloadUI();
			
			mTitleCell.getTextField().addTextChangedListener(new SimpleTextWatcher(null) {
				@Override
				public void onEditText(Editable s) {
					// The equality check skips the echo when reloadUI writes back the title
					// already stored.
					String title = s.toString();
					
					if (!title.equals(getTitleString())) {
						mMenu.setTitle(title);
						setTitle(title);
						
						setRightButtonState();
					}
				}
			});
			
			mMemoField.addTextChangedListener(new SimpleTextWatcher(null) {
				@Override
				public void onEditText(Editable s) {
					// The memo is written on every change with no comparison; it is not part of
					// the save button check.
					mMenu.setNote(s.toString());
				}
			});
		}
		
		private final OnClickListener onUnitCellClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnitPickerDialog dialog = new UnitPickerDialog();
				
				BaseDialogFragment.DialogFragmentCallback callback = new BaseDialogFragment.DialogFragmentCallback() {
					@Override
					public void onPrepare(BaseDialogFragment df) {
						PickerView picker = ((PickerDialogFragment)df).getPickerView();
						Integer unitCode = mMenu.getUnitCode();
						// With no unit code yet, the first Unit is selected by default. Column 0
						// rows are in Unit.values() order, so the ordinal is the row index.
						Unit unit = (unitCode != null) ? Unit.getUnit(getActivity(), unitCode) : Unit.values()[0];
						
						picker.selectRowAt(0, unit.ordinal());
					}
					
					@Override
					public void onDone(BaseDialogFragment df, int which) {
						PickerView picker = ((PickerDialogFragment)df).getPickerView();
						// Maps the selected row back through Unit.values(), which relies on
						// UnitAdapter listing units in that same order.
						Unit unitSelected = Unit.values()[picker.getSelectedRowIndex(0)];
						
						mMenu.setUnitCode(unitSelected.code);
						
						df.dismiss();
						reloadUI();
					}
				};
				
				// 必要な状態を保持する
				((BaseActivity)getActivity()).storeCallback("unit_picker", callback);
				
				dialog.show(getFragmentManager(), "unit_picker");
			}
		};
	}
	
	/**
	 * Shows one picker column listing every Unit in declaration order, so row index equals
	 * ordinal, as onPrepare and onDone expect.
	 */
	public static class UnitPickerDialog extends PickerDialogFragment {
		public UnitPickerDialog() {
			super();
		}
		
		public class UnitAdapter extends SimpleColumnAdapter {
			public UnitAdapter(Context context) {
				super(context);
			}
			
			@Override
			public int getCount() {
				return Unit.values().length;
			}
			
			@Override
			protected void onDisplayItemView(int position, TextView itemView, ViewGroup parent) {
				// Each unit is labelled as its amount of 1.0 would read.
				itemView.setText(Unit.values()[position].getHumanReadableString(getActivity(), 1.0F));
			}
		}
		
		@Override
		protected PickerAdapter createDefaultAdapter() {
			PickerAdapter.ColumnAdapter ca = new UnitAdapter(getActivity());
			ArrayPickerAdapter pa = new ArrayPickerAdapter();
			pa.addColumn(-1, ca);
			return pa;
		}
	}
	
	@Override
	protected NavigatedFragment getRootFragment() {
		NavigatedFragment fragment = new MenuEditFragment();
		// The intent's extras become the fragment's arguments, which is where loadArguments reads
		// them.
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}
}
