/*
 * Lets the user pick images from the device's MediaStore collection and import them as FoodPhoto
 * records. A background task loads every image id newest-first into one grid section. Each cell
 * sets its id as the ImageView tag and, if the weak-reference map has no live thumbnail, queues a
 * PriorityTask on a two-thread pool. That task loads a micro thumbnail and posts it to the main
 * thread only if the view still carries that id. Taps toggle ids in selectedIds unless a FoodPhoto
 * with the same taken date exists, and Done registers the selection off the main thread, starts a
 * sync and finishes with RESULT_OK.
 */
package jp.co.belvedex.cal.activities;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.belvedex.activities.NavigationActivity;
import jp.co.belvedex.adapters.ListSection;
import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.fragments.ObjectGridListFragment;
import jp.co.belvedex.cal.fragments.ObjectListFragment;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.image.BitmapUtils;
import jp.co.belvedex.fragments.NavigatedFragment;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.sqlite.AbstractDao;

public class PhotoLibraryActivity extends NavigationActivity {
	private static final boolean ENABLE_LOG = true;
	private static final boolean LOG = false;

	@Override
	protected NavigatedFragment getRootFragment() {
		return new PhotoLibraryFragment();
	}

	/**
	 * PhotoLibrary Screen Fragment
	 */
	public static class PhotoLibraryFragment extends
	ObjectGridListFragment<Long> {
		/**
		 * ImageView alpha values on the 0–255 scale: full opacity for photos that can be picked,
		 * about half for photos that already have a FoodPhoto.
		 */
		private static final int ALPHA_SELECTABLE = 255;
		private static final int ALPHA_UNSELCTABLE = 128;

		/**
		 * Thumbnails keyed by MediaStore image id. Pool threads write them and cell binding reads
		 * them. Weak references let the garbage collector drop bitmaps, after which binding the
		 * cell again queues a reload.
		 */
		final Map<Long, WeakReference<Bitmap>> imageMap = new ConcurrentHashMap<>();
		/**
		 * The queue grows past its initial capacity of 100, so queued loads are not rejected for
		 * size, and it hands out the PriorityTask with the smallest creation time first.
		 */
		private final BlockingQueue<Runnable> taskQueue = new PriorityBlockingQueue<Runnable>(
				100);
		/**
		 * Two fixed threads: the first two submitted tasks start at once and later ones wait in
		 * taskQueue.
		 */
		private final ExecutorService executor = new ThreadPoolExecutor(2, 2,
				Integer.MAX_VALUE, TimeUnit.SECONDS, taskQueue);

		/**
		 * Ids the user has ticked. Only the thumbnail click handler changes them, and
		 * registerSelectedPhotos reads them on the background executor after Done.
		 */
		final Set<Long> /* photo id set */selectedIds = new HashSet<Long>();
		/**
		 * Cache of ids found to already have a FoodPhoto. Only positive results are stored, so ids
		 * without one are looked up again on each tap.
		 */
		private final Set<Long> /* photo id set */unselectableIds = new HashSet<Long>();

		final Handler handler = new Handler(Looper.getMainLooper());

		private final View.OnClickListener onThumbnailClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Object obj = v.getTag();
				if (obj instanceof Long) {
					Long id = (Long) obj;
					// For ids not yet known to be registered, this queries the database on every
					// tap. A photo that turns out to be registered is dimmed and never added to
					// the selection.
					boolean cannotSelect = photoAlreadyRegistered(id);
					((ImageView) v).setAlpha(cannotSelect ? ALPHA_UNSELCTABLE
							: ALPHA_SELECTABLE);

					if (!cannotSelect) {
						// Toggle: a tap on a selected id removes it, otherwise the id is added,
						// and the check mark follows the new state.
						boolean showCheckView = !selectedIds.contains(id);
						if (showCheckView) {
							selectedIds.add(id);
						} else {
							selectedIds.remove(id);
						}

						// The check mark is a sibling of the ImageView in library_item, so it is
						// found through the parent.
						View check = ((View) v.getParent())
								.findViewById(R.id.library_item_check);
						if (check != null) {
							check.setVisibility(showCheckView ? View.VISIBLE
									: View.INVISIBLE);
						}
					}
				}
			}
		};

		private final View.OnClickListener onDoneClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final PhotoLibraryActivity activity = (PhotoLibraryActivity) getActivity();
				final SyncAppBase app = SyncAppBase.getInstance(activity);
				activity.showProgressDialog(R.string.message_progress_importing_photos);
				// Registration does database and file work, so it runs on the app's executor while
				// the progress dialog covers the screen.
				app.getAsyncTaskExecutor().execute(new Runnable() {

					@Override
					public void run() {
						try {
							registerSelectedPhotos();
						} finally {
							// Because this is in a finally block, the dialog is dismissed and the
							// activity finished even if registering a photo throws. Posting moves
							// these UI calls back to the main thread.
							handler.post(new Runnable() {

								@Override
								public void run() {
									activity.dismissProgressDialog();
									app.startSyncAll();
									activity.setResult(Activity.RESULT_OK);
									activity.finish();
								}
							});
						}
					}
				});
			}
		};

		@Override
		protected void onAttachedToNavigation(NavigationBar navigation) {
			super.onAttachedToNavigation(navigation);

			navigation.setTitle(R.string.label_bulk_import);
			navigation.setRightButtonTitle(R.string.label_done,
					NavigationBar.NavigationButtonStyle.SAVE, onDoneClick);
		}

		@Override
		public void onPause() {
			super.onPause();

			// This runs only when the activity is finishing. shutdownNow interrupts running loads
			// and discards queued ones, and requestToLoadImage stops submitting after that.
			if (isFinishing()) {
				executor.shutdownNow();
			}
		}

		@Override
		protected int getItemViewLayoutId() {
			return R.layout.library_item;
		}

		@Override
		protected void configureItemView(View itemView, Long item) {
			ImageView iv = (ImageView) itemView
					.findViewById(R.id.library_item_image);
			View cv = itemView.findViewById(R.id.library_item_check);

			// A missing entry and a collected bitmap both give null here, which binds an empty
			// image and queues a load.
			WeakReference<Bitmap> image = imageMap.get(item);
			Bitmap bmp = image != null ? image.get() : null;

			boolean cannotSelect = unselectableIds.contains(item);
			iv.setAlpha(cannotSelect ? ALPHA_UNSELCTABLE : ALPHA_SELECTABLE);

			// The tag must be set before the load request, because the load task and
			// postDisplayImage compare it with the photo id to detect a recycled view that now
			// shows another photo.
			iv.setTag(item);
			iv.setImageBitmap(bmp);
			iv.setOnClickListener(onThumbnailClick);

			boolean show = selectedIds.contains(item);
			cv.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

			if (bmp == null) {
				requestToLoadImage(item, iv);
			}
		}

		final boolean photoAlreadyRegistered(Long photoId) {
			if (unselectableIds.contains(photoId)) {
				return true;
			}
			// Resolves the image's file path and reads its taken date. The photo counts as
			// registered when a FoodPhoto taken at that date exists, and a photo with no readable
			// date is treated as new.
			Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			Uri contentUri = ContentUris.withAppendedId(baseUri, photoId);
			String path = BitmapUtils.getPathFromUri(getActivity(), contentUri);
			FoodPhoto p = null;
			Date photoDate = BitmapUtils.getDateOfPhotoAt(path, Locale.getDefault());
			if (photoDate != null) {
				AbstractDao<FoodPhoto> dao = SyncAppBase.getInstance(
						getActivity()).getDao(FoodPhoto.class);
				p = FoodPhoto.photoTakenAt(dao, photoDate);
			}

			final boolean cannotSelect = p != null;
			if (cannotSelect) {
				unselectableIds.add(photoId);
			}
			return cannotSelect;
		}

		@Override
		protected boolean showHeaderView() {
			return false;
		}

		@Override
		protected void configureHeaderView(View headerView, int section) {
		}

		@Override
		protected ObjectListFragment<Long>.LoadObjectTask createLoadTask() {
			return new LoadPhotoUriTask();
		}

		private PriorityTask createImageLoadTask(final Long imageId,
				final ImageView iv) {
			return new PriorityTask(imageId) {

				@Override
				public void run() {
					// Checks the map again at run time. If another task already stored a live
					// bitmap, nothing is loaded or posted.
					final WeakReference<Bitmap> imageRef = imageMap.get(imageId);
					Bitmap image = (imageRef != null) ? imageRef.get() : null;
					if (image == null) {
						image = MediaStore.Images.Thumbnails
								.getThumbnail(getActivity()
										.getContentResolver(), imageId,
										MediaStore.Images.Thumbnails.MICRO_KIND,
										null);
						// Stored even when getThumbnail returns null; a later bind treats that the
						// same as a collected bitmap.
						imageMap.put(imageId, new WeakReference<Bitmap>(image));

						// 画像表示が要求されているか
						if (imageId.equals(iv.getTag())) {
							postDisplayImage(imageId, image, iv);
						}
					}
				}
			};
		}

		final void postDisplayImage(final Long imageId, final Bitmap image, final ImageView iv) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The view may have been rebound to another photo since the post.
					if (imageId.equals(iv.getTag())) {
						iv.setImageBitmap(image);
					}
				}
			});
		}

		private void requestToLoadImage(Long imageId, ImageView iv) {
			// Locking makes the replacement and the submit atomic between callers. remove matches
			// by photo id (PriorityTask.equals), so a photo already queued for an older view is
			// queued once, for this view. A task that is already running is not in the queue and
			// is not replaced.
			synchronized (taskQueue) {
				Runnable task = createImageLoadTask(imageId, iv);
				taskQueue.remove(task);
				if (!executor.isShutdown()) {
					try {
						executor.execute(task);
					} catch (RejectedExecutionException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Runs on a background thread started by onDoneClick and registers the selected ids one at
		 * a time. An exception from one id ends the loop, and the remaining ids are not
		 * registered.
		 */
		final void registerSelectedPhotos() {
			SyncAppBase app = SyncAppBase.getInstance(getActivity());
			AbstractDao<FoodPhoto> dao = app.getDao(FoodPhoto.class);
			for (Long id : selectedIds) {
				registerPhoto(dao, id);
			}
		}

		private void registerPhoto(AbstractDao<FoodPhoto> dao, Long id) {
			// Rebuilds the MediaStore content URI from the id and resolves it to a file path. The
			// photo is skipped when no path is found.
			Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			Uri contentUri = ContentUris.withAppendedId(baseUri, id);
			if (contentUri != null) {
				String photoPath = BitmapUtils.getPathFromUri(getActivity(),
						contentUri);
				if (photoPath != null) {
					/* 画像からFoodPhotoを作成 */
					try {
						// An InterruptedException from createFoodPhotoFromUri is rethrown
						// unchecked. This ends the loop in registerSelectedPhotos, and
						// onDoneClick's finally still closes the dialog.
						FoodPhoto foodPhoto = FoodPhoto
								.createFoodPhotoFromUri(dao, photoPath);
						foodPhoto.markAsModified();
						foodPhoto.update();
					} catch (InterruptedException e) {
						/*
						 * FIXME
						 * このメソッドはWeakTransaction外からコールした場合、例外を投げずブロックする（ような仕様である）はずです。
						 */
						throw new RuntimeException(
								"このメソッドはWeakTransaction外からコールした場合"
										+ "、例外を投げずブロックする（ような仕様である）はずです。", e);
					}
				}
			}
		}

		public class LoadPhotoUriTask extends LoadObjectTask {

			@Override
			protected List<Section<Long>> doInBackground(Void... params) {
				List<Long> photoIds = new ArrayList<Long>();

				// Only _ID is read, sorted by DATE_TAKEN descending so the newest photos come
				// first. The ids fill one section with an empty title.
				String[] projection = { MediaStore.Images.Media._ID };
				final String sort = MediaStore.Images.Media.DATE_TAKEN
						.concat(" desc");
				Cursor c = getActivity().getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, null, null, sort);

				try {
					for (boolean r = c.moveToFirst(); r; r = c.moveToNext()) {
						long id = c.getLong(0);
						photoIds.add(id);
					}
				} finally {
					c.close();
				}

				return ListSection.createSingleSectionList(photoIds, "");
			}
		}

		public abstract static class PriorityTask implements Runnable,
		Comparable<PriorityTask> {
			/**
			 * Creation time in milliseconds is the priority. The queue runs the smallest value
			 * first, so earlier requests load first, and tasks made in the same millisecond
			 * compare equal.
			 */
			private final long priority = System.currentTimeMillis();
			private final Object id;

			public PriorityTask(Object id) {
				this.id = id;
			}

			@Override
			public int compareTo(PriorityTask another) {
				long p = another.getPriority();
				return priority > p ? 1 : priority < p ? -1 : 0; // 遅い画像は後に回す
			}

			@Override
			public boolean equals(Object o) {
				// Equality uses only the id. This lets taskQueue.remove in requestToLoadImage find
				// a queued task for the same photo that was bound to an older view.
				return o instanceof PriorityTask ? id
						.equals(((PriorityTask) o).id) : false;
			}

			public long getPriority() {
				return priority;
			}
		}
	}
}
