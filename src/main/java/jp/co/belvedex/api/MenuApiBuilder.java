/*
 * Maps each user-menu request kind to an HTTP method and a path template, which the overrides hand
 * to the ApiBuilder base. Every constant uses the two-argument constructor, so each request gets
 * only USER_AUTH as its query parameter list.
 */
package jp.co.belvedex.api;

public class MenuApiBuilder extends ApiBuilder {

	public enum API {

		GET_MENU(Method.GET, PATH_FORMAT_DETAIL),

		REGIST_MENU(Method.POST, PATH_FORMAT_SHORT),

		EDIT_MENU(Method.PUT, PATH_FORMAT_DETAIL),

		DELETE_MENU(Method.DELETE, PATH_FORMAT_DETAIL),

		GET_MENU_LIST(Method.GET, PATH_FORMAT_SHORT),
		
		GET_MENUS_UPDATED_SINCE(Method.GET, PATH_FORMAT_UPDATE)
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

	public MenuApiBuilder(API api) {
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
	 * Unlike the food and data builders, the short path already names the user, as in
	 * "/user_menu/<user_code>.<format>"; it is used for registering and listing.
	 */
	private final static String PATH_FORMAT_SHORT = String.format("/user_menu/%s.%s", "<user_code>", "<format>");

	private final static String PATH_FORMAT_DETAIL = String.format("/user_menu/%s/%s.%s", "<user_code>", "<menu_code>", "<format>");

	/**
	 * The updated-since path carries no <user_code>.
	 */
	private final static String PATH_FORMAT_UPDATE = String.format("/user_menu/updated_since/%s.%s", "<updated_since>", "<format>");
}
