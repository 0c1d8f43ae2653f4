/*
 * Builds account calls such as login and registration on a host of their own. The builder takes
 * one API constant and serves that constant's method, path and query groups to the ApiBuilder
 * hooks.
 */
package jp.co.belvedex.api;

/**
 * アカウント(ログイン・登録)を扱うAPIは他のAPIとホストが異なるため、
 * 専用のApiBuilderとしてここに分けている。<br/>
 *
 */
public class AccountApiBuilder extends ApiBuilder{

	/**
	 * Each constant fixes the HTTP method, the path template and the query groups for one account
	 * call.
	 */
	public static enum API
	{
		LOGIN		(Method.POST, "/api/account/authenticate"),
		/**
		 * The empty array means CREATE adds no builder query groups, only extra params; LOGIN
		 * passes none and so falls back to SERVICE_AUTH.
		 */
		CREATE		(Method.POST, "/api/account/register", new ApiBuilder.GetParam[]{});
		
		private static final ApiBuilder.GetParam[] defaultGetParams = new ApiBuilder.GetParam[] { ApiBuilder.GetParam.SERVICE_AUTH };

		private final Method method;
		private final String pathTemplate;
		private final ApiBuilder.GetParam[] params;
		
		private API(Method m, String path)
		{
			method = m;
			pathTemplate = path;
			params = null;
		}
		
		private API(Method m, String path, GetParam[] p)
		{
			method = m;
			pathTemplate = path;
			params = p;
		}


		protected ApiBuilder.GetParam[] getParams()
		{
			// null marks "not given" and picks the default; an empty array is kept as is and
			// yields no groups.
			return params == null ? defaultGetParams : params;
		};
	}

	
	private final API api;
	
	
	public AccountApiBuilder(API api)
	{
		// The method comes from the constant, so the instance cannot be built with a method that
		// differs from its API.
		super(api.method);
		this.api = api;
	}

	protected String urlPathTemplate()
	{
		return api.pathTemplate;
	}
	
	protected GetParam[] queryParamArray()
	{
		return api.getParams();
	}
	
	protected String scheme()
	{
		return "https";
	}
	
	protected String productionHost()
	{
		return "www.mealdiary.example";
	}
	
	protected String stagingHost()
	{
		return "www.mealdiary.example";
	}

}
