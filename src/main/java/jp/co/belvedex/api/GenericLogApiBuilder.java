/*
 * Maps each generic data-log request kind to an HTTP method, a path template and its query
 * parameters, which the overrides hand to the ApiBuilder base. Records are grouped by a data
 * domain, which appears in the paths as a <domain> placeholder.
 */
package jp.co.belvedex.api;

public class GenericLogApiBuilder extends ApiBuilder {

	public enum API {
		
		/**
		 * GET_DATA and GET_DATA_LIST also send DATA_DOMAIN; the register, edit, delete and
		 * updated-since requests get only the USER_AUTH default.
		 */
		GET_DATA(Method.GET, PATH_FORMAT_DETAIL, new GetParam [] {GetParam.USER_AUTH, GetParam.DATA_DOMAIN}),
		
		REGIST_DATA(Method.POST, PATH_FORMAT_SHORT),
		
		EDIT_DATA(Method.PUT, PATH_FORMAT_DETAIL),
		
		DELETE_DATA(Method.DELETE, PATH_FORMAT_DETAIL),
		
		GET_DATA_LIST(Method.GET, PATH_FORMAT_SHORT, new GetParam [] {GetParam.USER_AUTH, GetParam.DATA_DOMAIN}),
		
		GET_DATA_UPDATED_SINCE(Method.GET, PATH_FORMAT_UPDATE)
		;

		private final static GetParam[] defaultGetParams = new GetParam[] {GetParam.USER_AUTH};
		
		private final String pathTemplate;
		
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
			return params == null ? defaultGetParams : params;
		}
	}
	
	public final API api;
	
	public GenericLogApiBuilder(API api) {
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
	
	private final static String PATH_FORMAT_SHORT = String.format("/data.%s", "<format>");
	
	/**
	 * Expands to "/data/<domain>/<user_code>/<datetime_code>.<format>" and is shared by the get,
	 * edit and delete requests.
	 */
	private final static String PATH_FORMAT_DETAIL = String.format("/data/%s/%s/%s.%s", "<domain>", "<user_code>", "<datetime_code>", "<format>");
	
	/**
	 * Here the domain comes before updated_since, as in
	 * "/data/<domain>/updated_since/<updated_since>.<format>".
	 */
	private final static String PATH_FORMAT_UPDATE = String.format("/data/%s/updated_since/%s.%s", "<domain>", "<updated_since>", "<format>");
}
