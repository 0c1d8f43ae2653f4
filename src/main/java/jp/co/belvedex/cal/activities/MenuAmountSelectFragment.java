/*
 * Lets the user set how much of a food tag's menu was eaten, in one of three ways: tapping a
 * preset multiple of the menu's unit in the list, typing calories, or typing an amount in the
 * menu's unit. Each input converts to one stored value, mSelectedAmount, and records in
 * mValidField which input produced it. syncUIState then enables Done only for a positive amount,
 * moves the check mark, and rewrites the other inputs from that value. The tag and menu come from
 * the arguments in onCreate. Done saves the menu if it is new, writes the amount to the tag, and
 * closes the activity with a result.
 */
package jp.co.belvedex.cal.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.belvedex.activities.BaseActivity;
import jp.co.belvedex.activity.RestorableField;
import jp.co.belvedex.adapters.AbstractSectionAdapter;
import jp.co.belvedex.adapters.IndexPath;
import jp.co.belvedex.adapters.ListSection;
import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.adapters.SectionListAdapter;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.fragments.ObjectListFragment;
import jp.co.belvedex.cal.views.MenuItemView;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.data.menu.Unit;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.listener.SimpleTextWatcher;
import jp.co.belvedex.sqlite.AbstractDao;

public class MenuAmountSelectFragment extends ObjectListFragment<Unit.Amount> {
	public static final String ARG_LONG_KEY_TAGID = "tag_id";
	public static final String ARGS_BOOLEAN_KEY_NEEDSRESULT = "needs_result";

	private FoodTag mTag = null;
	private Menu mMenu = null;
	private boolean mNeedsResult = false;
	
	private View mMenuItemView = null;
	private View mCalorieInputView = null;
	private View mAmountInputView = null;
	
	private View mCheckCalorie = null;
	private View mCheckAmount = null;
	
	/**
	 * Position in the unit's pair list of the preset matching mSelectedAmount; it is not restored
	 * with the fields below but recomputed in onResume.
	 */
	private Integer mSelectedItemIndex = null;
	private float mSelectedAmount = 0.0f;

	private enum CellType {
		Choice,
		Calorie,
		Amount
	};
	/**
	 * Which input last set mSelectedAmount; the check mark follows it, and syncUIState never
	 * rewrites the field it names, so typed text is not overwritten.
	 */
	private CellType mValidField = CellType.Choice;
	
	@Override
	protected void addRestorableFields(List<RestorableField> fields) {
		super.addRestorableFields(fields);

		// Only the active input and the amount are saved; onResume derives the preset index again
		// from the amount.
		fields.add(RestorableField.createSerializableField(MenuAmountSelectFragment.class, "mValidField"));
		fields.add(RestorableField.createFloatField(MenuAmountSelectFragment.class, "mSelectedAmount"));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadArguments();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// ソフトキーボードを閉じる。
		super.hideSoftKeyboard();

		// Re-read from the tag on each resume, so a menu the tag now points to replaces the one
		// loaded in onCreate.
		mMenu = mTag.getMenu();
		
		Unit unit = Unit.getUnit(getActivity(), mMenu.getUnitCode());
		if(unit != null) {
			// A zero amount means nothing was chosen yet, so the amount already stored on the tag
			// is used instead.
			Float amountToShare = mSelectedAmount==0.0f?mTag.getMenuAmount():Float.valueOf(mSelectedAmount);
			Float baseAmount = mMenu.getBaseAmount();
			if(amountToShare != null && baseAmount != null && baseAmount > 0) {
				// The amount as a multiple of the base amount, e.g. 150 of a 100 base gives 1.5;
				// if the unit has a matching preset its row is checked and the amount is snapped
				// to that preset's multiple of 100, otherwise indexOf gives -1, which no row
				// matches, and the raw amount is kept.
				float amountRatio = amountToShare/baseAmount;
				Unit.LabelValuePair pair = unit.type.exactLabelValuePair(amountRatio);
				mSelectedItemIndex = unit.type.pairs.indexOf(pair);
				mSelectedAmount = pair!=null?pair.value*baseAmount:amountToShare.floatValue();
			}
		}
		
		syncUIState();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// Row clicks go to onAmountSelect, which reads the row index from the view tag set in
		// getItemView.
		super.setOnItemViewClick(onAmountSelect);
		
		return rootView;
	}
	
	@Override
	public View inflateHeaderView(LayoutInflater inflater, ViewGroup container) {
		mMenuItemView = inflater.inflate(R.layout.menu_list_item, container, false);
		
		// The header shows mMenu as loaded in onCreate from the arguments.
		MenuItemView.setMenuToView(mMenuItemView, mMenu, null);
		
		return mMenuItemView;
	}
	
