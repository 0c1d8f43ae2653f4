/*
 * Shows one stored food photo scaled to the screen width and lays TagView balloons over it, one
 * per tag that has thumbnail properties, placed in the view two levels above the fragment.
 * onCreateView loads the photo from the photo_id argument and registers a one-shot layout listener
 * that records where the photo view sits in that container. onResume then draws the image and tags
 * and looks up the crop overlay owned by the parent fragment. A long press on the photo drives the
 * overlay: it fades in, its padding tracks the selected rectangle, and on release it fades out
 * before a new FoodTag is created and the menu-select screen opened.
 */
package jp.co.belvedex.cal.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.views.AreaSelectImageView;
import jp.co.belvedex.cal.views.TagView;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.image.BitmapUtils;
import jp.co.belvedex.sqlite.AbstractDao;

public class FoodPhotoFragment extends Fragment {

    /*------------------------------------------*
     * constants
     *------------------------------------------*/
    private static final boolean LOG        = false;
    private static final boolean ENABLE_LOG = true;

    public static final String ARG_LONG_PHOTOID_KEY = "photo_id";

    /*------------------------------------------*
     * properties
     *------------------------------------------*/
    private RelativeLayout  mRootView     = null;
    private AreaSelectImageView      mPhotoView    = null;
    private RelativeLayout  mContainerView = null;
    private View            mInstructionView = null;
    private View            mCropOverlay    = null;

    /**
     * Pool of TagViews added to mContainerView; it only grows, and views beyond the current tag
     * count stay hidden for reuse.
     */
    private final List<TagView> mTagviews = new ArrayList<TagView>();

    /**
     * Offset of mPhotoView inside mContainerView, filled on the first global layout; until then it
     * holds 0,0, and layoutTagview adds it to every tag position.
     */
    private final int[] mPhotoViewLocation = new int[2];

    private FoodPhoto mPhoto = null;
    /**
     * Tags are drawn only while this is true; it starts false, so none appear until
     * setShowBalloon(true) is called.
     */
    private boolean   mShowBalloon = false;

