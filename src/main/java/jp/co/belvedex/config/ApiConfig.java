/*
 * Points to the staging API only when debug mode and STAGING are both true.
 */
package jp.co.belvedex.config;

public class ApiConfig {

	// API向き先切り替え
    private static final boolean STAGING = false;
    public static final boolean IS_STAGING = (RunMode.IS_DEBUG && (STAGING));
}
