/*
 * Downloads a URL into a disk cache file and hands that file to callbacks, sharing one download
 * among all requests for the same key. requestUrl returns the cached file at once when it exists.
 * Otherwise it finds or creates the fetcher for the key; the constructor puts the fetcher at the
 * head of a shared deque and submits the head's task to a fixed thread pool. When a task ends,
 * whether it succeeded or failed, it clears its queued flag and submits whatever is then at the
 * head, while a failed fetcher waits at the tail for a retry. The activeFetcher lock guards the
 * map, the deque and each fetcher's flags.
 */
package jp.co.belvedex.data.image;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncFetcher{
	
	/**
	 * Receives the cache file once it is ready; it runs on the pool thread that fetched the file,
	 * or on the requesting thread when the file was already cached or fetched.
	 */
	public static interface RequestRunnable {
		public void run(File file);
	}
	
	private static final boolean ENABLE_LOG = false;
	private static final boolean LOG = false;
	
	private static final int concurrency = 20;
	private static final int streamBufferSize = 1024;
	private static final int connectionTimeoutMilli = 5000;
	private static final int loadDataTimeoutMilli = 5000;
	private static final int maxTrialCount = 3;
	private static final int cacheCount = 1000;
	/**
	 * 1024 * 1024 * 100 = 104,857,600, passed to DiskCache together with cacheCount as its limits.
	 */
	private static final int cacheDirSize = 1024 * 1024 * 100;
	
	/**
	 * Maps a cache key to its fetcher while the download is pending, so a second request for the
	 * same key joins the existing fetcher instead of starting another.
	 */
	private static final HashMap<String, AsyncFetcher> activeFetcher = new HashMap<String, AsyncFetcher>(); 
	/**
	 * Pending fetchers, newest first; addTaskToPool only ever submits the head.
	 */
	private static final LinkedList<AsyncFetcher> loadingDeque = new LinkedList<AsyncFetcher>();
	private static final ExecutorService pool = Executors.newFixedThreadPool(concurrency);
	private static File cacheDir = DiskCache.imageCacheDir();
	public static DiskCache cache = new DiskCache(cacheDir, cacheCount, cacheDirSize);
	
	/**
	 * Swaps the static cache for one in the directory derived from the given context; downloads
	 * that have not yet written their file use the new cache, since every file lookup reads the
	 * field at that moment.
	 */
	public static void recreateDiskCache(Context c) {
		cacheDir = DiskCache.imageCacheDir(c);
		cache = new DiskCache(cacheDir, cacheCount, cacheDirSize);
	}

	private final String key;
	private final URL url;
	private final Runnable task;
	private final HashSet<RequestRunnable> callbacks;
	
	private boolean isFetched;
	private int trialCount;
	// Guarded by activeFetcher: the task is in the pool or running, so it is not submitted again.
	private boolean isQueued;

	/**
	 * A null url yields an inert fetcher with no task or callbacks. Otherwise it joins the deque
	 * head and the map and may be submitted straight away; requestUrl calls this while holding the
	 * activeFetcher lock, which the nested synchronized blocks re-enter.
	 */
	private AsyncFetcher(URL url, String key) {
		this.key = key;
		this.isFetched = false;
		this.trialCount = 0;
		this.url = url;
		if (this.url != null) {
			this.callbacks = new HashSet<RequestRunnable>();
			this.task = this.createTask();
			synchronized (AsyncFetcher.activeFetcher) {
				loadingDeque.addFirst(this);
			}
			addSelf();
			addTaskToPool();
		} else {
			this.callbacks = null;
			this.task = null;
		}
	}

	private final Runnable createTask() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// Each run spends one of maxTrialCount (3) attempts; after the third failure
				// onFetchFailed drops the fetcher from the deque, so it is not submitted again.
				if (trialCount < maxTrialCount) {
					trialCount++;
					HttpURLConnection con = null;
					try {
						con = (HttpURLConnection)url.openConnection();
						if (con != null) {
							con.setRequestMethod("GET");
							// Redirects are not followed, so a 3xx reply falls into the failure
							// branch like any other non-2xx status.
							con.setInstanceFollowRedirects(false);
							con.setConnectTimeout(connectionTimeoutMilli);
							con.setReadTimeout(loadDataTimeoutMilli);
							con.connect();
							int status = con.getResponseCode();
							if (status >= 200 && status < 300) {
								boolean success = handleConnection(con);
								if (success) {
									onFetchSucceeded();
								} else {
									onFetchFailed();
								}
							} else {
								onFetchFailed();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						onFetchFailed();
					} finally {
						if (con != null) {
							con.disconnect();
						}
						// Reset before addTaskToPool so that a failed fetcher that is alone in the
						// deque, and so back at its head, can be resubmitted for its next attempt.
						synchronized (AsyncFetcher.activeFetcher) {
							isQueued = false;
						}
						addTaskToPool();
					}
				}
			}
		};
		return task;
	}

	private final boolean handleConnection(HttpURLConnection con) {
		InputStream in = null;
		OutputStream out = null;
		File file = null;
		boolean success = false;
		try {
			in = con.getInputStream();
			// Written under another name and renamed once complete, so that requestUrl never
			// takes a file still being written for a cached one.
			file = new File(cache.fileForKey(key).getPath() + ".part");
			file.createNewFile();
			out = new FileOutputStream(file);
			
			byte[] buf = new byte[streamBufferSize];
			int len = 0;
			// read returns -1 at end of stream, which ends the copy.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
			// Success means the rename into the cache file worked; an I/O error earlier leaves
			// success false.
			success = file.renameTo(cache.fileForKey(key));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (!success) {
				// A partial file must not remain.
				if (file != null && file.exists()) {
					file.delete();
				}
			}
		}
		return success;
	}

	private final void onFetchSucceeded() {
		// Marking fetched and dropping the key under the lock means a requestUrl arriving
		// afterwards no longer finds this fetcher and takes the cached file directly.
		synchronized (AsyncFetcher.activeFetcher) {
			this.isFetched = true;
			this.removeSelf(true);
		}
		File f = cache.fileForKey(this.key);
		for (RequestRunnable r : this.callbacks) {
			if (r != null) {
				r.run(f);
			}
		}
		this.callbacks.clear();
	}

	private final void onFetchFailed() {
		// With attempts left the fetcher moves to the deque tail but stays in the map, so new
		// callbacks still join it; once all three are used it is removed from both and its
		// callbacks are never run.
		if (this.trialCount < AsyncFetcher.maxTrialCount) {
			this.removeSelf(false);
		} else {
			this.removeSelf(true);
		}		
	}

	private final void addSelf() {
		synchronized (AsyncFetcher.activeFetcher) {
			AsyncFetcher.activeFetcher.put(this.key, this);
		}
	}

	private final void removeSelf(boolean complete) {
		synchronized (AsyncFetcher.activeFetcher) {
			AsyncFetcher.loadingDeque.remove(this);
			if (!complete) {
				AsyncFetcher.loadingDeque.addLast(this);
			} else {
				AsyncFetcher.activeFetcher.remove(this.key);
			}
		}
	}
	
	/**
	 * Submits at most one task: the deque head, unless it is already in the pool or running. A new
	 * fetcher is the head when created and so is submitted at once; a retry waits at the tail
	 * until a finishing task finds it at the head.
	 */
	private static final void addTaskToPool() {
		synchronized (AsyncFetcher.activeFetcher) {
			boolean hasTask = !loadingDeque.isEmpty();
			if (hasTask) {
				AsyncFetcher fetcher = loadingDeque.getFirst();
				if (!fetcher.isQueued) {
					fetcher.isQueued = true;
					pool.execute(fetcher.task);
				}
			}
		}
	}
	
	public static final String requestKey(String url, boolean ignoreQuery) {
		String key = null;
		if (url != null) {
			int q = url.indexOf('?');
			if (!ignoreQuery || q <= 0) {
				key = url;
			} else {
				key = url.substring(0, q);
			}
		}
		return key;
	}
	
	/**
	 * Returns null when the URL is null or malformed, or when the file is already cached, in which
	 * case the callback has already run on this thread; otherwise it returns the fetcher the
	 * callback was attached to.
	 */
	public static final AsyncFetcher requestUrl(String url, boolean ignoreQuery, RequestRunnable callback) {
		AsyncFetcher downloader = null;
		if (url != null) {
			try {
				URL u = new URL(url);
				String key = requestKey(url, ignoreQuery);
				File f = cache.fileForKey(key);
				if (f.exists()) {
					if (callback != null) {
						callback.run(f);
					}
				} else {
					synchronized (AsyncFetcher.activeFetcher) {
						downloader = activeFetcher.get(key);
						if (downloader == null){
							downloader = new AsyncFetcher(u, key);
						}
						if (downloader != null && downloader.callbacks != null) {
							if (callback != null) {
								// A fetcher found here is normally still pending, because success
								// removes it from the map under this same lock; the isFetched
								// branch runs the callback right away with the cache file.
								if (downloader.isFetched) {
									callback.run(cache.fileForKey(downloader.key));
								} else {
									downloader.callbacks.add(callback);
								}
							}
						}
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return downloader;
	}
	
	/**
	 * Only detaches the callback while the download is pending; after success or final failure the
	 * fetcher is out of the map and this does nothing.
	 */
	public final void cancelCallback(RequestRunnable callback) {
		synchronized (AsyncFetcher.activeFetcher) {
			if (this.key != null) {
				if (!isFetched && this.callbacks != null && callback != null) {
					if (AsyncFetcher.activeFetcher.containsKey(this.key)) {
						this.callbacks.remove(callback);
					}
				}
			}
		}
	}
}
