/*
 * Fills a photo row with the thumbnail, taken time, title and total calorie of a food photo. The
 * thumbnail comes from an optional LruCache keyed by photo. Otherwise it comes from the photo's
 * own thumbnail or a shared no-photo bitmap, and it is stored in the cache when newly obtained.
 * The date and calorie formats are supplied by the caller.
 */
package jp.co.belvedex.cal.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import jp.co.belvedex.cal.R;
import jp.co.belvedex.data.food.FoodPhoto;

/**
 * 写真を項目ViewGroupに設定するユーティリティクラスです。
 */
public class PhotoItemView {
	private PhotoItemView() {}
	
	/**
	 * Decoded once from the no-photo resource and reused for every photo that yields no thumbnail.
	 */
	private static Bitmap defaultImage = null;
	private static synchronized Bitmap getDefaultImage(Context context) {
		if (defaultImage == null) {
			defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_photo);
		}
		return defaultImage;
	}
	
	/**
	 * 写真を、写真項目を表すレイアウトViewに設定します。
	 * @param photo 表示する写真
	 * @param itemView 写真をこのデータ項目として構成するViewGroup
	 * @param dateFormat 撮影日時を表示する際のDateFormat
	 * @param calorieFormat カロリーを表示する際のNumberFormat
	 */
	public static void setFoodPhotoToItemView(Context context, View itemView, FoodPhoto photo, LruCache<FoodPhoto, Bitmap> imageCache, DateFormat dateFormat, NumberFormat calorieFormat) {
		// The view and the photo are required, while imageCache may be null, which turns caching
		// off.
		if (itemView == null || photo == null) throw new IllegalArgumentException();
		
		final ImageView imageView = (ImageView)itemView.findViewById(R.id.photo_item_image);
		final TextView photoDatetime = (TextView)itemView.findViewById(R.id.photo_item_datetime);
		final TextView photoTitle = (TextView)itemView.findViewById(R.id.photo_item_title);
		final TextView photoCalorie = (TextView)itemView.findViewById(R.id.photo_item_cal_value);
		
		if (imageView != null) {
			final Bitmap cachedImage;
			if (imageCache != null) {
				cachedImage = imageCache.get(photo);
			} else {
				cachedImage = null;
			}
			Bitmap image = cachedImage;
			if (image == null) {
				image = photo.createThumbnail(320);
				if (image == null) {
					image = getDefaultImage(itemView.getContext());
				}
			}
			// Any image not taken from the cache is stored, the default bitmap included. A photo
			// without a thumbnail is therefore not retried while its entry stays cached.
			if(image != cachedImage && imageCache != null) {
				imageCache.put(photo, image);
			}
			imageView.setImageBitmap(image);
		}
		if (photoDatetime != null) {
			final Date takenAt = photo.getTakenAt();
			final String dateString;
			if (takenAt != null) {
				dateString = dateFormat.format(takenAt);
			} else {
				// Used when the photo has no taken time; dateFormat is only used for a non-null
				// time.
				dateString = "-- : --"; 
			}
			photoDatetime.setText(dateString);
		}
		if (photoTitle != null) {
			final String title = photo.getTitle();
			// An empty title counts as missing: the untitled label is shown and the view is
			// disabled.
			final boolean enabled = title != null&& title.length() > 0;
			photoTitle.setText(enabled? title: context.getString(R.string.label_untitled));
			photoTitle.setEnabled(enabled);
		}
		if (photoCalorie != null) {
			final int calorie = photo.getTotalCalorie();
			final String calorieString = calorieFormat.format(calorie);
			photoCalorie.setText(calorieString);
		}
	}
}
