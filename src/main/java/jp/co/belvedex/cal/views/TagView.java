/*
 * Shows one FoodTag's menu title, calorie count and amount as a vertical popup-style view. Every
 * constructor runs configure, which inflates the child layout and caches the three TextViews, so
 * they exist before setFoodTag fills them. startAnimation plays a slide animation loaded from
 * resources, and stopAnimation replaces it with a do-nothing animation.
 */
package jp.co.belvedex.cal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;

import jp.co.belvedex.cal.R;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.data.menu.Unit;

/**
 * タグの部分を表示するView<br />
 * タグはViewではなく、FoodTagオブジェクト。メニュー名やカロリーなど、何らかの情報が記されたもの。
 */
public class TagView extends LinearLayout {

	private TextView mTitleView = null;
	private TextView mCalorieView = null;
	private TextView mAmountView = null;
	
	/**
	 * The tag last passed to setFoodTag, returned as-is by getFoodTag; it may be null.
	 */
	private FoodTag mTag = null;
	
	// Formatter
	private final NumberFormat format = NumberFormat.getNumberInstance();

	public TagView(Context context) {
		super(context);
		configure(context);
	}

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure(context);
	}

	public TagView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		configure(context);
	}
	
	/**
	 * A null context does nothing, because the animation resource cannot be loaded without one.
	 */
	public void startAnimation(final Context context) {
		if (context != null) {
			final Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_leftright);
			startAnimation(animation);
		}
	}
	
	public void stopAnimation() {
		// Starting a translate with zero distance and zero duration replaces whatever animation is
		// running, so the view settles at its own position.
		final TranslateAnimation translate = new TranslateAnimation(0f, 0f, 0f, 0f);
		translate.setDuration(0);
		translate.setInterpolator(new CycleInterpolator(0f));
		translate.setRepeatCount(0);
		startAnimation(translate);
	}

	private void configure(final Context context) {
		super.setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.popup_bg);

		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's children are added straight into this
		// LinearLayout, and the findViewById calls below can reach them.
		inflater.inflate(R.layout.content_tagview, this, true);

		mTitleView = (TextView)findViewById(R.id.tagview_title);
		mCalorieView = (TextView)findViewById(R.id.tagview_calorie_value);
		mAmountView = (TextView)findViewById(R.id.tagview_amount);
	}
	
	/**
	 * このTagViewに表示するオブジェクトをロードし表示する
	 */
	public void setFoodTag(final FoodTag tag) {
		mTag = tag;
		final Menu menu = (tag != null) ? tag.getMenu() : null;
		final Unit unit = (menu != null) ? Unit.getUnit(getContext(), menu.getUnitCode()) : null;
		final String title = (menu != null) ? menu.getTitle() : null;

		// -1 stands for "no tag", and any negative calorie shows "---". For example, 1234 formats
		// as "1,234" in locales that group digits.
		final int cal = (tag != null) ? tag.getCalorie() : -1;
		final String calString = (cal >= 0) ? format.format(cal) : "---";
		// unit is non-null only when both tag and menu are non-null, so tag.getMenuAmount() is
		// reached only when a tag exists.
		final String s = (unit != null) ? unit.getHumanReadableString(getContext(), tag.getMenuAmount().floatValue()) : "---";

		// When there is no tag or menu, the null title is passed straight to setText.
		mTitleView.setText(title);
		mCalorieView.setText(calString);
		mAmountView.setText(s);
	}
	
	public FoodTag getFoodTag() {
		return mTag;
	}
}
