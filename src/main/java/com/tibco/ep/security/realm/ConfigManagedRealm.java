package com.tibco.ep.security.realm;

import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import org.apache.shiro.web.filter.authc.AuthenticationFilter;

/**
 * A realm created and configured by the {@link ShiroRealmRegistry}. Implementations extend
 * {@link org.apache.shiro.realm.AuthorizingRealm} and have a no-argument constructor.
 */
public interface ConfigManagedRealm {

	/**
	 * Initializes the realm from its config.
	 * 
	 * @param realmConfig the realm config, must not be null
	 * @param trustedHostsManager the trusted hosts manager of the registry
	 * @param roleManager the role manager of the registry
	 * @exception SecurityRuntimeException thrown if the realm cannot be initialized
	 */
	public void init(RealmConfig realmConfig, TrustedHostsManager trustedHostsManager, RoleManager roleManager) throws SecurityRuntimeException;

	/**
	 * Releases what {@link #init} started.
	 * 
	 * @param realmConfig the config the realm was initialized with
	 */
	public void deinit(RealmConfig realmConfig);

	/**
	 * @param secureCommunicationConfig the server's secure communication configuration, may be null
	 * @return the HTTP authentication filter for this realm
	 */
	public AuthenticationFilter getFilter(SecureCommunicationServerConfig secureCommunicationConfig);
}
