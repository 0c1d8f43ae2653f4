/*
 * Lets the user pan and zoom a stored food photo behind a fixed square crop frame and hands the
 * result back to the caller. The image bytes and EXIF orientation are loaded by row ID in
 * onCreate, but they are given to the TouchImageView only after its first layout, when its size is
 * known. Pressing back returns the current scale and centre as a successful result.
 */
package jp.co.belvedex.cal.activities;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.ViewTreeObserver;

import jp.co.belvedex.activities.BaseActivity;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.views.TouchImageView;

import org.opencv.core.Size;

public class ImageCropActivity extends BaseActivity {

	public static final String EXTRA_POINTF_KEY_CENTER = "center_point";
	public static final String EXTRA_FLOAT_KEY_SCALE   = "scale";
	public static final String EXTRA_LONG_KEY_PHOTOID = "photo_id";

	public static final String RESULT_POINTF_KEY_CENTER = "crop_center";
	public static final String RESULT_FLOAT_KEY_SCALE   = "crop_scale";

	private static final int PREVIEW_IMAGE_SIZE = 1024;

	private int      mImageOrientation = ExifInterface.ORIENTATION_NORMAL;
	private byte[]   mImageData = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_crop);

		loadImageData();

		final TouchImageView iv = (TouchImageView) findViewById(R.id.image_crop_touchview);
		iv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				final int cropWindowSize = (int) getResources().getDimension(R.dimen.image_crop_frame_size);
				// The padding centres the square frame; e.g. a 1080x1600 view with an 800px frame
				// gives 140 horizontally and 400 vertically.
				final int hPadding = (iv.getWidth() - cropWindowSize) / 2;
				final int vPadding = (iv.getHeight() - cropWindowSize) / 2;
				iv.setExposurePadding(new Rect(hPadding, vPadding, hPadding, vPadding));
				// The image is decoded for preview within 1024x1024.
				iv.setImageData(mImageData, new Size(PREVIEW_IMAGE_SIZE, PREVIEW_IMAGE_SIZE), mImageOrientation);
				final Intent intent = getIntent();
				if (intent != null) {
					// Without these extras the image starts at scale 1, centred at (0.5, 0.5).
					final float scale = intent.getFloatExtra(EXTRA_FLOAT_KEY_SCALE, 1f);
					iv.setExposureScale(scale);
					if (intent.hasExtra(EXTRA_POINTF_KEY_CENTER)) {
						PointF center = intent.getParcelableExtra(EXTRA_POINTF_KEY_CENTER);
						iv.setExposureCenter(center);
					}
					else {
						final PointF center = new PointF(0.5f, 0.5f);
						iv.setExposureCenter(center);
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		final TouchImageView iv = (TouchImageView) findViewById(R.id.image_crop_touchview);
		final Intent data = new Intent();
		data.putExtra(RESULT_FLOAT_KEY_SCALE, iv.getExposureScale());
		data.putExtra(RESULT_POINTF_KEY_CENTER, iv.getExposureCenter());
		// Back always reports RESULT_OK, so the caller receives the values whether or not they
		// changed.
		setResult(RESULT_OK, data);
		finish();
	}

	private void loadImageData() {
		final Intent intent = getIntent();
		// Without a photo ID the image data stays null and the orientation stays normal.
		if (intent == null || (! intent.hasExtra(EXTRA_LONG_KEY_PHOTOID))) {
			return;
		}
		final Long photoID = intent.getLongExtra(EXTRA_LONG_KEY_PHOTOID, -1);
        final AbstractDao<FoodPhoto> dao = SyncAppBase.getInstance(this).getDao(FoodPhoto.class);
        final FoodPhoto photo = dao.getObjectWithRowID(photoID);
		mImageData = photo.getFullSizeImageData();
		mImageOrientation = photo.getFullSizeImageOrientation();
	}

}
