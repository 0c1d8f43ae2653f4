/*
 * Maps each public-menu request kind to an HTTP method, a path template and query parameters,
 * which the overrides hand to the ApiBuilder base. Paths are keyed by menu code and carry no user
 * code.
 */
package jp.co.belvedex.api;

public class PublicMenuApiBuilder extends ApiBuilder {
	
	public enum API {

		GET_MENU(Method.GET, PATH_FORMAT_DETAIL),

		/**
		 * Shares the list path with GET_MENU_LIST and differs only by also sending KEYWORD.
		 */
		GET_MENU_LIST_FOR_KEYWORD(Method.GET, PATH_FORMAT_SHORT, new GetParam[] {GetParam.USER_AUTH, GetParam.KEYWORD}),

		GET_MENU_LIST(Method.GET, PATH_FORMAT_SHORT),
		
		GET_MENU_IMAGE(Method.GET, PATH_FORMAT_IMAGE)
		;

		private final String pathTemplate;

		public final Method method;

		private final static GetParam [] defaultGetParams = new GetParam [] {GetParam.USER_AUTH};
		
		private final GetParam[] params;

		protected GetParam [] getParams() {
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
	
	public PublicMenuApiBuilder(API api) {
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
	
	private final static String PATH_FORMAT_SHORT = String.format("/menu.%s", "<format>");

	private final static String PATH_FORMAT_DETAIL = String.format("/menu/%s.%s", "<menu_code>", "<format>");

	/**
	 * Expands to "/menu/image/<menu_code>", with no <format> extension, unlike the other two
	 * paths.
	 */
	private final static String PATH_FORMAT_IMAGE = String.format("/menu/image/%s", "<menu_code>");
}
