/*
 * Runs a fetch supplied by a subclass and keeps its result for fetchedData. A
 * FileNotFoundException from fetch becomes an onNotFound call followed by onFetchFinished. Any
 * other IOException or InterruptedException passes up to Request.run without calling the callback.
 */
package jp.co.belvedex.request;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.belvedex.remote.Location;
import jp.co.belvedex.remote.RawData;

public abstract class FetchRequest extends Request {
	
	public static abstract class Callback {
		public abstract void onFetchFinished(RawData fetchedData);
		protected void onNotFound() {}
	}

	private final Location location;
	private RawData data;
	private final Callback callback;

	public FetchRequest(Location location, Callback callback) {
		if (location == null) {
			throw new IllegalArgumentException();
		}
		this.location = location;
		this.callback = callback;
	}

	@Override
	public Location getLocation() {
		return this.location;
	}

	@Override
	protected final void request() throws IOException, InterruptedException {
		// When fetch throws FileNotFoundException, data is not assigned, so the onFetchFinished
		// call that follows gets null.
		try {
			this.data = fetch();
		} catch (final FileNotFoundException e) {
			if (this.callback != null) {
				this.callback.onNotFound();
			}
		}
		if (this.callback != null) {
			this.callback.onFetchFinished(this.data);
		}
	}

	public RawData fetchedData() {
		return this.data;
	}
	protected abstract RawData fetch() throws IOException, InterruptedException;
}
