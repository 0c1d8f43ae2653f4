/*
 * Syncs a local SQLite DAO with remote sources using requests supplied by subclasses. Each start
 * method submits the requests as tasks on one executor and counts finished requests for progress
 * callbacks. It then queues a final task that waits on all of them before reporting completion,
 * and returns without waiting. The async forms move even the queuing onto the executor.
 * persistResponse and updatePersistedObjectWithData turn fetched RawData into stored Location,
 * RawData and object rows, reusing matching rows.
 */
package jp.co.belvedex.remote;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.belvedex.request.FetchRequest;
import jp.co.belvedex.request.SendRequest;
import jp.co.belvedex.sqlite.AbstractDao;

public abstract class AbstractSynchronizer<T extends PersistedRemoteObject<T>> {
	private final static boolean	ENABLE_LOG	= true;
	private final static boolean	LOG = false;

	private final AbstractDao<T>	dao;
	protected final AbstractDao<T> getDao() {
		return dao;
	}

	/**
	 * Shared progress counters, reset at the start of each run and raised from worker threads, so
	 * they are atomic.
	 */
	private volatile AtomicInteger	fetchCount		= new AtomicInteger(0);
	private volatile AtomicInteger	commitCount		= new AtomicInteger(0);

	private volatile boolean	isFetching	= false;
	private volatile boolean	isCommitting	= false;

	private final ExecutorService	requestQueue;

	protected abstract List<FetchRequest> requestsToFetch(AbstractDao<T> dao);
	protected abstract List<SendRequest> requestsToSend(AbstractDao<T> dao);
	protected abstract T instanciateObject();

	protected abstract void onFetchProgress(int completedRequests, int totalRequests);
	protected abstract void onFetchFinish();

	public static interface FetchEventListener {
		public abstract void onFetchStart();
		public abstract void onFetchProgress(int completedRequests, int totalRequests);
		public abstract void onFetchFinished();
	}
	public static interface CommitEvendListener {
		public abstract void onCommitStart();
		public abstract void onCommitProgress(int completedRequests, int totalRequests);
		public abstract void onCommitFinished();
	}

	public AbstractSynchronizer(final AbstractDao<T> dao,
										 final ExecutorService requestQueue) {
		this.dao				= dao;
		// With no executor given, a single worker runs the tasks one at a time in submit order.
		this.requestQueue	= requestQueue == null
											? Executors.newFixedThreadPool(1)
													: requestQueue;
	}

	public final synchronized void startUpdate() {
		startUpdate(null);
	}
	/**
	 * Returns once the requests are submitted. onFetchStart runs on the caller's thread; the other
	 * callbacks run later on executor threads.
	 */
	public final synchronized void startUpdate(final FetchEventListener listener) {
		if (!isFetching) {
			final List<Future<?>> tasks = new ArrayList<Future<?>>();
			fetchCount.set(0);
			isFetching = true;

			try {
				if (listener != null) listener.onFetchStart();
				final List<FetchRequest> requests = requestsToFetch(dao);
				if (requests != null) {
					final int requestCount = requests.size();	// used from inner classes
					for (final FetchRequest request : requests) {
						final Runnable r = new Runnable() {
							@Override public void run() {
								request.run();

								final int             count = fetchCount.incrementAndGet();
								if (listener != null) listener.onFetchProgress(count, requestCount);
								AbstractSynchronizer.this.onFetchProgress(count, requestCount);
							}
						};
						tasks.add(requestQueue.submit(r));
					}
				}
			} finally {
				// A last task waits on every request, printing any failure, then calls
				// onFetchFinish, and onFetchFinished when a listener was given.
				requestQueue.execute(new Runnable() {
					// On a single-thread executor this task runs after every request, so each get
					// returns at once; with more threads it holds a worker while it waits.
					public void run() {
						if (tasks.size() > 0) {
							for (final Future<?> task : tasks) {
								try {
									task.get();
								} catch (final Exception e) { e.printStackTrace(); }
							}
						}

						AbstractSynchronizer.this.onFetchFinish();
						if (listener != null) listener.onFetchFinished();
					}
				});
				isFetching	= false;
			}	// end of try-finally block.
		}
	}

