/*
 * Shows the image at a URL in an ImageView, taking it from an optional in-memory bitmap cache or
 * else through AsyncFetcher, whose callback decodes the file and posts the bitmap to the main
 * thread. Each loadUrl first detaches the previous callback, and the posted runnable sets the
 * image only if its callback is still the current one, so a view reused for a new URL does not
 * show the old image.
 */
package jp.co.belvedex.data.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

import jp.co.belvedex.data.image.AsyncFetcher.RequestRunnable;

public class AsyncImageView extends ImageView {

	private static final boolean ENABLE_LOG = false;
	private static final boolean LOG = false;

	private AsyncFetcher currentRequest;
	private RequestRunnable currentCallback;
	/**
	 * Keyed by the same request key as the disk cache; while it is null, every load goes through
	 * AsyncFetcher.
	 */
	private LruCache<String, Bitmap> memCache;
	
	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void loadUrl(final String url, boolean ignoreQuery) {
		cancelRequest();
		final String requestKey = AsyncFetcher.requestKey(url, ignoreQuery);
		Bitmap bitmap = null;
		if (memCache != null) {
			bitmap = memCache.get(requestKey);
		}
		if (bitmap == null) {
			RequestRunnable callback = new RequestRunnable() {
				@Override
				public void run(File file) {
					// Runs on the fetching thread or, for an already cached file, on the caller's
					// thread; decodeFile returns null for an unreadable file, and that null is
					// then set as the bitmap.
					final Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
					if (memCache != null && image != null) {
						memCache.put(requestKey, image);
					}
					final RequestRunnable self = this;
					// If loadUrl runs on the main thread, this posted runnable runs after
					// setCurrentRequest, so the identity check passes even when the callback fired
					// synchronously from a cached file.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A reused view may have been given another URL since; only the
							// current request's image is set.
							synchronized (AsyncImageView.this) {
								if (currentCallback == self) {
									setImageBitmap(image);
								}
							}
						}
					});
				}
			};
			AsyncFetcher req = AsyncFetcher.requestUrl(url, ignoreQuery, callback);
			setCurrentRequest(req, callback);
		} else {
			setImageBitmap(bitmap);
		}
	}

	public void setMemCache(LruCache<String, Bitmap> cache) {
		memCache = cache;
	}

	/**
	 * requestUrl returns null for a cached file, so such a load counts as not loading and
	 * cancelRequest has nothing to detach.
	 */
	private synchronized boolean isLoading() {
		return currentRequest != null && currentCallback != null;
	}

	private synchronized void setCurrentRequest(AsyncFetcher request, RequestRunnable callback) {
		this.currentRequest = request;
		this.currentCallback = callback;
	}

	public synchronized void cancelRequest() {
		if (isLoading()) {
			currentRequest.cancelCallback(currentCallback);
		}
		currentRequest = null;
		currentCallback = null;
	}
}
