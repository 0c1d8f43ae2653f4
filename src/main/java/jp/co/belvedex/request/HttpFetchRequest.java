/*
 * Adds HTTP query parameters and a method name to a fetch request. It builds the request URL from
 * the location plus an encoded query string. Subclasses that perform the exchange use createUrl
 * and getMethodName and must report the response status.
 */
package jp.co.belvedex.request;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.belvedex.remote.Location;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class HttpFetchRequest extends FetchRequest {
	/**
	 * Characters that Uri.encode leaves unescaped in parameter values, in addition to its own
	 * unreserved set.
	 */
	private static final String EncodeExceptionCharSet = "$+,/:;=?@";
	private List<NameValuePair> params = null;
	private String methodName = "GET";
	private boolean mEncodeQueryParams = true;

	public HttpFetchRequest(Location location, Callback callback) {
		super(location, callback);
	}

	public final String getMethodName() {
		return this.methodName;
	}

	public final void setEncodeQueryParams(boolean encode){
		this.mEncodeQueryParams = encode;
	}
	
	/**
	 * A null value is stored as an empty string, which gives name= in the query. Duplicate names
	 * are kept as separate pairs, in insertion order.
	 */
	public final void addParams(String name, String value) {
		if ( name == null ) {
			throw new IllegalArgumentException();
		}
		if ( value == null ) {
			value = "";
		}
		if ( this.params == null ) {
			this.params = new ArrayList<NameValuePair>();
		}
		this.params.add(new BasicNameValuePair(name,value));
	}
	/**
	 * Stores the given list itself, so a later addParams call appends to the caller's list.
	 * Passing null removes all parameters.
	 */
	public final void setParams( List<NameValuePair> params ) {
		this.params = params;
	}

	public final void setMethodName( String method ) {
		this.methodName = method;
	}
	/**
	 * Names are appended as given. Only values are encoded, and only while encoding is on.
	 * Example: the pairs (q, a b) and (n, 1) give ?q=a%20b&n=1. With no parameters the result is
	 * empty.
	 */
	protected final String createQueryString() {
		final StringBuilder builder = new StringBuilder();
		if ( this.params != null ) {
			for ( NameValuePair param : this.params ) {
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

	protected final String createUrl() {
		Location location = getLocation();

		return location.toString() + createQueryString();
	}
	
	public abstract int getStatusCode();
	public abstract String getStatusMessage();
}
