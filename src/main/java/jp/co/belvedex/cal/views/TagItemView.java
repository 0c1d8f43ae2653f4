/*
 * Shows a title, a calorie in kcal and a thumbnail for one food tag. The child views are inflated
 * on the first setFoodTag call from the layout given by getContentLayoutId, so a subclass can
 * supply another layout holding the same three ids. The four-argument setFoodTag takes the title
 * and calorie from the tag. The six-argument one takes them from the caller and reads only the
 * thumbnail from the tag.
 */
package jp.co.belvedex.cal.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;

import jp.co.belvedex.cal.R;
import jp.co.belvedex.data.food.FoodTag;

/**
 * タグ情報とそれに付随する画像を表示するカスタムViewです。
 * タイトルがある場合は画像の背景を黒にし、プロパティ情報はTextViewで表示されます。
 *
 */
public class TagItemView extends RelativeLayout {
	// 2つのTextViewでタグ情報を表示する単純なカスタムビューです。
	private TextView titleView = null;
	/**
	 * Null until loadSubviews runs; setFoodTag checks titleView to decide whether to inflate.
	 */
	private TextView calorieView = null;
	private ImageView imageView = null;
	/**
	 * Per-view default-locale formatter for the calorie value.
	 */
	private final NumberFormat format = NumberFormat.getNumberInstance();
	
	public TagItemView(Context context) {
		super(context);
	}

	public TagItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TagItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** サブViewをセットする */
	private void loadSubviews() {
		final LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the inflated content to this view. It must contain the title, calorie and image
		// ids, since setFoodTag uses the found views without checks.
		layoutInflater.inflate(getContentLayoutId(), this, true);
		titleView = (TextView)findViewById(R.id.tagitemview_title);
		calorieView = (TextView)findViewById(R.id.tagitemview_calorie);
		imageView = (ImageView)findViewById(R.id.tagitemview_image);
	}

	/** サブクラスで依存するレイアウトの変更をできるようにするためのフック */
	protected int getContentLayoutId() {
		return R.layout.content_tagitemview;
	}
	
	/**
	 * 食事タグをViewに設定します。
	 * @param foodTag Viewにセットする食事タグ
	 * @param titleTextSize タイトルとして表示したいテキストのサイズ
	 * @param calorieTextSize カロリーとして表示したいテキストのサイズ
	 * @param thumbnailBufferToUse 食事タグに添付されているサムネイルを抽出する際に使用するバッファ
	 */
	public void setFoodTag(FoodTag foodTag, int titleTextSize, int calorieTextSize, byte[] thumbnailBufferToUse) {
		// A null tag becomes a null title and calorie -1, which clears the calorie text.
		setFoodTag(foodTag, (foodTag != null)? foodTag.getTitle(): null, (foodTag != null)?foodTag.getCalorie(): -1, titleTextSize, calorieTextSize, thumbnailBufferToUse);
	}
	
	public void setFoodTag(FoodTag foodTag, String defaultLabel, int defaultCalorie, int titleTextSize, int calorieTextSize, byte[] thumbnailBufferToUse) {
		// The first call inflates the content, and later calls reuse the views found then.
		if (titleView == null) {
			loadSubviews();
		}
		
		final String tagTitle = defaultLabel;
		// A negative value means no calorie and clears the text. 1500 shows as 1,500kcal in
		// locales that group by thousands.
		final String calorie = (defaultCalorie >= 0)? format.format(defaultCalorie) + "kcal": null;
		titleView.setText(tagTitle);
		// setTextSize with a plain number uses scaled pixels.
		titleView.setTextSize(titleTextSize);
		calorieView.setText(calorie);
		calorieView.setTextSize(calorieTextSize);
		
		final Bitmap image;
		if (foodTag != null && foodTag.hasThumbnailProperties()) {
			// The thumbnail is read into the caller's buffer, and the return value is used as the
			// byte count.
			final int size = foodTag.readThumbnailData(thumbnailBufferToUse);
			// The bytes are decoded only when the count is positive and below the buffer length.
			// Otherwise the image is cleared, as for a tag without thumbnail properties.
			if (size > 0 && size < thumbnailBufferToUse.length) {
				image = BitmapFactory.decodeByteArray(thumbnailBufferToUse, 0, size);
			} else {
				image = null;
			}
		} else {
			image = null;
		}
		imageView.setImageBitmap(image);
		// A label gives the image a black backing; with no label the backing is transparent.
		final int bgcolor = defaultLabel != null? Color.BLACK: Color.TRANSPARENT;
		imageView.setBackgroundColor(bgcolor);
	}
}