    /*------------------------------------------*
     * listeners
     *------------------------------------------*/
    private final ViewTreeObserver.OnGlobalLayoutListener onPhotoViewLayout = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			// Removing the listener first makes the offset measurement run once, after the first
			// layout.
			mPhotoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			getLocationInParent(mPhotoView, mContainerView, mPhotoViewLocation);
		}

	};

	private AreaSelectImageView.OnAreaSelectListener onPhotoLongTap = new AreaSelectImageView.OnAreaSelectListener() {

		@Override
		public void onStartAreaSelect(AreaSelectImageView view, final Rect rectInView) {
			// The overlay is looked up from the parent fragment in onResume, so without a parent
			// fragment a long press shows nothing and no tag can be created.
			if (mCropOverlay == null) {
				return;
			}
			// Padding can only be computed once the overlay, now made visible, has been laid out
			// and has a size.
			mCropOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					mCropOverlay.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					configureOverlayView(rectInView);
				}
			});
			mCropOverlay.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			mCropOverlay.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAreaSelected(AreaSelectImageView view, final RectF area) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Only after the fade-out ends is the overlay hidden, the tag created from the
					// selected area and the menu-select screen opened.
					mCropOverlay.setVisibility(View.GONE);

					mPhoto.getDao().getHelper().dao(FoodTag.class).beginTransaction();
					final FoodTag newTag;
					try {
						// An InterruptedException from tag creation is rethrown as an unchecked
						// exception, ending the callback.
						newTag = FoodTag.createTag(mPhoto, area);
					} catch (InterruptedException e) {
						throw new RuntimeException("内部のロック周りのロジックが誤っていないか確認して下さい.");
					}
					Intent intent = MenuSelectActivity.openMenuSelect(getActivity(), newTag, false, true, false);
					startActivity(intent);
				}

			});

			mCropOverlay.startAnimation(anim);
		}

		@Override
		public void onAreaChange(AreaSelectImageView view, Rect rectInView) {
			configureOverlayView(rectInView);
		}

		// Frames the selection by padding the full-size overlay: l and t are the rectangle's
		// top-left in overlay coordinates, r and b the distances from its bottom-right to the
		// overlay's right and bottom edges. E.g. photo view at window (20,100), overlay at (0,80),
		// rect (10,30)-(110,130), overlay 400x600: vp becomes (20,20), giving padding 30, 50, 270,
		// 450.
		private void configureOverlayView(Rect rectInView) {
			final int[] vp = new int[2];
			final int[] rvp = new int[2];
			mPhotoView.getLocationInWindow(vp);
			mCropOverlay.getLocationInWindow(rvp);
			vp[0] -= rvp[0];
			vp[1] -= rvp[1];

			final int l = vp[0] + rectInView.left;
			final int t = vp[1] + rectInView.top;
			final int r = mCropOverlay.getWidth() - (vp[0] + rectInView.right);
			final int b = mCropOverlay.getHeight() - (vp[1] + rectInView.bottom);

			mCropOverlay.setPadding(l, t, r, b);
		}

	};

	/*------------------------------------------*
	 * UI-callback handlers
	 *------------------------------------------*/
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        getPhoto();

		// Tag views are added to the container's parent, which must be a RelativeLayout;
		// mPhotoViewLocation is measured relative to it.
		mContainerView = (RelativeLayout) container.getParent();

        mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_food_photo, container, false);
        mPhotoView = (AreaSelectImageView) mRootView.findViewById(R.id.fragment_food_photo_image);
        mInstructionView = mRootView.findViewById(R.id.fragment_food_photo_instruction);

		mPhotoView.setOnAreaSelectListener(onPhotoLongTap);

        mPhotoView.getViewTreeObserver().addOnGlobalLayoutListener(onPhotoViewLayout);

		return mRootView;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    }

	@Override
	public void onResume() {
		super.onResume();

		// Throws when mPhoto is null, e.g. when the photo_id argument was missing, since
		// configureView rejects null.
		configureView(mPhoto);

		final Fragment f = getParentFragment();
		if (f != null) {
			mCropOverlay = f.getView().findViewById(R.id.photo_detail_crop_overlay);
		}

	}

	/*------------------------------------------*
     * business logic
     *------------------------------------------*/
    private FoodPhoto getPhoto() {
        if (mPhoto == null) {
	        // A missing argument falls back to -1, which skips the lookup and leaves mPhoto null.
	        final long photoID = getArguments().getLong(ARG_LONG_PHOTOID_KEY, -1);
	        if (photoID >= 0) {
	            final AbstractDao<FoodPhoto> dao = SyncAppBase.getInstance(getActivity()).getDao(FoodPhoto.class);
	            mPhoto = dao.getObjectWithRowID(photoID);
	        }
        }
        return mPhoto;
    }

	//===============================
	// View設定 - Begin
	//===============================
    private void configureView(FoodPhoto photo) {
		if (photo == null) {
			throw new RuntimeException();
		}
		if (mPhotoView != null) {
			if (photo.hasPhoto()) {
				final byte[] photoData = photo.getFullSizeImageData();
				if (photoData != null) {
					final DisplayMetrics m = BitmapUtils.getMetrics(getActivity());
					// The scaling bound is the screen width less 10dp, e.g. 1080px at density 3
					// gives 1050, passed as both width and height.
					final int max = (int) (m.widthPixels - 10 * m.density);
					final Bitmap image = BitmapUtils.getScaledBitmap(photoData, max, max, false, false, photo.getFullSizeImageOrientation());
					mPhotoView.setImageBitmap(image);
				}
			}
			else {
				// Without a photo both the image and the instruction text are hidden; setTagView
				// then draws no tags either.
				mPhotoView.setVisibility(View.GONE);
				mInstructionView.setVisibility(View.GONE);
			}
			setTagView(photo);
		}
	}

	/**
	 * Toggles the balloons and redraws them at once from the current photo.
	 */
	public void setShowBalloon(boolean show) {
		mShowBalloon = show;
		setTagView(mPhoto);
	}

	private void setTagView(FoodPhoto photo) {
		// 既存のtagviewを非表示にする
		for (TagView tagview : mTagviews) {
			tagview.stopAnimation();
			tagview.setVisibility(View.GONE);
		}
		// Every pooled view was hidden just above, so returning here leaves no balloon on screen.
		if (photo == null || (! photo.hasPhoto()) || (! mShowBalloon)) {
			return;
		}
		// tagviewを再利用または新規作成し、定位置へ設置
		final Set<FoodTag> tags = photo.getCalorieEntries();
		// index counts only tags that get a view, so the pool is used in order; e.g. with 2 pooled
		// views and 3 eligible tags the first two are reused and one is created.
		int index = 0;
		for (FoodTag tag : tags) {
			if (! tag.hasThumbnailProperties()) {
				continue;
			}
			final TagView v;
			if (index < mTagviews.size()) {
				v = mTagviews.get(index++);
			}
			else {
				index++;
				v = addTagview(getActivity());
				mTagviews.add(v);
			}
			v.setFoodTag(tag);
			v.setVisibility(View.VISIBLE);
			// The position is set before the view is shown and animated; requestLayout applies the
			// new margins.
			layoutTagview(v);
			v.requestLayout();
			v.startAnimation(getActivity());
		}
	}

    /**
     * Sums each view's left and top up the parent chain until reaching parent, so parent must be
     * an ancestor of child.
     */
    private static final void getLocationInParent(View child, View parent, int[] outLocation) {
        outLocation[0] = 0;
        outLocation[1] = 0;
        for (View v = child; v != parent; v = (View)v.getParent()) {
            outLocation[0] += v.getLeft();
            outLocation[1] += v.getTop();
        }
    }

	/**
	 * x and y are fractions of the photo view size; the balloon is centred horizontally on that
	 * point with its bottom edge on it. E.g. offset (0,40), no padding, view 1000x800, x 0.3, y
	 * 0.5, balloon 120x80: margins 240 and 360.
	 */
	private void layoutTagview(TagView view) {
		if (view != null) {
			final FoodTag tag = view.getFoodTag();
			if (tag != null && tag.hasThumbnailProperties()) {
				final float x = tag.getLocationX();
				final float y = tag.getLocationY();
				// Measuring unconstrained gives the balloon's natural size before the view has
				// been laid out.
				final int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				view.measure(spec, spec);
				final int mw = view.getMeasuredWidth();
				final int mh = view.getMeasuredHeight();

				final int marginLeft = mPhotoViewLocation[0] + mPhotoView.getPaddingLeft() + (int) (mPhotoView.getWidth() * x) - (mw / 2);
				final int marginTop = mPhotoViewLocation[1] + mPhotoView.getPaddingTop() + (int) (mPhotoView.getHeight() * y) - mh;
				final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				// Negative margins are clamped to 0 so a balloon near the top or left edge stays
				// inside the container.
				params.setMargins(Math.max(0, marginLeft), Math.max(0, marginTop), 0, 0);
			}
		}
	}


	/*------------------------------------------*
	 * etc.
	 *------------------------------------------*/
	/** TagViewのインスタンスを生成し、コンテナViewに追加する.<br />
	 *  このメソッドではサイズや位置などの設定は行わないため、別途設定を行う必要がある.
	 */
	private TagView addTagview(Context context) {
		final TagView v = new TagView(context);
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Views are added with wrap-content size and no position; layoutTagview sets their margins
		// later.
		mContainerView.addView(v, params);
		return v;
	}

}
