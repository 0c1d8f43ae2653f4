/*
 * Maps each food-log request kind to an HTTP method, a URL path template and the query parameters
 * it needs, and hands them to the ApiBuilder base through overrides. A caller picks an API
 * constant, and the constructor passes that constant's method to the superclass. After that,
 * urlPathTemplate, queryParamArray and scheme read from the chosen constant. Templates hold
 * angle-bracket placeholders such as <user_code> rather than real values.
 */
package jp.co.belvedex.api;

import java.util.Locale;

public class FoodLogApiBuilder extends ApiBuilder {

	public enum API {

		GET_ENTRY(Method.GET, DETAILED_PATH_FORMAT),

		REGIST_ENTRY(Method.POST, SHORT_PATH_FORMAT),

		UPDATE_ENTRY(Method.PUT, DETAILED_PATH_FORMAT),
		
		DELETE_ENTRY(Method.DELETE, DETAILED_PATH_FORMAT),

		/**
		 * The only constant here that asks for DATETIME_CODE besides USER_AUTH; every other
		 * constant falls back to defaultGetParams.
		 */
		GET_ENTRY_LIST(Method.GET, SHORT_PATH_FORMAT, new GetParam[] {GetParam.USER_AUTH, GetParam.DATETIME_CODE}),
		
		/**
		 * The updated-since and image paths carry no <format> extension, unlike the entry paths.
		 */
		GET_UPDATED_ENTRY_LIST(Method.GET, String.format("/food/updated_since/%s", "<updated_since>")),

		GET_ENTRY_PHOTO(Method.GET, String.format("/food/image/%s/%s", "<user_code>", "<datetime_code>")),

		GET_ENTRY_THUMBNAIL(Method.GET, String.format("/food/thumbnail/%s/%s", "<user_code>", "<datetime_code>")),

		GET_ENTRY_ORIGINAL_IMAGE(Method.GET, String.format(Locale.US, "/food/original_image/%s/%s", "<user_code>", "<datetime_code>"))
		;

		private final String pathTemplate;

		public final Method method;

		private final static GetParam [] defaultGetParams = new GetParam [] {GetParam.USER_AUTH};
		
		private final GetParam[] params;

		protected GetParam [] getParams() {
			// Constants built with the two-argument constructor leave params null, so they share
			// this USER_AUTH-only default.
			return (params == null) ? defaultGetParams : params;
		}
		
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
	}

	public final API api;

	public FoodLogApiBuilder(API api) {
		super(api.method);
		this.api = api;
	}

	@Override
	protected String urlPathTemplate() {
		return this.api.pathTemplate;
	}

	@Override
	protected GetParam[] queryParamArray() {
		return this.api.getParams();
	}

	@Override
	protected String scheme() {
		return "https";
	}

	/**
	 * String.format only splices the literals, giving
	 * "/food/<user_code>/<datetime_code>.<format>"; this is a runtime value, not a compile-time
	 * constant, and the enum constants above read it when the enum is first used.
	 */
	private final static String DETAILED_PATH_FORMAT = String.format("/food/%s/%s.%s", "<user_code>", "<datetime_code>", "<format>");

	private final static String SHORT_PATH_FORMAT = String.format("/food.%s", "<format>");
}
