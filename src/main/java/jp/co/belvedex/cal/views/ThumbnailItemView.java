/*
 * Static helpers that fill a thumbnail list item either from a FoodPhoto (image plus total
 * calories) or from a FoodTag (image plus diary date, with calories hidden). Both first look the
 * bitmap up in an optional LruCache keyed by the object. On a miss they decode the bitmap, fall
 * back to a shared no_photo bitmap, and put the result into the cache. Child views are looked up
 * by id, and any that are missing are skipped.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.belvedex.api.ApiUtils;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;

/**
 * サムネイルを表示するViewを設定するクラス<br />
 * staticなsetXxxxxxを提供するユーティリティ。<br />
 * 画像表示のためのキャッシュは{@link android.support.v4.util.LruCache}でおこなう<br />
 */
public class ThumbnailItemView {
	/**
	 * Decoded on first use by getDefaultImage and then shared by every call. The getter is
	 * synchronized, so concurrent first calls decode it only once.
	 */
	private static Bitmap defaultImage = null;

	private ThumbnailItemView() {
	}
	
	private static synchronized Bitmap getDefaultImage(final Context context) {
		if (defaultImage == null) {
			defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_photo);
		}
		return defaultImage;
	}
	
	/**
	 * 引数のViewに、FoodPhoto、及びそれに付随するデータを設定<br />
	 * */
	public static void setPhotoToView(final View itemView, final FoodPhoto photo, final byte[] readImageBuf,
                                      final LruCache<FoodPhoto, Bitmap> imageCache) {
		if (photo == null || itemView == null) {
			throw new IllegalArgumentException();
		}

		ImageView iv = (ImageView)itemView.findViewById(R.id.thumbnail_item_image);
		// Image(Thumbnail) セット
		if (iv != null) {
			// With a null cache, the image is read and decoded on every call.
			Bitmap bitmap = (imageCache != null) ? imageCache.get(photo) : null;
			final boolean hasCachedImage = bitmap != null;
			if (bitmap == null) {
				// キャッシュに乗ってなければファイルから読み出し
				final int imageLength = photo.readThumbnailData(readImageBuf);
				if (imageLength > 0) {
					bitmap = BitmapFactory.decodeByteArray(readImageBuf, 0, imageLength);
				}
				if (bitmap == null) {
					// サムネイルがなければデフォルト画像
					bitmap = getDefaultImage(itemView.getContext());
				}
			}

			// ファイル読み出しした場合はキャッシュに乗せる
			if (!hasCachedImage && bitmap != null && imageCache != null) {
				imageCache.put(photo, bitmap);
			}
			iv.setImageBitmap(bitmap);
		}
		
		// 栄養情報を表示
		TextView calorieLabel = (TextView)itemView.findViewById(R.id.thumbnail_item_calorie_val);
		if (calorieLabel != null) {
			// The photo's total calories are formatted with the default locale, so 1500 shows as
			// "1,500" where digits are grouped.
			calorieLabel.setText(NumberFormat.getNumberInstance().format(photo.getTotalCalorie()));
		}
	}
	
	public static void setTagToView(final Context context, final View itemView, final FoodTag tag,
                                    final LruCache<FoodTag, Bitmap> imageCache) {
		if (tag != null && itemView == null) {
			throw new IllegalArgumentException();
		}
		
		ImageView iv = (ImageView)itemView.findViewById(R.id.thumbnail_item_image);
		// Image(Thumbnail) セット
		if (iv != null && tag.hasThumbnailProperties()) {
			Bitmap bitmap = (imageCache != null) ? imageCache.get(tag) : null;
			final boolean hasCachedImage = bitmap != null;
			if (bitmap == null) {
				// キャッシュに乗ってなければタグのサムネイルデータから読み出し
				final byte[] imageData = tag.getThumbnailData();
				if (imageData != null) {
					bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				}
				if (bitmap == null) {
					bitmap = getDefaultImage(itemView.getContext());
				}
			}
			// 読み出した場合はcacheに乗せる
			if (imageCache != null && !hasCachedImage && bitmap != null) {
				imageCache.put(tag, bitmap);
			}
			iv.setImageBitmap(bitmap);
		}
		
		// 栄養情報は非表示
		final View unitView = itemView.findViewById(R.id.thumbnail_item_calorie_unit);
		// A tag item shows a date instead of calories, so both calorie views are hidden.
		if (unitView != null) { unitView.setVisibility(View.GONE); }
		final TextView totalView = (TextView)itemView.findViewById(R.id.thumbnail_item_calorie_val);
		if (totalView != null) { totalView.setVisibility(View.GONE); }
		
		// 日付表示
		final TextView dateView = (TextView)itemView.findViewById(R.id.thumbnail_item_date);
		if (dateView != null) {
			// The date view is made visible explicitly, because the item view may have hidden it
			// earlier.
			dateView.setVisibility(View.VISIBLE);

			final User user = SyncAppBase.getUser(itemView.getContext());
			// The taken time is shifted back by the user's boundary correction before formatting.
			// For example, with a 3-hour correction, a photo taken at 01:00 shows the previous
			// day.
			final long diff = FoodPhoto.getDiaryDateBoundaryCorrectionInMilliSeconds(user);
			final Date date = new Date(tag.getPhoto().getTakenAt().getTime() - diff);
			// The month/day pattern comes from a string resource, and a new formatter is built on
			// each call.
			final SimpleDateFormat diaryDateFormat = new SimpleDateFormat(
					context.getString(R.string.format_label_localized_month_day_format),
					Locale.JAPAN);
			diaryDateFormat.setTimeZone(ApiUtils.TIMEZONE_DIARY_DATE);
			dateView.setText(diaryDateFormat.format(date));
		}
	}
}
