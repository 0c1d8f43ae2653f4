/*
 * Runs a subclass's send and reports the outcome to the callback, if one is given. The callback
 * gets the request itself, so it can read getResponse. The callback is called from finally, so
 * when send throws it still runs with succeeded false before the exception reaches Request.run.
 */
package jp.co.belvedex.request;

import java.io.IOException;

import jp.co.belvedex.remote.Location;
import jp.co.belvedex.remote.RawData;

public abstract class SendRequest extends Request {

	public static interface Callback {
		public void onSendFinished(boolean succeeded, SendRequest req);
	}
	
	private final Location location;
	private RawData response = null;
	private final Callback callback;

	public SendRequest(Location location, Callback callback) {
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
	/**
	 * Null until a subclass calls setResponse.
	 */
	public RawData getResponse() {
		return this.response;
	}
	protected void setResponse(RawData data) {
		this.response = data;
	}

	@Override
	protected final void request() throws IOException, InterruptedException {
		boolean succeeded = false;
		try {
			succeeded = this.send();
		} finally {
			if ( this.callback != null) {
				this.callback.onSendFinished(succeeded, this);
			}
		}
	}
	protected abstract boolean send() throws IOException, InterruptedException;
}
