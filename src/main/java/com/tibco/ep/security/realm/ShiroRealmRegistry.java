package com.tibco.ep.security.realm;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for all Apache Shiro realms that shall be usable by the client/server framework.
 * <p>
 * Implements the needed functionality of the realm registry.
 */
@SuppressWarnings("deprecation")
public final class ShiroRealmRegistry {
	/**
	 * name of the default realm for framework internal communication
	 */
	public static final String DEFAULT_REALM_NAME = "default-realm";

	/**
	 * logger
	 */
	private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(ShiroRealmRegistry.class);

	/**
	 * our instance
	 */
	private static ShiroRealmRegistry instance;

	/**
	 * mapping of realm config classes to their realm implementation bindings
	 */
	private final Map<Class<? extends RealmConfig>, RealmBindingMetaData> configClassBindings = new HashMap<>();

	/**
	 * mapping of Shiro realms in the registry
	 */
	private final Map<String, AuthorizingRealm> shiroRealms = new HashMap<>();

	/**
	 * cached trusted hosts manager instance for this client/server
	 */
	private final TrustedHostsManager trustedHostsManager;

	/**
	 * cached role manager instance for this client/server
	 */
	private final RoleManager roleManager;

	/**
	 * helper class for meta data
	 */
	private class RealmBindingMetaData {
		/**
		 * the implementing class
		 */
		private final Class<? extends ConfigManagedRealm> realmImplClass;

		/**
		 * the description
		 */
		private final String realmDesc;

		/**
		 * C'tor
		 * 
		 * @param realmImplClass implementing class, must not be null
		 * @param realmDesc description, must not be null
		 */
		private RealmBindingMetaData(final Class<? extends ConfigManagedRealm> realmImplClass, final String realmDesc) {
			this.realmImplClass = realmImplClass;
			this.realmDesc = realmDesc;
		}
	}

	/**
	 * @return singleton instance
	 */
	public static synchronized ShiroRealmRegistry getInstance() {
		// The first call creates the instance and binds every RealmInfoProvider that ServiceLoader
		// finds. Later calls return that same instance and do not reload providers.
		if (instance == null) {
			// The instance is assigned before the provider loop so that addRealmBinding can be
			// called on it. If a provider fails, the exception propagates but the instance stays
			// set, so later calls do not retry the remaining providers.
			instance = new ShiroRealmRegistry();

			final ServiceLoader<RealmInfoProvider> loader = ServiceLoader.load(RealmInfoProvider.class);
			final Iterator<RealmInfoProvider> it = loader.iterator();

			while (it.hasNext()) {
				final RealmInfoProvider provider = it.next();

				try {
					// Providers are bound in ServiceLoader iteration order. A later provider for
					// the same config interface replaces the earlier binding.
					instance.addRealmBinding(provider.getRealmConfigInterface(), provider.getRealmImplClass(), provider.getRealmDescription());
				} catch (final SecurityRuntimeException e) {
					// Callers of getInstance see a provider whose implementation does not extend
					// AuthorizingRealm as IllegalArgumentException, with the original exception as
					// cause.
					throw new IllegalArgumentException(e.getMessage(), e);
				}
			}
		}

		return instance;
	}

	/**
	 * Non-public C'tor
	 */
	ShiroRealmRegistry() {
		// These managers are created once per registry, and the same instances are passed to every
		// realm's init in addRealm.
		trustedHostsManager = new TrustedHostsManager();
		roleManager = new RoleManager();
	}

