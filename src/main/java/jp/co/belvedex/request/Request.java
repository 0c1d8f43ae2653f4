/*
 * Base for one-shot requests run as a Runnable. run calls an optional pre-execute hook, performs
 * request once, then calls an optional post-execute hook. An IOException or InterruptedException
 * from request is printed and marks the request cancelled instead of propagating. isDone becomes
 * true only when request returns normally. While retrieveData reads a body, checkInterruption
 * checks the cancelled flag that cancel sets, so a cancel stops the read between reads.
 */
package jp.co.belvedex.request;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.belvedex.remote.Location;
import jp.co.belvedex.remote.RawData;

public abstract class Request implements Runnable {
	
	public static interface RequestCallback {
		public void run(Request req);
	}
	
	private static final boolean ENABLE_LOG = false;
	private static final boolean LOG = ENABLE_LOG && false;

	private boolean isDone = false;
	private RequestCallback preExecute = null;
	private RequestCallback postExecute = null;
	/**
	 * Volatile, so a cancel from another thread is seen by the read loop.
	 */
	private volatile boolean cancelled = false;

	public boolean isDone() {
		return this.isDone;
	}
	
	public final void setPreExecute(RequestCallback callback) {
		this.preExecute = callback;
	}

	public final void setPostExecute(RequestCallback callback) {
		this.postExecute = callback;
	}

	protected void setCancelled() {
		this.cancelled = true;
	}	
	public boolean isCancelled() {
		return this.cancelled;
	}
	public void cancel() {
		this.setCancelled();
	}
	
	/**
	 * Make Request Process Entry point </br>
	 * <p>
	 * NOTE : This implementation can not be overridden in any subclass.
	 * To change behavior override {@link #request()} instead. </br>
	 * Cancelling is handled through : </br>
	 * 		@see #isCancelled() </br>
	 * 		@see #setCancelled() </br>
	 * 		@see #cancel
	 * </p>
	 */
	@Override
	public final void run() {
		// Both hooks get this request, so the post hook can read isDone, isCancelled and the
		// results.
		if ( this.preExecute != null) {
			this.preExecute.run(this);
		}
		
		try {
			// The IllegalStateException from a second run is not caught here. It leaves run, and
			// the post hook is skipped.
			this.performRequest();
		} catch (IOException e) {
			this.setCancelled();
			e.printStackTrace();
		} catch (InterruptedException e) {
			this.setCancelled();
			e.printStackTrace();
		}

		if ( this.postExecute != null) {
			this.postExecute.run(this);
		}
	}

	protected abstract Location getLocation();
	protected abstract boolean isReceivingText();
	
	/**
	 * Request Process <br></br>
	 * <p>
	 * Performed once by {@link #run()}.
	 * </p>
	 */
	protected abstract void request() throws IOException, InterruptedException;

	private final void performRequest() throws IOException, InterruptedException {
		// isDone is set only after request returns, so a request that ended with an exception is
		// not marked done and passes this check again.
		if ( this.isDone ) {
			throw new IllegalStateException("Request already performed( un-reusable once performed )");
		}
		this.request();
		this.isDone = true;
	}
	
	/**
	 * Unlike the client's check, this also throws once cancel has been called, and it records a
	 * thread interrupt as cancellation. Thread.interrupted clears the interrupt flag.
	 */
	protected void checkInterruption() throws InterruptedException {
		if ( Thread.interrupted() || this.cancelled ) {
			this.cancelled = true;
			throw new InterruptedException();
		}
	}
	protected RawData retrieveData(InputStream cis) throws IOException, InterruptedException
	{
		RawData data;
		// Text or binary is chosen on each call from isReceivingText, which subclasses read from
		// the response Content-Type.
		final boolean isText = this.isReceivingText();
		Location location = this.getLocation();
		
		if ( isText ) {
			data = this.getTextRawData(location, cis);
		} else {
			data = this.getBinaryRawData(location, cis);
		}
		
		return data;
	}

	protected final RawData getBinaryRawData(Location location, InputStream cis) throws IOException, InterruptedException
	{
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Reads up to 1024 bytes at a time and checks for cancellation before keeping each chunk.
		// A cancel throws, so no RawData is made from the partial body.
		byte[] buf = new byte[1024];
		int length = cis.read(buf);
		while ( length >= 0 ) {
			this.checkInterruption();
			os.write(buf, 0, length);
			length = cis.read(buf);
		}

		final RawData data = new RawData(location, os.toByteArray());
		// The result is also handed to location.setData before it is returned.
		location.setData(data);
		return data;
	}

	protected final RawData getTextRawData(Location location, InputStream cis) throws IOException, InterruptedException
	{
		InputStreamReader isReader = new InputStreamReader(cis);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(isReader);

			final StringBuilder builder = new StringBuilder();

			// Reads one char at a time through the buffer and checks for cancellation on each
			// character.
			int ch = reader.read();
			while ( ch != -1 ) {
				this.checkInterruption();
				builder.append((char)ch);
				ch = reader.read();
			}
			final RawData data = new RawData(location, builder.toString());
			location.setData(data);

			return data;
		} finally {
			if ( reader != null ) {
				// will close isReader simultaneously
				reader.close();
			}
		}
	}	
}
