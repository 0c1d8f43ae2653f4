/*
 * Contract for objects that supply a service identifier and a security token.
 */
package jp.co.belvedex.api;

public interface Service {

	public abstract String getServiceId();

	public abstract String getSecurityToken();
	
}
