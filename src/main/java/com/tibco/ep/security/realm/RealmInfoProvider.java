package com.tibco.ep.security.realm;

/**
 * Binds a realm config type to its realm implementation. Implementations are found through
 * ServiceLoader by {@link ShiroRealmRegistry#getInstance()}.
 */
public interface RealmInfoProvider {

	/**
	 * @return the realm config type
	 */
	public Class<? extends RealmConfig> getRealmConfigInterface();

	/**
	 * @return the realm implementation bound to the config type
	 */
	public Class<? extends ConfigManagedRealm> getRealmImplClass();

	/**
	 * @return the description of the realm implementation
	 */
	public String getRealmDescription();
}
