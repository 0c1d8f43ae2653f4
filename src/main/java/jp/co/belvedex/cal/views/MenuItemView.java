/*
 * Fills a menu row with a thumbnail, title, base calorie, base amount and calorie entry count. Two
 * public overloads take either a food tag or a menu, and both use one private method. That method
 * uses the explicit menu if given, or else the tag's menu. The thumbnail comes from an optional
 * LruCache keyed by menu; on a miss it is decoded from the tag's or the menu's thumbnail bytes,
 * falling back to one shared no-photo bitmap.
 */
package jp.co.belvedex.cal.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

import jp.co.belvedex.cal.R;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.data.menu.Unit;

/**
 * 食事メニューを表示するアイテムを構成するビューユーティリティークラス
 */
public class MenuItemView {
	/**
	 * This default-locale formatter is shared by every call and formats the base calorie.
	 */
	private static final NumberFormat calorieFormat = NumberFormat.getNumberInstance();
	
	private MenuItemView() {}
	
	/**
	 * メニューを、メニューアイテムを表すレイアウトViewに設定します。
	 * @param tag 表示するメニューと追加情報を格納しているタグ
	 * @param menuItemView menuViewをこのデータ項目として構成するViewGroup。
	 */
	public static void setMenuToView(View menuItemView, FoodTag tag, LruCache<Menu, Bitmap> imageCache) {
		setMenuToView(menuItemView, tag, null, imageCache);
	}
	/**
	 * メニューを、メニューアイテムを表すレイアウトViewに設定します。
	 * @param menu 表示するメニュー
	 * @param menuItemView menuViewをこのデータ項目として構成するViewGroup。
	 */
	public static void setMenuToView(View menuItemView, Menu menu, LruCache<Menu, Bitmap> imageCache) {
		setMenuToView(menuItemView, null, menu, imageCache);
	}
	private static void setMenuToView(View menuItemView, FoodTag tag, Menu menu, LruCache<Menu, Bitmap> imageCache) {
		if (menuItemView == null) {
			throw new IllegalArgumentException();
		}
		// Passes when either source supplies a menu; a tag without a menu and no explicit menu
		// throws.
		if ((tag == null || tag.getMenu() == null) && menu == null) {
			throw new IllegalArgumentException();
		}
		if (menu == null) menu = tag.getMenu();
		final ImageView menuImage = (ImageView)menuItemView.findViewById(R.id.menu_item_image);
		final TextView menuName = (TextView)menuItemView.findViewById(R.id.menu_item_name);
		final TextView calorieValue = (TextView)menuItemView.findViewById(R.id.menu_item_calorie_value);
		final TextView menuAmount = (TextView)menuItemView.findViewById(R.id.menu_item_amount);
		final TextView menuCount = (TextView)menuItemView.findViewById(R.id.menu_item_count);
		if (menuImage != null) {
			final Bitmap cachedImage;
			if (imageCache != null) {
				cachedImage = imageCache.get(menu);
			} else {
				cachedImage = null;
			}
			Bitmap image = cachedImage;
			if (image == null) {
				final byte[] imgByte;
				// On a cache miss, the tag's thumbnail is tried before the menu's.
				if (tag != null && tag.hasThumbnailProperties()) {
					imgByte = tag.getThumbnailData();
				} else {
					imgByte = menu.getThumbnailData();
				}
				if (imgByte != null) {
					image = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
				} else {
					image = getDefaultImage(menuItemView.getContext());
				}
			}
			// The cache is keyed by the menu alone. The first image stored for a menu is reused
			// for every tag of it, including the default image. Bytes that do not decode are not
			// cached.
			if(cachedImage == null && imageCache != null && image != null) {
				imageCache.put(menu, image);
			}
			menuImage.setImageBitmap(image);
		}
		if (menuName != null) {
			menuName.setText(menu.getTitle());
		}
		if (calorieValue != null) {
			final Integer baseCalorie = menu.getBaseCalorie();
			// A missing base calorie shows as ---; the cast selects the long overload of format.
			calorieValue.setText(baseCalorie != null? calorieFormat.format((long)baseCalorie): "---");
		}
		if (menuAmount != null) {
			// The amount shown is the menu's base amount, not an amount taken from the tag.
			menuAmount.setText(Unit.getHumanReadableAmountString(menuItemView.getContext(), menu.getUnitCode(), menu.getBaseAmount()));
		}
		if (menuCount != null) {
			menuCount.setText(Integer.toString(menu.getCalorieEntryCount()));
		}
	}
	
	/**
	 * Decoded once from the no-photo resource and shared by every row; the synchronized getter
	 * makes concurrent first calls decode it only once.
	 */
	private static Bitmap defaultImage = null;
	private static synchronized Bitmap getDefaultImage(Context context) {
		if (defaultImage == null) {
			defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_photo);
		}
		return defaultImage;
	}
}
