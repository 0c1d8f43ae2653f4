/*
 * Requests use the fixed proxy host and port only when debug mode and ENABLE_PROXY are both set.
 */
package jp.co.belvedex.config;

public class NetworkConfig {
	private static final boolean ENABLE_PROXY = false;
	public static final boolean USE_PROXY  = (RunMode.IS_DEBUG && (ENABLE_PROXY));
	public static final String PROXY_HOST = "192.168.100.135";
	public static final int PROXY_PORT = 8080;
}
