/*
 * A Shiro PropertiesRealm that the registry configures through init and deinit, with extra checks
 * layered over Shiro's lookup and password comparison. Authentication first applies the optional
 * rule that the source host must be trusted, then looks the user up. Each refusal is audited, and
 * every refusal carries the same message. Certificate tokens skip the credential check. An empty
 * password is accepted only when passwords are not required and the host is trusted.
 */
package com.tibco.ep.security.realm.ldmtest;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.realm.AuditHelpers;
import com.tibco.ep.security.realm.BasicAndClientAuthenticationFilter;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.realm.SecureCommunicationCertificateToken;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.text.MessageFormat;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.text.PropertiesRealm;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;

/**
 * Test realm bound to {@link LDMTestRealmConfig}: a Shiro properties realm
 * (<tt>user.NAME = password[,role...]</tt>, <tt>role.NAME = permission[,...]</tt>) whose refusals
 * are audited.
 */
public class LDMTestRealm extends PropertiesRealm implements ConfigManagedRealm {

	/**
	 * the config given to init
	 */
	private LDMTestRealmConfig config;

	/**
	 * the registry's trusted hosts manager
	 */
	private TrustedHostsManager trustedHostsManager;

	@Override
	public void init(final RealmConfig realmConfig, final TrustedHostsManager trustedHostsManager, final RoleManager roleManager) throws SecurityRuntimeException {
		// The cast below depends on this; without assertions a wrong config type fails as a
		// ClassCastException.
		assert realmConfig instanceof LDMTestRealmConfig : MessageFormat.format(SecurityMessageBundle.REALM_WRONG_CONFIG_TYPE, LDMTestRealmConfig.class.getName(),
				realmConfig.getClass().getName());

		this.config = (LDMTestRealmConfig) realmConfig;
		this.trustedHostsManager = trustedHostsManager;

		// The name and resource path must be set before init(), which loads the users and roles
		// from that path.
		setName(config.getName());
		setResourcePath(config.getAuthResourcePath());
		init();
	}

	@Override
	public void deinit(final RealmConfig realmConfig) {
		// The config argument is ignored; destroy releases what the PropertiesRealm started.
		destroy();
	}

	@Override
	public AuthenticationFilter getFilter(final SecureCommunicationServerConfig secureCommunicationConfig) {
		// The filter is built with the config's flag for client-certificate login, so init must
		// run first or config is null.
		return new BasicAndClientAuthenticationFilter(secureCommunicationConfig, config.isAllowSecureCommunicationClientAuthentication());
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) throws AuthenticationException {
		// Every token this realm sees is assumed to be a UsernamePasswordToken; certificate tokens
		// are a subclass.
		final UsernamePasswordToken upToken = (UsernamePasswordToken) token;

		// This check comes before the lookup, so a valid user from an untrusted host is refused. A
		// null host always counts as untrusted.
		if (config.isRequireTrustedHostMembership() && !trustedHostsManager.isTrustedHost(upToken.getHost())) {
			AuditHelpers.auditAuthenticationFailureTrustedRequiredSourceHostNotTrusted(getName(), upToken);
			throw new AuthenticationException(refusal(upToken));
		}

		// The parent returns null for a name that is not in the properties.
		final AuthenticationInfo info = super.doGetAuthenticationInfo(token);
		if (info == null) {
			AuditHelpers.auditAuthenticationFailureMissingUser(getName(), String.valueOf(upToken.getUsername()));
			throw new UnknownAccountException(refusal(upToken));
		}

		return info;
	}

	@Override
	protected void assertCredentialsMatch(final AuthenticationToken token, final AuthenticationInfo info) throws AuthenticationException {
		// the TLS handshake has already checked the client certificate
		if (token instanceof SecureCommunicationCertificateToken) {
			return;
		}

		final UsernamePasswordToken upToken = (UsernamePasswordToken) token;

		// When the password is missing or empty, the realm never compares it. It refuses when
		// passwords are required; otherwise it accepts only from a trusted host, for example from
		// 127.0.0.1.
		if (upToken.getPassword() == null || upToken.getPassword().length == 0) {
			if (config.isRequirePassword()) {
				AuditHelpers.auditAuthenticationFailureNoPasswordWhenRequired(getName(), upToken);
				throw new AuthenticationException(refusal(upToken));
			}
			if (!trustedHostsManager.isTrustedHost(upToken.getHost())) {
				AuditHelpers.auditAuthenticationFailureNoPasswordSourceHostNotTrusted(getName(), upToken);
				throw new AuthenticationException(refusal(upToken));
			}
			return;
		}

		// Only IncorrectCredentialsException is audited before being rethrown unchanged; the
		// caller still sees the original exception.
		try {
			super.assertCredentialsMatch(token, info);
		} catch (final IncorrectCredentialsException e) {
			AuditHelpers.auditAuthenticationFailureBadPassword(getName(), upToken.getUsername());
			throw e;
		}
	}

	/**
	 * @return the text of a refused authentication
	 */
	private String refusal(final UsernamePasswordToken token) {
		// Every refusal gets this one text, so the message alone does not show which check failed.
		return MessageFormat.format(SecurityMessageBundle.REALM_INVALID_CREDENTIALS, token.getUsername(), getName());
	}
}
