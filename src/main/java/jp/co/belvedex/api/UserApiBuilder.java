/*
 * Maps user account requests to an HTTP method and path, which the overrides hand to the
 * ApiBuilder base. It also turns a response status code into an account state.
 */
package jp.co.belvedex.api;

import java.util.Locale;

import org.apache.http.HttpStatus;

public class UserApiBuilder extends ApiBuilder {
	
	public enum API {

		/**
		 * The empty array is not null, so getParams returns no parameters for account creation
		 * instead of the USER_AUTH default.
		 */
		CREATE(Method.POST, "/user.json", new GetParam [] {}),

		GET(Method.GET, PATH_TEMPLATE),

		UPDATE(Method.PUT, PATH_TEMPLATE)
		;

		private final static GetParam[] defaultGetParams = new GetParam [] {GetParam.USER_AUTH};
		
		private final GetParam[] params;
		
		private final Method method;
		
		private final String pathTemplate;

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
	
	public UserApiBuilder(API api) {
		super(api.method);
		this.api = api;
	}
	
	/**
	 * Expands to "/user/<user_code>.<format>" and is shared by GET and UPDATE; the locale has no
	 * effect on these %s fields.
	 */
	private final static String PATH_TEMPLATE = String.format(Locale.getDefault(), "/user/%s.%s", "<user_code>", "<format>");
	
	
	private final API api;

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
	
	public enum UserStatus {
		Unkown,
		Registered,
		AuthorizationFailed,
		Withdrawn
		;
		
		/**
		 * Only 200, 401 and 403 map to states; any other code, such as 500, stays Unkown.
		 */
		public static UserStatus fromStatusCode(int code) {
			UserStatus s = Unkown;
			if (code == HttpStatus.SC_OK) {
				s = Registered;
			}
			if (code == HttpStatus.SC_UNAUTHORIZED) {
				s = AuthorizationFailed;
			}
			if (code == HttpStatus.SC_FORBIDDEN) {
				s = Withdrawn;
			}
			return s;
		}
	}
}