	@Override
	public void onAttachedToNavigation(NavigationBar navigation) {
		navigation.getTitleView().setText(mMenu.getTitle());
		navigation.setRightButtonTitle(R.string.label_done, NavigationBar.NavigationButtonStyle.SAVE, onDoneClick);
		navigation.adjustTitlePadding();
	}

	@Override
	public View inflateFooterView(LayoutInflater inflater, ViewGroup container) {
		View footerView = inflater.inflate(R.layout.select_amount_footer, container, false);
		
		mCalorieInputView = footerView.findViewById(R.id.amount_list_input_calorie);
		((TextView) mCalorieInputView.findViewById(R.id.amount_item_description)).setText(R.string.message_input_calorie);
		((TextView) mCalorieInputView.findViewById(R.id.amount_item_label_unit)).setText(R.string.label_unit_calorie);
		mCheckCalorie = mCalorieInputView.findViewById(R.id.amount_item_check);
		
		mAmountInputView = footerView.findViewById(R.id.amount_list_input_unit);
		((TextView) mAmountInputView.findViewById(R.id.amount_item_description)).setText(R.string.message_input_amount);
		mCheckAmount = mAmountInputView.findViewById(R.id.amount_item_check);
		
		Unit unit = Unit.getUnit(getActivity(), mMenu.getUnitCode());
		if(unit!=null) {
			((TextView) mAmountInputView.findViewById(R.id.amount_item_label_unit)).setText(
					unit.getHumanReadableUnit(getActivity()));
		}
		
		String calorieString = getCalorieString();
		String amountString = getAmountString();
		
		EditText calorieField = (EditText) mCalorieInputView.findViewById(R.id.amount_item_amount);
		EditText amountField = (EditText) mAmountInputView.findViewById(R.id.amount_item_amount);
		
		// The calorie field takes digits only, matching the Integer parse in onCalorieEdit.
		calorieField.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Initial text is set before the watchers are attached, so filling the fields does not
		// count as user input and leaves mValidField unchanged.
		calorieField.setText(calorieString);
		amountField.setText(amountString);
		calorieField.addTextChangedListener(onCalorieEdit);
		amountField.addTextChangedListener(onAmountEdit);
		
		return footerView;
	}
	
	@Override
	protected AbstractSectionAdapter<Unit.Amount> createAdapter() {
		AmountOptionAdapter adapter = new AmountOptionAdapter();
		
		return adapter;
	}
	
	@Override
	protected ObjectListFragment<Unit.Amount>.LoadObjectTask createLoadTask() {
		return new LoadAmountListTask();
	}
	
	public void loadArguments() {
		Bundle arguments = this.getArguments();
		if (arguments != null) {
			// A missing tag ID reads as -1 and leaves mTag and mMenu null; the result flag
			// defaults to false.
			long tagID = arguments.getLong(ARG_LONG_KEY_TAGID, -1);
			if (tagID >= 0) {
				AbstractDao<FoodTag> dao = SyncAppBase.getInstance(getActivity()).getDao(FoodTag.class);
				mTag = dao.getObjectWithRowID(tagID);
				mMenu = mTag.getMenu();
			}
			mNeedsResult = arguments.getBoolean(ARGS_BOOLEAN_KEY_NEEDSRESULT, false);
		}
	}
	
	private final View.OnClickListener onAmountSelect = new View.OnClickListener() {
		public void onClick(View v) {
			mValidField = CellType.Choice;
			
			// The tag is the row index stored by getItemView; the amount is that preset's
			// multiplier times the base amount, e.g. 0.5 × 200 = 100, or 0 when the menu has no
			// base amount, which keeps Done disabled.
			mSelectedItemIndex = (Integer) v.getTag();
			if(mSelectedItemIndex != null && mMenu != null) {
				Float baseAmount = mMenu.getBaseAmount();
				float base = baseAmount!=null?baseAmount.floatValue():0.0f;
				mSelectedAmount = Unit.getUnit(getActivity(), mMenu.getUnitCode()).type.pairs.get(mSelectedItemIndex).value *
					base;
			}
			// The tag is written to storage through markAsModifiedAndUpdate only in onDoneClick.
			mTag.setMenuAmount(mSelectedAmount);
			// Redraws every row so the check mark moves to the chosen preset.
			getAdapter().notifyDataSetChanged();
			syncUIState();
		}
	};
	