	/**
	 * Stores a fetched payload and returns the stored copy, or null for null input. The location
	 * is matched to a stored row by its URI string, or inserted if none matches. Data already
	 * linked to that location then takes the new content; otherwise the incoming data is inserted
	 * and linked.
	 */
	protected final RawData persistResponse(final RawData data) throws InterruptedException {
		RawData ret = data;
		if (ret != null) {
			final AbstractDao<RawData>	dataDao			= dao.getHelper().dao(RawData.class);
			final AbstractDao<Location>	locationDao	= dao.getHelper().dao(Location.class);

			// try to find an old location in the database.
			Location l = data.getLocation();
			if (!l.isInserted()) {
				Location nl = l.getEquivelantLocationInDao(locationDao);
				if (nl == null) {
					l.insert(locationDao);
				} else {
					l = nl;
				}
			}

			// try to find an old data in the database.
			RawData nd = l.getData();
			if (nd == null) nd = data;
			if (nd.isInserted()) {
				nd.mergeContent(data);
				nd.update();
				// The location must point at the surviving data row; the update is skipped when it
				// already does.
				if (l.getData() != nd) {
					l.setData(nd);
					l.update();
				}
			} else {
				nd.insert(dataDao);
				l.setData(nd);
				l.update();
			}

			ret = nd;
		}

		return ret;
	}

	/**
	 * Returns the object stored for the data's location, creating one if none exists. A temporary
	 * object filled from the data supplies the fields for the equivalence query, and a matching
	 * stored row is reused. Only a new object is inserted.
	 */
	protected final T updatePersistedObjectWithData(final RawData data) throws InterruptedException {
		T object = getObjectAtLocation(data.getLocation());
		if (object == null) {
			T tempObject = instanciateObject();
			tempObject.updateWithData(data);

			final T objectInDao = tempObject.getEquivalentObjectInDao(dao);
			tempObject = (objectInDao != null)
							? objectInDao
							: tempObject;
			tempObject.setLocationID(data.getLocation().getRowID());

			if (tempObject != objectInDao) {
				tempObject.insert(dao);
			}
			object = tempObject;
		}
		// Runs for found and new objects alike, so a newly built object is filled from the data a
		// second time.
		object.updateWithData(data);

		return object;
	}

	public final void updateAsync() {
		updateAsync(null);
	}
	public final void updateAsync(final FetchEventListener listener) {
		requestQueue.execute(new Runnable() {
			@Override
			public void run() {
				startUpdate(listener);
			}
		});
	}

	public final void startCommitChanges() {
		startCommitChanges(null);
	}
	public final void startCommitChanges(final CommitEvendListener listener) {
		if (!isCommitting) {
			commitCount.set(0);
			isCommitting = true;

			final List<Future<?>> tasks = new ArrayList<Future<?>>();
			try {
				if (listener != null) listener.onCommitStart();

				List<SendRequest> requests;
				try {
					// requestsToSend reads the DAO under its lock, and the unlock runs even if the
					// subclass throws.
					dao.lock();
					requests = requestsToSend(dao);
				} finally {
					dao.unlock();
				}

				if (requests != null) {
					final int requestCount = requests.size();

					for (final SendRequest request : requests) {
						final Runnable r = new Runnable() {
							public void run() {
								request.run();

								if (listener != null) listener.onCommitProgress(commitCount.incrementAndGet(), requestCount);
							}
						};
						tasks.add(requestQueue.submit(r));
					}
				}
			} finally {
				// Without a listener no finishing task is queued, since nothing would receive the
				// completion.
				if (listener != null) {
					requestQueue.execute(new Runnable() {
						public void run() {
							for (final Future<?> task : tasks) {
								try {
									task.get();
								} catch (final Exception e) { e.printStackTrace(); }
							}

							listener.onCommitFinished();
						}
					});
				}

				isCommitting = false;
			}	// end of try-finally block.
		}
	}

	public final void commitAsync() {
		commitAsync(null);
	}
	public final void commitAsync(final CommitEvendListener listener) {
		requestQueue.execute(new Runnable() {
			@Override
			public void run() {
				startCommitChanges(listener);
			}
		});
	}

	public final T getObjectAtLocation(final Location l) {
		T object = null;

		if (l != null && l.isInserted()) {
			final Cursor c = dao.query(
					String.format(Locale.US, "location_id = %d", l.getRowID()), true);
			// Only the first matching row is used; null is returned for a null or not-yet-inserted
			// location.
			if (c.moveToFirst()) {
				object = dao.getObject(c);
			}
			c.close();
		}
		return object;
	}

	public static <T extends PersistedRemoteObject<T>> void deleteFetchList(final Context context, final Class<T> clazz) {
		PersistedFetchList.deleteFetchList(context, clazz);
	}
}
