/*
 * Performs a fetch with HttpClientImplUrlConnection. Each fetch builds a new client from the
 * current URL, method and connection settings, runs it, and turns the body into RawData through
 * Request.retrieveData. A 404 status is raised as FileNotFoundException, so FetchRequest reports
 * it as not found.
 */
package jp.co.belvedex.request;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.belvedex.remote.Location;
import jp.co.belvedex.remote.RawData;

public class HttpFetchRequestImplURLConnection extends HttpFetchRequest {
	// class related flags
	private static final boolean ENABLE_LOG = true;
	private static final boolean LOG = ENABLE_LOG && false;
	
	private HttpClientImplUrlConnection client;
	private HttpClientImplUrlConnection.ConnectionSettingManager settingManager = null;
	private RawData responseData;

	public HttpFetchRequestImplURLConnection(Location location, Callback callback) {
		super(location, callback);
	}

	/**
	 * A malformed URL is rethrown as an unchecked exception. It therefore escapes Request.run,
	 * which only catches IOException and InterruptedException.
	 */
	private void prepareClient() {
		try {
			final URL url = new URL(this.createUrl());
			this.client = new HttpClientImplUrlConnection(url);
			this.client.setMethodName(this.getMethodName());
			this.client.setConnectionSettingManager(this.settingManager);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	public void setConnectionSettingManager(HttpClientImplUrlConnection.ConnectionSettingManager manager) {
		// Kept until the client is built, when the request runs.
		this.settingManager = manager;
	}

	@Override
	protected RawData fetch() throws IOException, InterruptedException {
		this.prepareClient();
		this.client.request( new HttpClientImplUrlConnection.Callback() {
			@Override
			public void onReceive(InputStream cis) throws IOException, InterruptedException {
				// Runs while the connection is open. The choice between text and binary reads
				// client.isText, which the response headers have already set.
				responseData = retrieveData(cis);
			}
		} );
		// By now the 404 body has already been read into responseData. Because this throws,
		// FetchRequest never stores that body.
		if ( this.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND ) {
			throw new FileNotFoundException();
		}
		return this.responseData;
	}
	
	protected void setupUrlConnection(HttpURLConnection conn) {}

	/**
	 * isReceivingText, getStatusCode and getStatusMessage read the client, which exists only once
	 * fetch has started.
	 */
	@Override
	protected boolean isReceivingText() {
		return this.client.isText();
	}
	@Override
	public int getStatusCode() {
		return this.client.getStatusCode();
	}

	@Override
	public String getStatusMessage() {
		return this.client.getStatusMessage();
	}
}
