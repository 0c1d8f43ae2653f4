/*
 * Holds the HTTP parts of a send request: query parameters, a method name and an optional
 * RequestBody. It builds the target URL from the location plus an encoded query string. Subclasses
 * perform the exchange with createUrl, getMethodName and getRequestBody, and use isAcceptable to
 * turn the status into success or failure.
 */
package jp.co.belvedex.request;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.belvedex.remote.Location;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class HttpSendRequest extends SendRequest {
	private static final String EncodeExceptionCharSet = "$+,/:;=?@";
	
	private List<NameValuePair> queryParams = null;
	private RequestBody requestBody = null;

	/**
	 * Unlike HttpFetchRequest, this starts as null. HttpClientImplUrlConnection ignores a null
	 * method, so GET is sent unless one is set.
	 */
	private String methodName = null;
	private boolean mEncodeQueryParams = true;

	public HttpSendRequest(Location location, Callback callback) {
		super(location,callback);
	}

	public final String getMethodName()
	{
		return this.methodName;
	}

	public final void setEncodeQueryParams(boolean encode){
		this.mEncodeQueryParams = encode;
	}
	
	/**
	 * A null value becomes an empty string. Repeated names are kept, in order.
	 */
	public final void addQueryParams(String name, String value) {
		if ( name == null ) {
			throw new IllegalArgumentException();
		}
		if ( value == null ) {
			value = "";
		}
		if ( this.queryParams == null ) {
			this.queryParams = new ArrayList<NameValuePair>();
		}
		this.queryParams.add(new BasicNameValuePair(name,value));
	}
	/**
	 * Keeps a reference to the caller's list, so later addQueryParams calls append to it.
	 */
	public final void setParams( List<NameValuePair> queryParams ) {
		this.queryParams = queryParams;
	}
	public final void setMethodName( String method ) {
		this.methodName = method;
	}

	public final void setRequestBody(RequestBody body) {
		this.requestBody = body;
	}
	protected final RequestBody getRequestBody() {
		return this.requestBody;
	}
	/**
	 * Only values are encoded, with the same exception characters as HttpFetchRequest. For
	 * example, (id, 7) and (tag, x&y) give ?id=7&tag=x%26y.
	 */
	protected final String createQueryString() {
		final StringBuilder builder = new StringBuilder();
		if ( this.queryParams != null ) {
			for ( NameValuePair param : this.queryParams ) {
				if ( builder.length() == 0 ) {
					builder.append('?');
				} else {
					builder.append('&');
				}
				builder.append(param.getName());
				builder.append('=');
				builder.append(
						mEncodeQueryParams ?
								Uri.encode(param.getValue(),EncodeExceptionCharSet)
								: param.getValue());
			}
		}

		return builder.toString();
	}

	/**
	 * Any 2xx counts as success: 200 and 204 pass, while 304 and 404 do not. Subclasses may
	 * override this.
	 */
	protected boolean isAcceptable(int statusCode) {
		return 200 <= statusCode && statusCode < 300;
	}

	protected final String createUrl() {
		Location location = getLocation();

		return location.toString() + createQueryString();
	}
	
	public abstract int getStatusCode();
	public abstract String getStatusMessage();
}
