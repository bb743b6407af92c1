package com.tibco.ep.security.realm;

/**
 * Configuration of a realm in the {@link ShiroRealmRegistry}.
 */
public interface RealmConfig {

	/**
	 * @return the name of the realm, unique in the registry
	 */
	public String getName();
}
