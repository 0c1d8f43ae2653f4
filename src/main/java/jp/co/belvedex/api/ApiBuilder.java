/*
 * Assembles the method, URI and query parameters for one API call. A subclass supplies the scheme,
 * the path template and the list of GetParam groups. Callers fill fields through the chained
 * setters, then call createUri() for scheme, host and path, and queryParams() for the query pairs.
 * path() swaps angle-bracket placeholders for set fields, and queryParams() copies any extra pairs
 * and appends auth, datetime, domain and keyword pairs as the groups ask. The auth groups need
 * setUser or setService to be called first, or queryParams() throws.
 */
package jp.co.belvedex.api;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * APIコールにつかうURLなどを組み立てる。<br/>
 * APIによって引数の構成が違ったりするので、それぞれのサブクラスで実装するようになっている。<br/>
 * 
 *
 */
public abstract class ApiBuilder {

	/**
	 * HTTP verbs; toString gives the verb text, which getMethodName passes on.
	 */
	public static enum Method
	{
		GET("GET"),		POST("POST"),
		PUT("PUT"),		DELETE("DELETE");
		
		public final String name;

		private Method(String methodName)
		{
			name = methodName;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/**
	 * Default lifetime of an auth hash in seconds, 60 * 30 = 1800, used when no expiry time was
	 * set or it was set to null.
	 */
	public static final int EXPIRY_DEFAULT_TIME = 60 * 30;

	/**
	 * Placeholders that path() replaces in a subclass's path template, first occurrence only;
	 * QUERY_KEY_KEYWORD is the query name for the keyword instead.
	 */
	protected static final String PATH_USERCODE = "<user_code>";
	protected static final String PATH_DATETIMECODE = "<datetime_code>";
	protected static final String PATH_FORMAT = "<format>";
	protected static final String PATH_MENUCODE = "<menu_code>";
	protected static final String PATH_DOMAIN = "<domain>";
	protected static final String PATH_UPDATEDSINCE = "<updated_since>";
	protected static final String QUERY_KEY_KEYWORD = "keyword";


	/**
	 * userId and passCode are filled only by setUser and feed the user-auth hash; passCode itself
	 * never goes into the query.
	 */
	protected String userId = null;
	private String passCode = null;

	protected Service service = null;

	protected String datetimeCode = null;
	protected Date updatedSince = null;
	protected String userCode = null;
	protected String menuCode = null;
	
	protected String domain = null;
	/**
	 * Defaults to json, so a <format> placeholder is filled even without setFormat;
	 * setFormat(null) leaves it in the path.
	 */
	protected String respFormat = "json";
	protected String sortKey = null;
	protected Integer expiryTime = null;
	protected String keyword = null;
	
	protected List<NameValuePair> extraParams = null;

	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	private final Method method;

	
	/**
	 * @param m APIのHTTPメソッド
	 */
	public ApiBuilder(Method m)
	{
		// Rejecting null here keeps getMethodName from failing later.
		if (m == null)
			throw new IllegalArgumentException();
		this.method = m;
	}

	
	public final String getMethodName()
	{
		return method.toString();
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////



	/**
	 * 権限情報を探すユーザをUserオブジェクトからセットする。
	 * 
	 * @param user このセッションで使うユーザ。
	 */
	public final ApiBuilder setUser(User user)
	{
		// The user must not be null; both the ID and the passcode are stored for the USER_AUTH
		// group.
		userId = user.getID();
		passCode = user.getPasscode();
		return this;
	}
	
	public final ApiBuilder setUserCode(String code)
	{
		userCode = code;
		return this;
	}

	public final ApiBuilder setUserCode(User user)
	{
		// Unlike setUser, this fills only the path user code and sets no credentials.
		userCode = user.getID();
		return this;
	}

	public final ApiBuilder setService(Service s)
	{
		this.service = s;
		return this;
	}

	public final ApiBuilder setDomain(String domain)
	{
		this.domain = domain;
		return this;
	}
	
	public final ApiBuilder setMenuCode(String code)
	{
		menuCode = code;
		return this;
	}

	public final ApiBuilder setFormat(String format)
	{
		respFormat = format;
		return this;
	}

	public final ApiBuilder setSortKey(String key)
	{
		sortKey = key;
		return this;
	}
	
	public final ApiBuilder setKeyword(String word)
	{
		keyword = word;
		return this;
	}


	public final ApiBuilder setExpiryTime(Integer seconds)
	{
		expiryTime = seconds;
		return this;
	}

	public final ApiBuilder setDatetimeCode(String code)
	{
		datetimeCode = code;
		return this;
	}

	public final ApiBuilder setUpdateTime(Date time)
	{
		updatedSince = time;
		return this;
	}
	
	public final ApiBuilder setExtraParams(List<NameValuePair> params)
	{
		// The list is kept as given, so a later addExtraParams appends into that same list.
		this.extraParams = params;
		return this;
	}
	
	public final ApiBuilder addExtraParams(NameValuePair param)
	{
		// The list is created on first use, so extras can be added without calling setExtraParams.
		if (extraParams == null)
			extraParams = new ArrayList<NameValuePair>();
		extraParams.add(param);
		return this;
	}

	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	
	public final String path()
	{
		// Example: template "/api/<user_code>/<datetime_code>" with userCode "u1" and no datetime
		// code gives "/api/u1/<datetime_code>".
		String pathTemplate = urlPathTemplate();
		StringBuilder b = new StringBuilder(pathTemplate);

		// A null field skips its replacement and leaves the placeholder text in the path.
		if (userCode != null)
			replaceString(b, PATH_USERCODE, userCode);
		
		if (datetimeCode != null)
			replaceString(b, PATH_DATETIMECODE, datetimeCode);
		
		if (domain != null)
			replaceString(b, PATH_DOMAIN, domain);
		
		if (respFormat != null)
			replaceString(b, PATH_FORMAT, respFormat);

		if (menuCode != null)
			replaceString(b, PATH_MENUCODE, menuCode);

		if (updatedSince != null)
		{
			// updatedSince goes into the path as a UTC code in the yyyyMMddHHmmss pattern.
			String code = ApiUtils.UTCDatetimeCode(updatedSince);
			replaceString(b, PATH_UPDATEDSINCE, code);
		}		

		return b.toString();
	}

	
	/**
	 * 1回のみ<pre>'target'</pre>の文字列を<pre>'replacement'</pre>で置換する。
	 * 例: <br/>
	 * <pre>'/api/<user_code>/<datetime_code>'</pre> onTarget <pre>'<user_code>'</pre> <br/>
	 * => <pre>'/api/sample.user/<datetime_code>'</pre>
	 * 
	 * @param sb
	 * @param target
	 * @param replacement
	 */
	public static void replaceString(StringBuilder sb, String target, String replacement)
	{
		// Only the first match is replaced; when target is absent the builder is left unchanged.
		int i = sb.indexOf(target);
		if (i >= 0)
			sb.replace(i, i + target.length(), replacement);
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	protected static enum GetParam
	{
		/**
		 * Query groups a subclass can ask for; queryParams turns each into zero or more pairs.
		 */
		USER_AUTH,		SERVICE_AUTH,		DATETIME_CODE,     DATA_DOMAIN,     KEYWORD
	}
	
	
	public List<NameValuePair> queryParams()
	{
		GetParam[] ary = queryParamArray();
		// Copying keeps repeated calls from growing extraParams; extra pairs always come before
		// the group pairs.
		List<NameValuePair> params = (extraParams == null ? new ArrayList<NameValuePair>() : new ArrayList<NameValuePair>(extraParams));
		
		// A null array adds nothing; groups are added in array order, so USER_AUTH with
		// SERVICE_AUTH yields two expiry and two auth_hash pairs.
		if (ary != null) for (GetParam p : ary)
		{
			if (p == GetParam.USER_AUTH)
				addUserAuthParams(params);

			else if (p == GetParam.SERVICE_AUTH)
				addServiceAuthParams(params);

			else if (p == GetParam.DATETIME_CODE)
				addDatetimeCodeParam(params);
			
			else if (p == GetParam.DATA_DOMAIN)
				addDomainParam(params);
			
			else if (p == GetParam.KEYWORD && keyword != null)
				params.add(new BasicNameValuePair(QUERY_KEY_KEYWORD, keyword));
		}

		return params;
	}

	
	private final void addUserAuthParams(List<NameValuePair> params)
	{
		// The user group cannot be built without credentials, so the call fails rather than send
		// an unsigned request.
		if (userId == null || passCode == null)
			throw new IllegalStateException("null userid / passcode is not permitted for this api call.");
		
		// The expiry is taken from the current time on each call, so a builder reused later gets a
		// fresh value.
		int time = expiryTime == null ? EXPIRY_DEFAULT_TIME : expiryTime;
		String expiry = ApiUtils.expiry(time);
		// The hash covers userId, expiry and passcode, in that order; only the ID and expiry
		// travel in clear.
		String authHash = ApiUtils.authHash(userId, expiry, passCode);
		
		params.add(new BasicNameValuePair("user_id", userId));
		params.add(new BasicNameValuePair("expiry", expiry));
		params.add(new BasicNameValuePair("auth_hash", authHash));
	}

	
	private final void addServiceAuthParams(List<NameValuePair> params)
	{
		// Both values come through overridable getters, which by default read the Service given to
		// setService.
		String serviceID = getServiceID();
		String token = getSecurityToken();

		if (serviceID == null || token == null)
			throw new IllegalStateException("null service id / security token is not permitted for this api call.");
		
		int time = expiryTime == null ? EXPIRY_DEFAULT_TIME : expiryTime;
		String expiry = ApiUtils.expiry(time);
		String authHash = ApiUtils.authHash(serviceID, expiry, token);
		
		params.add(new BasicNameValuePair("service_id", serviceID));
		params.add(new BasicNameValuePair("expiry", expiry));
		params.add(new BasicNameValuePair("auth_hash", authHash));
	}

	
	private final void addDatetimeCodeParam(List<NameValuePair> params)
	{
		if (datetimeCode != null)
			params.add(new BasicNameValuePair("datetime_code", datetimeCode));
	}

	
	private final void addDomainParam(List<NameValuePair> params)
	{
		if (domain != null)
			params.add(new BasicNameValuePair("domain", domain));
	}


	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	protected String getServiceID()
	{
		return service != null ? service.getServiceId() : null;
	}
	
	protected String getSecurityToken()
	{
		return service != null ? service.getSecurityToken() : null;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////

	
	//////////////////////////////////////////////////////////////////////////////////////////////////

	
	protected String productionHost()
	{
		return "api.mealdiary-corp.example";
	}

	
	protected String stagingHost()
	{
		return "api.mealdiary.example";
	}
	
	public final String host()
	{
		// The host is always the production one; stagingHost is not used here.
		return productionHost();
	}

	public final URI createUri()
	{
		try
		{
			// The four-argument URI constructor takes scheme, host, path and fragment, so no query
			// goes in; a path that does not start with "/" makes it throw.
			return new URI(scheme(), host(), path(), null);
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
			// The checked exception is turned into an unchecked one, so callers need no try block.
			throw new RuntimeException("illegal uri format specified, check methods such as scheme(), host(), path() in this subclass instance.");
		}		
	}

	protected abstract GetParam[] queryParamArray();

	protected abstract String scheme();

	protected abstract String urlPathTemplate();
}
