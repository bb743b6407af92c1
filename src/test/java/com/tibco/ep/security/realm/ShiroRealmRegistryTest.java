/*
 * Tests ShiroRealmRegistry in several areas. It covers bindings from config interfaces to realm
 * classes, adding, finding and removing realms by name and type, and the exact refusal messages.
 * It also covers login and authorization through the test LDM realm, with users read from the
 * classpath or from a file, and the audit records written for refused logins and authorizations.
 * The registry is a process-wide singleton, and every test removes the realms it added in finally
 * so names stay free for other tests. audited() captures System.err around a call, because that is
 * where the tests read audit records.
 */
package com.tibco.ep.security.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.realm.ldmtest.InternalTestingLDMTestRealmConfig;
import com.tibco.ep.security.realm.ldmtest.LDMTestRealm;
import com.tibco.ep.security.realm.ldmtest.LDMTestRealmConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.jdbc.JdbcRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class ShiroRealmRegistryTest {

    /**
     * The process-wide singleton, shared with other test classes.
     */
    private final ShiroRealmRegistry registry = ShiroRealmRegistry.getInstance();

    /**
     * No binding is registered for this interface, so it serves both the refusal test and the
     * runtime binding test.
     */
    private interface UnboundRealmConfig extends RealmConfig {
    }

    /**
     * @return what the call wrote to standard error, where the audit records go in the tests
     */
    static String audited(Executable call) throws Throwable {
        // The old stream is restored in finally so a failing call cannot leave System.err
        // redirected. The capture stream flushes automatically and is decoded as UTF-8, the same
        // charset it was written with.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, "UTF-8"));
        try {
            call.execute();
        } finally {
            System.setErr(err);
        }
        return captured.toString("UTF-8");
    }

    static void assertAudited(String record, Executable call) throws Throwable {
        String output = audited(call);
        // The record must follow the "audit - " prefix. The whole output is the failure message,
        // so a failing assertion shows what was captured.
        assertTrue(output.contains("audit - " + record), output);
    }

    @Test
    void registryCreatesFindsAndRemovesBoundRealms() {
        assertEquals(LDMTestRealm.class, registry.getRealmBinding(InternalTestingLDMTestRealmConfig.class));
        String description = registry.getRealmDescByConfig(LDMTestRealmConfig.class);
        assertNotNull(description);
        assertEquals(description, registry.getRealmDescByImpl(LDMTestRealm.class));

        // The resource name is resolved relative to this test class, so the file is found in its
        // package.
        InternalTestingLDMTestRealmConfig config = new InternalTestingLDMTestRealmConfig("registry-realm", ShiroRealmRegistryTest.class, "users.properties");
        AuthorizingRealm realm = registry.addRealm(config);
        try {
            assertEquals("registry-realm", realm.getName());
            // Lookup by name and lookup by name with an expected class return the same instance,
            // and a class filter excludes realms of another type.
            assertSame(realm, registry.getRealm("registry-realm"));
            assertSame(realm, registry.getRealm("registry-realm", LDMTestRealm.class));
            assertTrue(registry.getRealms().contains(realm));
            assertTrue(registry.getRealms(LDMTestRealm.class).contains(realm));
            assertFalse(registry.getRealms(JdbcRealm.class).contains(realm));
        } finally {
            registry.removeRealm(config);
        }
        // After removal, a lookup by name returns null instead of throwing.
        assertNull(registry.getRealm("registry-realm"));

        // A binding can be added and removed at run time; once removed, getRealmBinding returns
        // null.
        registry.addRealmBinding(UnboundRealmConfig.class, LDMTestRealm.class, "other");
        assertEquals(LDMTestRealm.class, registry.getRealmBinding(UnboundRealmConfig.class));
        registry.removeRealmBinding(UnboundRealmConfig.class);
        assertNull(registry.getRealmBinding(UnboundRealmConfig.class));
    }

    @Test
    @SuppressWarnings("unchecked")
    void registryRefusesUnboundConfigTakenNameAndWrongTypes() {
        // Because the config is a lambda, the expected message is formatted with the lambda's
        // runtime class name.
        UnboundRealmConfig unbound = () -> "unbound";
        SecurityRuntimeException e = assertThrows(SecurityRuntimeException.class, () -> registry.addRealm(unbound));
        assertEquals(MessageFormat.format(SecurityMessageBundle.REALM_NO_IMPLEMENTATION, unbound.getClass().getName()), e.getMessage());

        // With no anchor class, the resource is given as a full path from the classpath root.
        InternalTestingLDMTestRealmConfig config = new InternalTestingLDMTestRealmConfig("taken", null, "com/tibco/ep/security/realm/users.properties");
        registry.addRealm(config);
        try {
            // Adding the same name a second time is refused, and the first realm stays registered
            // until finally.
            e = assertThrows(SecurityRuntimeException.class, () -> registry.addRealm(config));
            assertEquals(MessageFormat.format(SecurityMessageBundle.REALM_ALREADY_EXISTS, "taken"), e.getMessage());

            // A typed lookup with the wrong class is refused, and the message names the expected
            // class and the realm.
            e = assertThrows(SecurityRuntimeException.class, () -> registry.getRealm("taken", JdbcRealm.class));
            assertEquals(MessageFormat.format(SecurityMessageBundle.REALM_WRONG_IMPL_TYPE, JdbcRealm.class.getName(), "taken"), e.getMessage());
        } finally {
            registry.removeRealm(config);
        }

        // A double cast gets past the generic bound to pass a class that is not a realm. The
        // registry checks the type at run time, refuses the binding and records nothing.
        e = assertThrows(SecurityRuntimeException.class, () -> registry.addRealmBinding(UnboundRealmConfig.class,
                (Class<? extends ConfigManagedRealm>) (Class<?>) String.class, "not a realm"));
        assertEquals(MessageFormat.format(SecurityMessageBundle.REALM_WRONG_IMPL_TYPE, AuthorizingRealm.class.getName(), String.class.getName()), e.getMessage());
        assertNull(registry.getRealmBinding(UnboundRealmConfig.class));
    }

    @Test
    void realmLogsInUsersFromClasspathAndFileResources(@TempDir Path dir) throws Exception {
        Path users = dir.resolve("users.properties");
        // Copies the classpath users file into the temporary directory, so the same data is read
        // once from the classpath and once from the file system.
        try (InputStream in = getClass().getResourceAsStream("users.properties")) {
            Files.copy(in, users);
        }

        // The same login checks run for both configs, and each realm is removed before the next
        // one is added.
        for (RealmConfig config : new RealmConfig[] { new InternalTestingLDMTestRealmConfig("classpath-realm", ShiroRealmRegistryTest.class, "users.properties"),
            new InternalTestingLDMTestRealmConfig("file-realm", users.toString()) }) {
            DefaultSecurityManager securityManager = new DefaultSecurityManager(registry.addRealm(config));
            try {
                Subject subject = new Subject.Builder(securityManager).buildSubject();
                subject.login(new UsernamePasswordToken("alice", "secret"));
                assertEquals("alice", subject.getPrincipal());
                // The users file grants the user one role and the permission deploy:node1. Another
                // role and another node are expected to be denied.
                assertTrue(subject.hasRole("operator"));
                assertFalse(subject.hasRole("viewer"));
                assertTrue(subject.isPermitted("deploy:node1"));
                assertFalse(subject.isPermitted("deploy:node2"));
                subject.logout();
            } finally {
                registry.removeRealm(config);
            }
        }
    }

    @Test
    void realmAuditsEachRefusal() throws Throwable {
        TestRealmConfig config = new TestRealmConfig("refusing-realm", true, false, true);
        AuthorizingRealm realm = registry.addRealm(config);
        try {
            // A correct login from localhost succeeds first, with no audit check, to show the
            // refusals below come from the credentials alone.
            assertNotNull(realm.getAuthenticationInfo(new UsernamePasswordToken("alice", "secret", "localhost")));

            // Four refusals follow: an unknown user, a wrong password, an empty password and an
            // untrusted host. Each must both throw and write its formatted audit record.
            assertAudited(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_MISSING_USER, "mallory", "refusing-realm"),
                    () -> assertThrows(UnknownAccountException.class, () -> realm.getAuthenticationInfo(new UsernamePasswordToken("mallory", "secret", "localhost"))));
            assertAudited(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_BAD_PASSWORD, "alice", "refusing-realm"),
                    () -> assertThrows(IncorrectCredentialsException.class, () -> realm.getAuthenticationInfo(new UsernamePasswordToken("alice", "wrong", "localhost"))));
            assertAudited(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_NO_PASSWORD, "alice", "refusing-realm"),
                    () -> assertThrows(AuthenticationException.class, () -> realm.getAuthenticationInfo(new UsernamePasswordToken("alice", "", "localhost"))));
            assertAudited(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_UNTRUSTED_HOST_NOT_ALLOWED, "alice", "refusing-realm", "untrusted.invalid"),
                    () -> assertThrows(AuthenticationException.class, () -> realm.getAuthenticationInfo(new UsernamePasswordToken("alice", "secret", "untrusted.invalid"))));
        } finally {
            registry.removeRealm(config);
        }
    }

    @Test
    void realmWithoutRequiredPasswordTrustsOnlyTrustedHosts() throws Throwable {
        TestRealmConfig config = new TestRealmConfig("trusting-realm", false, false, false);
        AuthorizingRealm realm = registry.addRealm(config);
        try {
            // When no password is required, an empty password from the loopback address is
            // accepted. A token with no host and a null password is refused, and the audit record
            // uses SECURITY_NONE as the host.
            assertNotNull(realm.getAuthenticationInfo(new UsernamePasswordToken("bob", "", "127.0.0.1")));
            assertAudited(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_UNTRUSTED_HOST_NO_PASSWORD, "bob", "trusting-realm", SecurityMessageBundle.SECURITY_NONE),
                    () -> assertThrows(AuthenticationException.class, () -> realm.getAuthenticationInfo(new UsernamePasswordToken("bob", (char[]) null))));
        } finally {
            registry.removeRealm(config);
        }
    }

    @Test
    void authorizationAuditNamesPrivilegeAndResourceWhereKnown() throws Throwable {
        // Principals are built for a realm name that is never registered, because AuditHelpers is
        // called directly.
        PrincipalCollection principals = new SimplePrincipalCollection("alice", "audit-realm");
        // A Permission that is not a string, so the audit record cannot name a privilege.
        Permission opaque = other -> false;

        // The first part of the permission string is reported as the privilege and everything
        // after the first colon, "node1,node2:start", as the resource.
        assertAudited(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHZ_FAILURE, "alice", "audit-realm", "deploy", "node1,node2:start"),
                () -> AuditHelpers.auditAuthorizationFailure("audit-realm", principals, "deploy:node1,node2:start"));
        // A permission string with only one part uses the record that has no resource.
        assertAudited(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHZ_FAILURE_NO_RESOURCE, "alice", "audit-realm", "read"),
                () -> AuditHelpers.auditAuthorizationFailure("audit-realm", principals, "read"));
        assertAudited(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHZ_FAILURE_NO_PRIV, "alice", "audit-realm", opaque),
                () -> AuditHelpers.auditAuthorizationFailure("audit-realm", principals, opaque));

        // A null resource switches to the record that has no resource.
        assertAudited(MessageFormat.format(SecurityMessageBundle.AUDIT_MISSING_ACCESS_CONTROL, "read", "node1"),
                () -> AuditHelpers.auditMissingAccessControl("read", "node1"));
        assertAudited(MessageFormat.format(SecurityMessageBundle.AUDIT_MISSING_ACCESS_CONTROL_NO_RESOURCE, "read"),
                () -> AuditHelpers.auditMissingAccessControl("read", null));
    }
}