	private class AmountOptionAdapter extends SectionListAdapter<Unit.Amount> {
		private final View.OnClickListener onChangeMenuClick = new View.OnClickListener() {
			public void onClick(View v) {
				// From the root screen the menu picker is pushed with this screen's arguments;
				// otherwise this screen is popped.
				if(isRootFragment(true)) {
					Bundle arguments = MenuAmountSelectFragment.this.getArguments();
					MenuAmountSelectFragment.this.pushFragment(MenuSelectActivity.MenuSelectFragment.class, "selectAmountToSelectMenu", arguments);
				} else {
					popSelf();
				}
			}
		};
		
		private final LayoutInflater inflater = getActivity().getLayoutInflater();

		@Override
		protected View getItemView(IndexPath indexPath, View convertView) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.amount_list_item, null);
			}
			
			// The row index is stored on reused views too, so onAmountSelect always reads the
			// current row.
			convertView.setTag(indexPath.row);
			
			Section<Unit.Amount> section = getSection(indexPath.section);
			Unit.Amount amount = section.getObjectAt(indexPath.row);
			if(amount != null) {
				TextView amountView = (TextView) convertView.findViewById(R.id.amount_item_amount);
				TextView calorieView = (TextView) convertView.findViewById(R.id.amount_item_calorie_value);
				ImageView checkView = (ImageView) convertView.findViewById(R.id.amount_item_check);

				if(amountView != null) {
					Float baseAmount = mMenu!=null?mMenu.getBaseAmount():null;
					float base = baseAmount!=null?baseAmount.floatValue():0.0f;
					// The label shows the preset's multiplier times the base amount in the unit's
					// readable form; a missing base amount yields 0.
					if(base == 1.0f) {
						amountView.setText(amount.mUnit.getHumanReadableString(getActivity(), amount.mPair.value));
					} else {
						amountView.setText(amount.mUnit.getHumanReadableString(getActivity(), amount.mPair.value*base));
					}
				}
				if(calorieView != null) {
					// Calories scale the base calorie by the multiplier and truncate, e.g. 250 ×
					// 1.5 = 375; a menu without a base calorie shows 0.
					Integer baseCal = mMenu.getBaseCalorie();
					Integer calorie = baseCal!=null?
							(int) (baseCal * amount.mPair.value):0;
					calorieView.setText(calorie.toString());
				}

				// Only a list choice shows a check in the list, so typed input clears every row's
				// mark.
				if(mValidField==CellType.Choice && mSelectedItemIndex!=null && mSelectedItemIndex.intValue() == indexPath.row) {
					checkView.setVisibility(View.VISIBLE);
				} else {
					checkView.setVisibility(View.INVISIBLE);
				}
			}
			
			return convertView;
		}

		@Override
		protected View getHeaderView(int section, View convertView) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.section_header_brown, null);
			}
			
			TextView titleView = (TextView) convertView.findViewById(R.id.section_header_title);
			if(titleView != null) {
				titleView.setText(R.string.label_select_amount);
			}
			
			Button menuButton = (Button) convertView.findViewById(R.id.section_header_button_right);
			if(menuButton != null) {
				menuButton.setText(R.string.label_change_menu);
				menuButton.setOnClickListener(onChangeMenuClick);
			}
			
			return convertView;
		}
	}
	
	private class LoadAmountListTask extends LoadObjectTask {
		@Override
		protected List<Section<Unit.Amount>> doInBackground(Void... params) {
			// Builds one untitled section with an entry per preset pair of the menu's unit, or an
			// empty section when the unit code is unknown.
			List<Section<Unit.Amount>> sections = new ArrayList<Section<Unit.Amount>>();

			List<Unit.Amount> amountList = new ArrayList<Unit.Amount>();
			
			Unit u = Unit.getUnit(getActivity(), mMenu.getUnitCode());
			if(u!=null) {
				for(Unit.LabelValuePair p : u.type.pairs) {
					amountList.add(new Unit.Amount(u, p));
				}
			}
			
			Section<Unit.Amount> section = new ListSection<Unit.Amount>(amountList, "");
			sections.add(section);

			return sections;
		}
	}
	
	private final View.OnClickListener onDoneClick = new View.OnClickListener() {
		public void onClick(View v) {
			hideSoftKeyboard();

			AbstractDao<Menu> dao = SyncAppBase.getInstance(getActivity()).getDao(Menu.class);
			try {
				// A menu not yet in the database is inserted and registered as relationally
				// modified before the tag that points to it is updated.
				if(!mMenu.isInserted()) {
					mMenu.insert(dao);
					mMenu.registerAsRelationallyModified();
				}

				mTag.setMenuAmount(mSelectedAmount);
				mTag.markAsModifiedAndUpdate();

			} catch (InterruptedException e) {
				// ここに来てしまうということは、内部の排他制御のロジックが狂っている
				throw new RuntimeException("内部のロック周りのロジックが誤っていないか確認して下さい.", e);
			}
			
			// Reached only if both writes returned without an InterruptedException, which is
			// rethrown unchecked above.
			dao.setTransactionSuccessful();

			BaseActivity activity =  (BaseActivity) getActivity();
			Intent data = new Intent();
			activity.enableAutoSync();
			// With the needs-result flag, the updated tag goes into the result intent; otherwise
			// only RESULT_OK is returned.
			if(mNeedsResult) {
				MenuSelectActivity.setResultTag(data, mTag);
				activity.setResult(Activity.RESULT_OK, data);
			} else {
				activity.setResult(Activity.RESULT_OK);
			}
			activity.finish();
		}
	};
	
	private final SimpleTextWatcher onCalorieEdit = new SimpleTextWatcher(this) {
		@Override
		public void onEditText(Editable s) {
			// Set first, so syncUIState rewrites the amount field but leaves this one as typed.
			mValidField = CellType.Calorie;
			
			// Empty, non-numeric, out-of-int-range, zero or negative input, or a menu without a base
			// amount or calorie, leaves the amount at 0, which disables Done.
			float newAmount = 0.0f;
			if(s != null && s.length() > 0) {
				try {
					Integer cal = Integer.valueOf(s.toString());
					if(cal != null && cal.intValue() > 0 && mMenu != null) {
						Float amount = mMenu.amountForCalorie(cal);
						newAmount = amount!=null?amount.floatValue():0.0f;
					}
				} catch(NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
			mSelectedAmount = newAmount;
			getAdapter().notifyDataSetChanged();
			syncUIState();
		}
	};
	
	private final SimpleTextWatcher onAmountEdit = new SimpleTextWatcher(this) {
		@Override
		public void onEditText(Editable s) {
			// As for calories, this field becomes the active one and syncUIState leaves it
			// untouched.
			mValidField = CellType.Amount;
			
			float newAmount = 0.0f;
			// "0" is rejected outright; other zero spellings such as "0.0" fail the positive check
			// instead, all leaving the amount at 0 and Done disabled.
			if(s != null && s.length() > 0 && !s.toString().equals("0")) {
				try {
					Float amount = Float.valueOf(s.toString());
					if(amount != null && !amount.isNaN() && amount.floatValue() > 0 && mMenu != null) {
						// Converts the value typed in the menu's unit into the stored amount.
						newAmount = mMenu.amountForScaledAmountValue(getActivity(), amount);
					}
				} catch(NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
			mSelectedAmount = newAmount;
			getAdapter().notifyDataSetChanged();
			syncUIState();
		}
	};

	private String getAmountString() {
		// Converts the stored amount into the menu's displayed unit; with no menu or no conversion
		// the string stays null.
		Float baseAmountRatio = mMenu!=null?mMenu.scaledAmountValueForAmount(getActivity(), mSelectedAmount):null;
		String amountString = null;
		if(baseAmountRatio != null) {
			// One decimal place with a point, as Float.valueOf in onAmountEdit reads it back; 2.0
			// shows as "2.0".
			amountString = String.format(Locale.US, "%.1f", baseAmountRatio);
		}
		
		return amountString;
	}
	
	private String getCalorieString() {
		// Calories for the stored amount, written as whole digits to match the calorie field's
		// numeric input.
		Integer baseCalorie = mMenu!=null?mMenu.calorieForAmount(mSelectedAmount):null;
		String calorieString = null;
		if(baseCalorie != null) {
			calorieString = baseCalorie.toString();
		}

		return calorieString;
	}
	
	private void syncUIState() {
		// 選択肢の整合性を保つ
		getNavigationParent().getNavigation().getRightButton().setEnabled(mSelectedAmount > 0.0f);
		mCheckCalorie.setVisibility(mValidField==CellType.Calorie?View.VISIBLE:View.INVISIBLE);
		mCheckAmount.setVisibility(mValidField==CellType.Amount?View.VISIBLE:View.INVISIBLE);
		
		// Each watcher gets setWillReplaceText just before its field is rewritten; the active
		// field is skipped so the user's text is not replaced while typing.
		if(mValidField!=CellType.Amount) {
			onAmountEdit.setWillReplaceText();
			((EditText) mAmountInputView.findViewById(R.id.amount_item_amount)).setText(getAmountString());
		}
		if(mValidField!=CellType.Calorie) {
			onCalorieEdit.setWillReplaceText();
			((EditText) mCalorieInputView.findViewById(R.id.amount_item_amount)).setText(getCalorieString());
		}
	}
}