	/**
	 * Adds a realm config interface binding to the realm registry.
	 * <p>
	 * Only realm implementations defined as auto-binding (using an implementation of {@link RealmInfoProvider}) should directly call this method. Clients shall check if a realm is already bound using
	 * {@link #getRealmBinding(Class)} before calling this method, as {@link SecurityRuntimeException} is only thrown if the passed class does not implement {@link AuthorizingRealm} but not if a
	 * binding already exists.
	 * 
	 * @param realmConfigClass 'realm configurator' for this realm implementation, must not be null
	 * @param realmImplementationClass realm implementation, must not be null
	 * @param realmDesc description of the realm, must not be null
	 * @exception SecurityRuntimeException thrown if the passed realmImplementationClass does not implement {@link AuthorizingRealm}
	 */
	public void addRealmBinding(final Class<? extends RealmConfig> realmConfigClass, final Class<? extends ConfigManagedRealm> realmImplementationClass, final String realmDesc)
			throws SecurityRuntimeException {
		// These checks run only with assertions enabled.
		assert realmConfigClass != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfigClass");
		assert realmImplementationClass != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmImplementationClass");
		assert realmDesc != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmDesc");

		// The parameter type does not guarantee AuthorizingRealm, so it is checked here. The casts
		// to AuthorizingRealm in addRealm depend on this check.
		if (!AuthorizingRealm.class.isAssignableFrom(realmImplementationClass)) {
			throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.REALM_WRONG_IMPL_TYPE, AuthorizingRealm.class.getName(), realmImplementationClass.getName()));
		}

		synchronized (configClassBindings) {
			// An existing binding for the same config class is replaced without notice.
			configClassBindings.put(realmConfigClass, new RealmBindingMetaData(realmImplementationClass, realmDesc));
		}
	}

	/**
	 * Removes a realm binding from the registry.
	 * <p>
	 * Only realms defined as auto-binding (using an implementation of {@link RealmInfoProvider}) should directly call this method.
	 * 
	 * @param realmConfigClass the class of the realm config instance, must not be null
	 */
	public void removeRealmBinding(final Class<? extends RealmConfig> realmConfigClass) {
		assert realmConfigClass != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfigClass");

		synchronized (configClassBindings) {
			configClassBindings.remove(realmConfigClass);
		}
	}

	/**
	 * Fetches the class of a 'realm implementation' for a given realm 'config class'.
	 * <p>
	 * The realm 'config class' is the public interface that shall be used by client code to 'configure' a new realm, even though not initialized, before its actual initialization.
	 * 
	 * @param realmConfigClass the class of the realm config instance, must not be null
	 * @return a class implementing {@link AuthorizingRealm} which can be used to create realms for the passed config class, maybe null if there is no corresponding realm implementation
	 */
	public Class<? extends ConfigManagedRealm> getRealmBinding(final Class<? extends RealmConfig> realmConfigClass) {
		assert realmConfigClass != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfigClass");

		synchronized (configClassBindings) {
			for (final Map.Entry<Class<? extends RealmConfig>, RealmBindingMetaData> ent : configClassBindings.entrySet()) {
				// Matches by assignability, not exact key, so a config class implementing a bound
				// interface finds that binding. If several bound interfaces match, the first in
				// HashMap iteration order wins, and that order is unspecified.
				if (ent.getKey().isAssignableFrom(realmConfigClass)) {
					return ent.getValue().realmImplClass;
				}
			}
		}

		return null;
	}

	/**
	 * Fetches the description of a 'realm implementation' for a given realm 'config class'.
	 * <p>
	 * The realm 'config class' is the public interface that shall be used by client code to 'configure' a new realm, even though not initialized, before its actual initialization.
	 * 
	 * @param realmConfigClass the class of the realm config instance, must not be null
	 * @return realm description, maybe null if there is no corresponding realm implementation
	 */
	public String getRealmDescByConfig(final Class<? extends RealmConfig> realmConfigClass) {
		assert realmConfigClass != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfigClass");

		synchronized (configClassBindings) {
			for (final Map.Entry<Class<? extends RealmConfig>, RealmBindingMetaData> ent : configClassBindings.entrySet()) {
				// Same assignability match and ordering as getRealmBinding.
				if (ent.getKey().isAssignableFrom(realmConfigClass)) {
					return ent.getValue().realmDesc;
				}
			}
		}

		return null;
	}

	/**
	 * Fetches the description of a 'realm implementation' for a given realm implementation class.
	 * 
	 * @param realmImplClass the class of the realm implementation instance, must not be null
	 * @return realm description, maybe null if there is no corresponding realm implementation
	 */
	public String getRealmDescByImpl(final Class<? extends AuthorizingRealm> realmImplClass) {
		assert realmImplClass != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmImplClass");

		synchronized (configClassBindings) {
			for (final RealmBindingMetaData md : configClassBindings.values()) {
				// Exact class equality: a subclass of a bound implementation gets null. If several
				// config classes share one implementation, the first in iteration order is used.
				if (md.realmImplClass.equals(realmImplClass)) {
					return md.realmDesc;
				}
			}
		}

		return null;
	}

	/**
	 * @return the role manager for this client/server instance
	 */
	public RoleManager getRoleManager() {
		return roleManager;
	}

	/**
	 * @return the trusted hosts manager for this client/server instance
	 */
	public TrustedHostsManager getTrustedHostsManager() {
		return trustedHostsManager;
	}

	/**
	 * Creates, initializes and registers a realm instance possibly of application specific class type.
	 * <p>
	 * The given configuration will be the basis for the returned realm instance.
	 * 
	 * @param realmConfig the realm config, must not be null
	 * @return initialized realm instance
	 * @exception SecurityRuntimeException thrown if there is no implementation bound for the config, a realm with the same name already exists or the realm cannot be instantiated
	 */
	public AuthorizingRealm addRealm(final RealmConfig realmConfig) throws SecurityRuntimeException {
		assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");
		DEBUG_LOGGER.debug("adding Shiro realm with name {} to registry and initializing it", realmConfig.getName());

		// The binding is resolved from the runtime class of the config, outside the shiroRealms
		// lock.
		final Class<? extends ConfigManagedRealm> realmImplementationClass = getRealmBinding(realmConfig.getClass());
		if (realmImplementationClass == null) {
			throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.REALM_NO_IMPLEMENTATION, realmConfig.getClass().getName()));
		}

		synchronized (shiroRealms) {
			// Realm names are unique keys. A second add with the same name fails before any
			// instance is created.
			if (shiroRealms.containsKey(realmConfig.getName())) {
				throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.REALM_ALREADY_EXISTS, realmConfig.getName()));
			}

			final ConfigManagedRealm realmImplementation;

			try {
				@SuppressWarnings("null")
				final Constructor<? extends ConfigManagedRealm> ctor = realmImplementationClass.getDeclaredConstructor();
				realmImplementation = ctor.newInstance();
			} catch (@SuppressWarnings("unused") final NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
				// The reflective failure is kept as the cause.
				throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.REALM_CTOR_ERROR, realmConfig.getClass().getName()), e);
			}

			// init runs before registration and under the lock. If init throws, the realm is not
			// registered, and other lookups wait until init returns.
			realmImplementation.init(realmConfig, trustedHostsManager, roleManager);
			// The cast holds because addRealmBinding accepts only AuthorizingRealm
			// implementations.
			shiroRealms.put(realmConfig.getName(), (AuthorizingRealm) realmImplementation);
			DEBUG_LOGGER.debug("added Shiro realm with name {} to registry", realmConfig.getName());

			return (AuthorizingRealm) realmImplementation;
		}
	}

	/**
	 * De-initializes a realm and removes it from the registry.
	 * <p>
	 * This method de-initializes and removes the realm exactly identified by the passed config.
	 * <p>
	 * The de-initialization will be the opposite of {@link #addRealm(RealmConfig)} using exactly the same config.
	 * 
	 * @param realmConfig config of the realm to remove, must not be null
	 */
	public void removeRealm(final RealmConfig realmConfig) {
		assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");
		DEBUG_LOGGER.debug("removing Shiro realm with name {} from registry and deinitializing it", realmConfig.getName());

		synchronized (shiroRealms) {
			// Removal is by name only. An unknown name is a no-op, and deinit runs on the removed
			// instance with the config passed here.
			final ConfigManagedRealm removed = (ConfigManagedRealm)shiroRealms.remove(realmConfig.getName());

			if (removed != null) {
				removed.deinit(realmConfig);
			}
		}

		DEBUG_LOGGER.debug("removed Shiro realm with name {} from registry", realmConfig.getName());
	}

	/**
	 * Fetches a realm for the passed name and realm implementation class.
	 * 
	 * @param realmName name of the realm to fetch, must not be null
	 * @param realmType expected realm type, must not be null
	 * @return realm instance for the passed name or null if there is no such realm
	 * @exception SecurityRuntimeException thrown if there is a realm with the given name but it does not extend the passed realm type
	 */
	public <T extends AuthorizingRealm> T getRealm(final String realmName, final Class<T> realmType) throws SecurityRuntimeException {
		assert realmName != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert realmType != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmType");

		final AuthorizingRealm realm = getRealm(realmName);

		if (realm == null) {
			return null;
		}

		// The message names the realm by its own getName(), not by the realmName argument.
		if (!realmType.isInstance(realm)) {
			throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.REALM_WRONG_IMPL_TYPE, realmType.getName(), realm.getName()));
		}

		return realmType.cast(realm);
	}

	/**
	 * Fetches all realms that extend the passed realm implementation class.
	 * 
	 * @param realmType realm type to check, must not be null
	 * @return the set of realms that extend the passed class, guaranteed not to be null but may be empty
	 */
	public <T extends AuthorizingRealm> Collection<T> getRealms(final Class<T> realmType) {
		assert realmType != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmType");
		// A new list is filled under the lock, so later registry changes do not affect the
		// returned collection.
		final Collection<T> realms = new ArrayList<>();

		synchronized (shiroRealms) {
			for (final AuthorizingRealm realm : shiroRealms.values()) {
				if (realmType.isInstance(realm)) {
					realms.add(realmType.cast(realm));
				}
			}
		}

		return realms;
	}

	/**
	 * Fetches all registered realms.
	 * 
	 * @return the set of realms guaranteed not to be null but may be empty
	 */
	public Collection<AuthorizingRealm> getRealms() {
		final Collection<AuthorizingRealm> realms;

		synchronized (shiroRealms) {
			// The copy is taken under the lock, and the caller gets a snapshot independent of the
			// registry.
			realms = new ArrayList<>(shiroRealms.values());
		}

		return realms;
	}

	/**
	 * Fetches the Shiro realm for the passed name.
	 * <p>
	 * Returns null for non-existing realms.
	 * 
	 * @param realmName name of the realm to fetch, must not be null
	 * @return realm instance for the passed name or null if there is no such realm
	 */
	public AuthorizingRealm getRealm(final String realmName) {
		assert realmName != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		final AuthorizingRealm realm;

		synchronized (shiroRealms) {
			realm = shiroRealms.get(realmName);
		}

		return realm;
	}

	/**
	 * Fetches an {@link AuthenticationFilter} instance that shall be used to perform authentication for user requests.
	 * <p>
	 * The returned filter instance can then be used as part of a Shiro HTTP filter chain performing user/password verification based on the specified realm.
	 * 
	 * @param realmName name of the Shiro realm to use for authentication, must not be null
	 * @param secureCommunicationConfig the secure communications configuration
	 * @return a filter instance performing the required validation for the passed parameters, or null if there is no such realm
	 */
	public AuthenticationFilter getFilterForRealm(final String realmName, final SecureCommunicationServerConfig secureCommunicationConfig) {
		assert realmName != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		final AuthorizingRealm realm = getRealm(realmName);

		if (realm == null) {
			return null;
		}

		// The cast relies on every registered realm having been created through addRealm as a
		// ConfigManagedRealm.
		return ((ConfigManagedRealm)realm).getFilter(secureCommunicationConfig);
	}
}
