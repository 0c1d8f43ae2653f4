/*
 * A compile-time debug switch that the other config flags are ANDed with.
 */
package jp.co.belvedex.config;

public class RunMode {
	public static final boolean IS_DEBUG = false;

    private RunMode() {}
}
