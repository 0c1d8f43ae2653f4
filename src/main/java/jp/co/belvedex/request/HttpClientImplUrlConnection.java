/*
 * Performs one HTTP exchange over HttpURLConnection. request opens the connection, applies the
 * method and headers, writes an optional body, then reads the status, the headers and the body,
 * and disconnects at the end. Setters configure the client before request. The response fields are
 * filled during request and read afterwards through the getters. Setup runs in a fixed order:
 * built-in settings, then the setupUrlConnection hook, then the external ConnectionSettingManager.
 * The body stream goes to a Callback, unwrapped from gzip when the response says so, and is closed
 * after the callback returns.
 */
package jp.co.belvedex.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class HttpClientImplUrlConnection {
	// programmer defined flags
	private static final boolean ENABLE_LOG = true;
	private static final boolean LOG = ENABLE_LOG && false;

	// types of accepting binary data
	private static final Set<String> binaryTypes;
	static { binaryTypes = new HashSet<String>(); binaryTypes.add("image/jpeg"); }

	// response related members
	private volatile int statusCode = -1;
	/**
	 * These response fields keep their initial values (status -1, nulls) until request reads a
	 * response. They are volatile, so values written during request are visible to other threads.
	 */
	private volatile String statusMessage = null;
	private volatile String contentType = null;

	/**
	 * Stays GET unless setMethodName gets a non-empty value.
	 */
	private volatile String methodName = "GET";

	private final URL url;
	private SendDataProvider dataProvider = null;

	private Map<String, List<String>> responseHeader = null;

	private ConnectionSettingManager settingManager = null;
	
	public HttpClientImplUrlConnection(URL url) {
		this.url = url;
	}

	public void setConnectionSettingManager(ConnectionSettingManager manager) {
		this.settingManager = manager;
	}

	public Map<String, List<String>> getResponseHeader() {
		return this.responseHeader;
	}
	
	public final int getStatusCode() {
		return this.statusCode;
	}
	public final String getStatusMessage() {
		return this.statusMessage;
	}
	public final void setMethodName(String methodName) {
		// Null or empty names are ignored, so a caller passing an unset method keeps GET;
		// HttpSendRequest starts with null.
		if ( methodName != null && methodName.length() > 0 ) {
			this.methodName = methodName;
		}
	}
	public final void setDataProvider(SendDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}
	
	/**
	 * Checks for thread interruption between blocking steps and throws InterruptedException. If
	 * the URL is null, no connection is made, no callback runs and the status stays -1. The
	 * finally block disconnects even when writing or reading fails.
	 */
	public void request(Callback callback) throws IOException, InterruptedException {
		HttpURLConnection conn = null;
		try {
			this.checkInteruption();
			conn = this.getConnection();
			if ( conn != null ) {
				this.checkInteruption();
				setupConnection(conn);
				conn.connect();
				this.checkInteruption();
				// The body is written only after connect. setupConnection has already called
				// setDoOutput(true), which must happen before connecting.
				if ( this.dataProvider != null ) {
					OutputStream os = null;
					try {
						os = conn.getOutputStream();
						this.dataProvider.writeTo(os);
					} catch ( IOException e ) {
						throw e;
					} finally {
						if ( os != null ) {
							os.close();
						}
					}
				}
				processResponse(conn, callback);
			}
		} finally {
			if ( conn != null ) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Thread.interrupted clears the flag, so one interruption produces one exception.
	 */
	private void checkInteruption() throws InterruptedException {
		if ( Thread.interrupted() ) {
			throw new InterruptedException();
		}
	}

	private final HttpURLConnection getConnection() throws IOException, InterruptedException
	{
		HttpURLConnection conn = null;
		if ( this.url != null ) {
			this.checkInteruption();
			conn = (HttpURLConnection)this.url.openConnection();
			this.checkInteruption();
		}
		return conn;
	}
	private final void setupConnection( HttpURLConnection conn )
	{
		// basic setup 
		try {
			conn.setRequestMethod(this.methodName);
			// Asks the server to close the connection after this exchange, which matches the
			// disconnect in request.
			conn.setRequestProperty("Connection", "close");
			// Output is enabled only when a body will be written. The provider then adds its own
			// headers, such as Content-Type.
			if ( this.dataProvider != null ) {
				conn.setDoOutput(true);
				this.dataProvider.configureConnection(conn);
			}
		} catch ( ProtocolException e ){
			e.printStackTrace();
		}
		
		// setup if subclass defined specifically
		this.setupUrlConnection( conn );
		
		// setup from external class 
		if ( this.settingManager != null ) {
			// Runs last, so a property it sets with setRequestProperty replaces a value set by the
			// earlier steps.
			this.settingManager.setupConnection(conn);
		}
	}
	
	// Overridden when setting up should be done at sub class level
	protected void setupUrlConnection(HttpURLConnection conn)
	{
		
	}
	
	/**
	 * Fills statusCode, statusMessage, responseHeader and contentType, in that order.
	 * processResponse calls it before reading the body, so the status can choose the stream and
	 * the headers can show gzip.
	 */
	private void retrieveResponseHeader( HttpURLConnection conn ) throws IOException, InterruptedException
	{
		this.checkInteruption();
		try {
			// The status code is read before any other response field
			this.statusCode = conn.getResponseCode();
		} catch ( IOException e ) {
			// retried once when the first attempt fails
			e.printStackTrace();
			this.statusCode = conn.getResponseCode();
		}
		this.checkInteruption();
		this.statusMessage = conn.getResponseMessage();

		this.checkInteruption();
		responseHeader = conn.getHeaderFields();
		this.checkInteruption();
		this.contentType = conn.getContentType();
		this.checkInteruption();
	}
	private void retrieveResponseBody( HttpURLConnection conn, Callback callback ) throws IOException, InterruptedException
	{
		InputStream is = null;
		InputStream cis = null;
		try {
			final boolean isGzip = isUsingGzip(responseHeader);
			
			this.checkInteruption();
			
			// error responses are read from the error stream
			final int statusCode = getStatusCode();
			// For example, a 404 or 503 is read from getErrorStream, while a 200 or 302 uses
			// getInputStream.
			if ( 400 <= statusCode && statusCode < 600 ) {
				is = conn.getErrorStream();
			} else {
				is = conn.getInputStream();
			}
			this.checkInteruption();

			// Gzip is detected only when the Content-Encoding list has an element equal to gzip.
			if ( isGzip ) {
				cis = new GZIPInputStream(is);
			} else {
				cis = is;
			}

			if ( callback != null ) {
				// process to receive
				callback.onReceive(cis);
			}
		} finally {
			// Without a gzip wrapper, cis and is are the same object, and this check keeps it from
			// being closed twice.
			if ( cis != null && cis != is ) {
				cis.close();
			}
			if ( is != null ) {
				is.close();
			}
		}
	}
	private void processResponse( HttpURLConnection conn, Callback callback ) throws IOException, InterruptedException
	{
		retrieveResponseHeader(conn);
		retrieveResponseBody(conn, callback);
	}

	/**
	 * Compares the whole Content-Type value, so only exactly image/jpeg counts as binary. A null
	 * type, or image/jpeg with parameters, is treated as text.
	 */
	public final boolean isText() {
		return !binaryTypes.contains(this.contentType);
	}
	private static boolean isUsingGzip(Map<String, List<String>> responseHeader) {
		return (responseHeader != null
				&& responseHeader.containsKey("Content-Encoding")
				&& responseHeader.get("Content-Encoding").contains("gzip"));
	}

	/**
	 * Gets the body stream, unzipped if needed. The client closes it when onReceive returns, so it
	 * must be read fully inside the call.
	 */
	public interface Callback {
		public void onReceive(InputStream cis) throws InterruptedException, IOException;
	}
	
	/**
	 * configureConnection runs during setup, before connect. writeTo runs after connect, with the
	 * connection's output stream.
	 */
	public interface SendDataProvider {
		public void writeTo(OutputStream os) throws InterruptedException, IOException;
		public void configureConnection(HttpURLConnection conn);
	}

	/**
	 * Applied last in setupConnection, after the built-in settings and the subclass hook.
	 */
	public interface ConnectionSettingManager {
		public void setupConnection(HttpURLConnection connection);
	}
}
