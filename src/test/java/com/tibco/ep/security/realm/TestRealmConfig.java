/*
 * Keeps a realm name and three policy flags, all set once by the constructor, and returns them
 * through the LDMTestRealmConfig getters. The user source never changes, so a test that needs a
 * different policy builds a new instance rather than altering an existing one.
 */
package com.tibco.ep.security.realm;

import com.tibco.ep.security.realm.ldmtest.LDMTestRealmConfig;

/**
 * Test realm configuration over the users of users.properties beside this class, with the policy
 * given to the constructor.
 */
public class TestRealmConfig implements LDMTestRealmConfig {

    private final String name;
    private final boolean requireTrustedHostMembership;
    private final boolean allowSecureCommunicationClientAuthentication;
    private final boolean requirePassword;

    /**
     * Arguments are stored exactly as given, with no checks, so a null name is accepted and
     * getName then returns null.
     */
    public TestRealmConfig(String name, boolean requireTrustedHostMembership, boolean allowSecureCommunicationClientAuthentication,
            boolean requirePassword) {
        this.name = name;
        this.requireTrustedHostMembership = requireTrustedHostMembership;
        this.allowSecureCommunicationClientAuthentication = allowSecureCommunicationClientAuthentication;
        this.requirePassword = requirePassword;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isRequireTrustedHostMembership() {
        return requireTrustedHostMembership;
    }

    @Override
    public boolean isAllowSecureCommunicationClientAuthentication() {
        return allowSecureCommunicationClientAuthentication;
    }

    @Override
    public boolean isRequirePassword() {
        return requirePassword;
    }

    @Override
    public String getAuthResourcePath() {
        // The path is a constant, so every instance points at the same users.properties whatever
        // name or flags it was given.
        return "classpath:com/tibco/ep/security/realm/users.properties";
    }
}
