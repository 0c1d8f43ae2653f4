/*
 * Builds the request for posting a report to a hosted form on docs.google.com over https, and
 * gathers device and app details as form fields. The constructor passes the constant's method to
 * ApiBuilder. queryParams adds the formkey pair and then delegates to the base implementation.
 * addEnvironmentalParams separately fills a caller's list with the report fields.
 */
package jp.co.belvedex.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GoogleApiBuilder extends ApiBuilder {

	public enum API {

		SEND_REPORT(Method.POST, "/a/vendor.example/spreadsheet/formResponse")
		;

		private final String pathTemplate;

		private final static GetParam [] defaultGetParams = new GetParam [] {};

		private final GetParam[] params;

		public final Method method;

		API(Method httpMethod, String path) {
			method = httpMethod;
			pathTemplate = path;
			params = null;
		}

		API(Method httpMethod, String path, GetParam [] queryParams) {
			method = httpMethod;
			pathTemplate = path;
			params = queryParams;
		}

		protected GetParam[] getParams() {
			return (params == null) ? defaultGetParams : params;
		}

	}

	public final API api;
	
	/**
	 * Sent as the value of the formkey query parameter each time queryParams runs.
	 */
	private final static String FORM_KEY = "YOUR_FORM_KEY";

	public GoogleApiBuilder(API api) {
		super(api.method);
		this.api = api;
	}

	@Override
	protected String scheme() {
		return "https";
	}

	@Override
	protected String productionHost() {
		return "docs.google.com";
	}

	@Override
	protected String stagingHost() {
		return "docs.google.com/a/vendor.example/spreadsheet/formRespoonse";
	}

	@Override
	protected String urlPathTemplate() {
		return this.api.pathTemplate;
	}

	@Override
	protected GetParam[] queryParamArray() {
		return this.api.params;
	}

	@Override
	public List<NameValuePair> queryParams() {
		// Added on every call, before the base implementation builds its result.
		super.addExtraParams(new BasicNameValuePair("formkey", FORM_KEY));
		return super.queryParams();
	}

	public static void addEnvironmentalParams(Context context, List<NameValuePair> params, User user, String contact, String content) {
		// Adds nothing when there is no list, no user, or a user whose code or passcode is null or
		// empty.
		if (params == null || user == null || !user.seemsToBeValid()) {
			return;
		}
		// Joins brand, manufacturer and model with hyphens, e.g. "b-m-x".
		String buildInfo = new StringBuilder(Build.BRAND).append('-').append(Build.MANUFACTURER).append('-').append(Build.MODEL).toString();

		String osVer = "Android "+Build.VERSION.SDK_INT+"("+Build.VERSION.RELEASE+")";

		String appVer = "";

		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo packageInfos = manager.getPackageInfo(context.getPackageName(), 0);
			// Gives versionCode followed by versionName in parentheses, so code 7 with name "b"
			// gives "7(b)"; if the package lookup throws, appVer stays empty.
			appVer = new StringBuilder(Integer.toString(packageInfos.versionCode)).append('(').append(packageInfos.versionName).append(")").toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (contact == null) {
			contact = "";
		}
		
		// Eight pairs are appended in a fixed order; the last two are always empty strings, and a
		// null contact is sent as an empty string.
		params.add(new BasicNameValuePair("entry.0.single", appVer));
		params.add(new BasicNameValuePair("entry.1.single", buildInfo));
		params.add(new BasicNameValuePair("entry.2.single", osVer));
		params.add(new BasicNameValuePair("entry.4.single", content));
		params.add(new BasicNameValuePair("entry.8.single", user.getID()));
		params.add(new BasicNameValuePair("entry.9.single", contact));
		params.add(new BasicNameValuePair("entry.10.single", ""));
		params.add(new BasicNameValuePair("entry.11.single", ""));
	}
}
