package com.tibco.ep.security.realm.ldmtest;

import com.tibco.ep.security.realm.RealmConfig;

/**
 * Configuration of the test realm, whose users and roles come from a properties resource.
 */
public interface LDMTestRealmConfig extends RealmConfig {

	/**
	 * @return true if every authentication must come from a trusted host
	 */
	public boolean isRequireTrustedHostMembership();

	/**
	 * @return true if HTTPS client certificates may authenticate users
	 */
	public boolean isAllowSecureCommunicationClientAuthentication();

	/**
	 * @return true if a password is always required
	 */
	public boolean isRequirePassword();

	/**
	 * @return Shiro resource path (classpath:, file: or a plain file path) of the users and roles
	 */
	public String getAuthResourcePath();
}
