package com.tibco.ep.security.realm.ldmtest;

/**
 * Internal support implementation for testing. No ownership!!!
 */
public class InternalTestingLDMTestRealmConfig implements LDMTestRealmConfig {
	/**
	 * name of the realm
	 */
	private final String name;

	/**
	 * resource path of the properties file for the realm
	 */
	private final String authResourcePath;

	/**
	 * 1st C'tor
	 * 
	 * @param name name of the realm, must not be null
	 * @param propFile resource path of the properties file, used as is
	 */
	public InternalTestingLDMTestRealmConfig(final String name, final String propFile) {
		// The path is stored unchanged, with no "classpath:" prefix added, unlike the other
		// constructor.
		this.name = name;
		this.authResourcePath = propFile;
	}

	/**
	 * 2nd C'tor
	 * 
	 * @param name name of the realm, must not be null
	 * @param scope class whose package is used for path resolution, null for the root of the class path
	 * @param authResourcePath name of the property file
	 */
	public InternalTestingLDMTestRealmConfig(final String name, final Class<?> scope, final String authResourcePath) {
		this.name = name;

		if (scope == null) {
			// With no scope, the file is resolved from the class path root, e.g.
			// "users.properties" gives "classpath:users.properties".
			this.authResourcePath = "classpath:" + authResourcePath;
		} else {
			// Package dots become slashes, e.g. scope in package a.b.c with "users.properties"
			// gives "classpath:a/b/c/users.properties".
			this.authResourcePath = "classpath:" + scope.getPackage().getName().replace('.', '/') + "/" + authResourcePath;
		}
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Fixed policy for this config: no trusted-host check, no secure-communication client
	 * authentication, and a password is always required.
	 */
	@Override
	public boolean isRequireTrustedHostMembership() {
		return false;
	}

	@Override
	public boolean isAllowSecureCommunicationClientAuthentication() {
		return false;
	}

	@Override
	public boolean isRequirePassword() {
		return true;
	}

	@Override
	public String getAuthResourcePath() {
		return authResourcePath;
	}
}
