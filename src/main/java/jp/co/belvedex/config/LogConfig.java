/*
 * Logging is on only when debug mode and ENABLE_LOG are both true.
 */
package jp.co.belvedex.config;

public class LogConfig {
	private static final boolean ENABLE_LOG = true;
	public static final boolean  LOG        = (RunMode.IS_DEBUG && (ENABLE_LOG));
	
	private LogConfig() {}
}
