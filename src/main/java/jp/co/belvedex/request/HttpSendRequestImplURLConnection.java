/*
 * Performs a send with HttpClientImplUrlConnection, building a fresh client for each call from the
 * URL, method, connection settings and request body. The response body is stored through
 * setResponse whatever the status. Success is decided afterwards by isAcceptable on the status
 * code.
 */
package jp.co.belvedex.request;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.belvedex.remote.Location;

public class HttpSendRequestImplURLConnection extends HttpSendRequest {
	private HttpClientImplUrlConnection client;
	private HttpClientImplUrlConnection.ConnectionSettingManager settingManager = null;

	public HttpSendRequestImplURLConnection( Location location, Callback callback ) {
		super(location, callback);
	}

	/**
	 * With a null request body the client has no data provider, so no body is written and output
	 * stays off. A malformed URL escapes as an unchecked exception.
	 */
	private void prepareClient() {
		try {
			final URL url = new URL(this.createUrl());
			this.client = new HttpClientImplUrlConnection(url);
			this.client.setMethodName(this.getMethodName());
			this.client.setConnectionSettingManager(this.settingManager);
			this.client.setDataProvider(this.getRequestBody());
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	public void setConnectionSettingManager(HttpClientImplUrlConnection.ConnectionSettingManager manager) {
		// Kept until the client is built, when the request runs.
		this.settingManager = manager;
	}

	@Override
	protected boolean send() throws IOException, InterruptedException {
		this.prepareClient();
		this.client.request( new HttpClientImplUrlConnection.Callback() {
			@Override
			public void onReceive(InputStream cis) throws IOException, InterruptedException {
				// A read failure is printed and escapes send(), so the request reports failure.
				try {
					// Error statuses are read from the error stream as well, so getResponse can
					// hold an error body while send returns false.
					setResponse(retrieveData(cis));
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
		} );
		return this.isAcceptable(this.getStatusCode());
	}
	
	protected void setupUrlConnection(HttpURLConnection conn) {}

	/**
	 * These accessors are valid only after send has built the client.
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
