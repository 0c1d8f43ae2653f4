/*
 * Fills a calorie entry row with a food tag's menu title, amount and calorie, and puts placeholder
 * text in place of any missing piece. It holds no state.
 */
package jp.co.belvedex.cal.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.text.NumberFormat;

import jp.co.belvedex.cal.R;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.data.menu.Unit;

/**
 * カロリーエントリーの項目を表示するView
 *
 */
public class CalorieEntryItemView {
	private CalorieEntryItemView() {}
	
	/**
	 * カロリーエントリーを項目に設定します。
	 * <p>カロリーエントリー項目に対し、タグが持っているカロリーエントリー情報でフォーマットを設定します。</p>
	 * @param tag のフィールドに項目に表示する情報が格納されます
	 * @param itemView 項目表示用ViewGroup
	 */
	public static void configureView(FoodTag tag, View itemView) {
		// Only the view is required; a null tag is shown as an untitled entry with an unset
		// amount.
		if (itemView == null) {
			throw new IllegalArgumentException();
		}
		final Context context = itemView.getContext();
		final Menu menu;
		if (tag != null) {
			menu = tag.getMenu();
		} else {
			menu = null;
		}
		final String menuTitle;
		if (menu != null) {
			menuTitle = menu.getTitle();
		} else {
			menuTitle = null;
		}
		final String amountString;
		// The amount is the tag's own menu amount, rendered in the menu's unit by Unit.
		if (menu != null) {
			amountString = Unit.getHumanReadableAmountString(itemView.getContext(), menu.getUnitCode(), tag.getMenuAmount());
		} else {
			amountString = null;
		}
		final String calorieString;
		if (menu != null) {
			// Formatted with the default locale's grouping, so 1234 may show as 1,234.
			calorieString = NumberFormat.getNumberInstance().format(tag.getCalorie());
		} else {
			calorieString = null;
		}
		
		final String titleToSet;
		// Each missing piece is replaced on its own, so a menu with no title still shows its
		// amount and calorie.
		if (menuTitle != null) {
			titleToSet = menuTitle;
		} else {
			titleToSet = context.getString(R.string.label_untitled);
		}
		final String amountToSet;
		if (amountString != null) {
			amountToSet = amountString;
		} else {
			amountToSet = context.getString(R.string.label_unset);
		}
		final String calorieToSet;
		if (calorieString != null) {
			calorieToSet = calorieString;
		} else {
			calorieToSet = "---";
		}
		final TextView titleLabel = (TextView)itemView.findViewById(R.id.entry_item_title);
		final TextView amountLabel = (TextView)itemView.findViewById(R.id.entry_item_amount);
		final TextView calorieLabel = (TextView)itemView.findViewById(R.id.entry_item_cal_value);
		// Labels absent from the layout are skipped, so a layout may omit any of the three.
		if (titleLabel != null) {
			titleLabel.setText(titleToSet);
		}
		if (amountLabel != null) {
			amountLabel.setText(amountToSet);
		}
		if (calorieLabel != null) {
			calorieLabel.setText(calorieToSet);
		}
	}
}
