package com.tibco.ep.security.realm;

import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.SecurityMessageBundle;

import java.text.MessageFormat;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.permission.WildcardPermission;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * Container for some audit-specific helper routines.
 */
public class AuditHelpers
{
	/**
	 * Log an audit event when missing user fails authentication.
	 * 
	 * @param realmName
	 *            the security realm, non-null required
	 * @param userName
	 *            the specified user name, non-null required
	 */
	public static void auditAuthenticationFailureMissingUser(String realmName, String userName)
	{
		// Assertions run only with -ea, and the message is built only when one fails. With
		// assertions off, a null argument reaches MessageFormat, which prints it as "null".
		assert (realmName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert (userName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "userName");

		// The user name is argument {0} and the realm is {1}; the message pattern must use that
		// order.
		LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_MISSING_USER, userName, realmName));
	}

	/**
	 * Log an audit event when bad password fails authentication.
	 * 
	 * @param realmName
	 *            the security realm, non-null required
	 * @param userName
	 *            the specified user name, non-null required
	 */
	public static void auditAuthenticationFailureBadPassword(String realmName, String userName)
	{
		assert (realmName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert (userName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "userName");

		LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_BAD_PASSWORD, userName, realmName));
	}

	/**
	 * Same event as the two-argument form, with the failed count as {2} and the lockout threshold
	 * as {3}. MessageFormat formats ints with locale grouping, so 1234 renders as "1,234" in an
	 * English locale.
	 */
	public static void auditAuthenticationFailureBadPassword(String realmName, String userName, int failedLoginCount, int failedLoginLockoutThreshold)
	{
		assert (realmName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert (userName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "userName");

		LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_BAD_PASSWORD_WITH_COUNT, userName, realmName, failedLoginCount, failedLoginLockoutThreshold));
	}

	/**
	 * Log an audit event when source host is not trused and realm requires trusted source host for all authentication.
	 * 
	 * @param realmName
	 *            the security realm, non-null required
	 * @param token
	 *            the authentication token, non-null required
	 */
	public static void auditAuthenticationFailureTrustedRequiredSourceHostNotTrusted(String realmName, UsernamePasswordToken token)
	{
		assert (realmName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert (token != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "token");

		// The token may carry no host. The SECURITY_NONE placeholder is substituted so the record
		// does not show "null".
		String host = (token.getHost() == null ? SecurityMessageBundle.SECURITY_NONE : token.getHost());
		// The user name comes from the token and is not asserted non-null.
		LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_UNTRUSTED_HOST_NOT_ALLOWED, token.getUsername(), realmName, host));
	}

	/**
	 * Log an audit event when source host is not trused and realm requires trusted source host for password authentication.
	 * 
	 * @param realmName
	 *            the security realm, non-null required
	 * @param token
	 *            the authentication token, non-null required
	 */
	public static void auditAuthenticationFailureNoPasswordSourceHostNotTrusted(String realmName, UsernamePasswordToken token)
	{
		assert (realmName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert (token != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "token");

		// Same null-host substitution as in the trusted-required case, so both untrusted-host
		// records read alike.
		String host = (token.getHost() == null ? SecurityMessageBundle.SECURITY_NONE : token.getHost());
		LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_UNTRUSTED_HOST_NO_PASSWORD, token.getUsername(), realmName, host));
	}

	/**
	 * Log an audit event when 1) no password is present and 2) preauthentication is not enabled in the realm.
	 * 
	 * @param realmName
	 *            the security realm, non-null required
	 * @param token
	 *            the authentication token, non-null required
	 */
	public static void auditAuthenticationFailureNoPasswordPreauthenticatedNotAllowed(String realmName, UsernamePasswordToken token)
	{
		assert (realmName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert (token != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "token");

		// Only the user name and realm are logged. The host is not part of this record.
		LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_PREAUTH_NOT_ALLOWED_NO_PASSWORD, token.getUsername(), realmName));
	}

	/**
	 * Log an audit event when no password is present when one is required (i.e. only valid in preauthentication realms).
	 * 
	 * @param realmName
	 *            the security realm, non-null required
	 * @param token
	 *            the authentication token, non-null required
	 */
	public static void auditAuthenticationFailureNoPasswordWhenRequired(String realmName, UsernamePasswordToken token)
	{
		assert (realmName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert (token != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "token");

		LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_NO_PASSWORD, token.getUsername(), realmName));
	}

	/**
	 * Log an audit event when an expired password is attempted to be used.
	 *
	 * @param realmName
	 *            the security realm, non-null required
	 * @param token
	 *            the authentication token, non-null required
	 */
	public static void auditAuthenticationFailureExpiredPassword(String realmName, UsernamePasswordToken token)
	{
		assert (realmName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert (token != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "token");

		LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_EXPIRED_PASSWORD, token.getUsername(), realmName));
	}

	/**
	 * Log an audit event when authentication is attempted against a locked account.
	 *
	 * @param realmName
	 *            the security realm, non-null required
	 * @param userName
	 *            the specified user name, non-null required
	 */
	public static void auditAuthenticationFailureAccountLocked(String realmName, String userName)
	{
		assert (realmName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert (userName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "userName");

		LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_ACCOUNT_LOCKED, userName, realmName));
	}

	/**
	 * This overload adds the remaining lockout minutes as {2}. The value is formatted as given,
	 * with no check for zero or negative.
	 */
	public static void auditAuthenticationFailureAccountLocked(String realmName, String userName, int remainingLockoutDurationMinutes)
	{
		assert (realmName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert (userName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "userName");

		LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_ACCOUNT_LOCKED_WITH_REMAINING, userName, realmName, remainingLockoutDurationMinutes));
	}

	/**
	 * Log an audit event when a bad password results in a locked account.
	 *
	 * @param realmName
	 *            the security realm, non-null required
	 * @param userName
	 *            the specified user name, non-null required
	 */
	public static void auditLockedBadPassword(String realmName, String userName)
	{
		assert (realmName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert (userName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "userName");

		LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_ACCOUNT_LOCKED_BAD_PASSWORD, userName, realmName));
	}

	/**
	 * This overload adds the configured lockout duration in minutes as {2}.
	 */
	public static void auditLockedBadPassword(String realmName, String userName, int failedLoginLockoutDurationMinutes)
	{
		assert (realmName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert (userName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "userName");

		LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_ACCOUNT_LOCKED_BAD_PASSWORD_WITH_TIME, userName,
			realmName, failedLoginLockoutDurationMinutes));
	}

	/**
	 * Log an audit event for an account that is auto-unlocked for future authentication attempts.
	 *
	 * @param realmName
	 *            the security realm, non-null required
	 * @param userName
	 *            the specified user name, non-null required
	 * @param failedLoginLockoutDurationMinutes
	 *            the length of the failed login lockout duration in minutes
	 */
	public static void auditAccountAutoUnlocked(String realmName, String userName, int failedLoginLockoutDurationMinutes)
	{
		assert (realmName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert (userName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "userName");

		// Argument order is user, realm, then duration. The duration is the configured length, not
		// time elapsed.
		LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHN_FAILURE_ACCOUNT_UNLOCKED, userName, realmName, failedLoginLockoutDurationMinutes));
    }

	/**
	 * Log an audit event when authorization fails due to insufficient privilege.
	 *
	 * @param realmName
	 *            the security realm, non-null required
	 * @param principalCollection
	 *            the principal collection, non-null required
	 * @param permission
	 *            the permission, non-null required
	 */
	public static void auditAuthorizationFailure(String realmName, PrincipalCollection principalCollection, String permission)
	{
		assert (realmName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert (principalCollection != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "principalCollection");
		assert (permission != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "permission");

		// The string form is parsed into a WildcardPermission so both overloads share one
		// privilege lookup. Shiro rejects an empty or blank string with IllegalArgumentException
		// before any audit record is written.
		auditAuthorizationFailure(realmName, principalCollection, new WildcardPermission(permission));
	}

	/**
	 * Log an audit event when authorization fails due to insufficient privilege.
	 *
	 * @param realmName
	 *            the security realm, non-null required
	 * @param principalCollection
	 *            the principal collection, non-null required
	 * @param permission
	 *            the permission, non-null required
	 */
	public static void auditAuthorizationFailure(String realmName, PrincipalCollection principalCollection, Permission permission)
	{
		assert (realmName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert (principalCollection != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "principalCollection");
		assert (permission != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "permission");

		// A null result means no privilege maps to the permission. Otherwise [0] is the privilege
		// and [1] is the resource, which may be null.
		String[] res = ShiroRealmRegistry.getInstance().getRoleManager().getPrivilegeForPermission(permission);
		
		// no privilege found for the permission
		if (res == null)
		{
			// With no privilege to name, the permission object itself is logged through its
			// toString.
			LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHZ_FAILURE_NO_PRIV, principalCollection.getPrimaryPrincipal(), realmName, permission));
		}
		else
		{
			// privilege found, but no resource
			if (res[1] == null)
			{
				// The privilege exists but is not scoped to a resource, so the pattern without a
				// resource placeholder is used.
				LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHZ_FAILURE_NO_RESOURCE, principalCollection.getPrimaryPrincipal(), realmName, res[0]));
				
			}
			else
			{
				LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_AUTHZ_FAILURE, principalCollection.getPrimaryPrincipal(), realmName, res[0], res[1]));
			}
		}
	}

	/**
	 * Log an audit event when user is not member of resource-level role
	 *
	 * @param realmName
	 *            the security realm, non-null required
	 * @param principalCollection
	 *            the principal collection, non-null required
	 * @param role
	 *            the role, non-null required
	 */
	public static void auditRoleMembershipFailure(String realmName, PrincipalCollection principalCollection, String role)
	{
		assert (realmName != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmName");
		assert (principalCollection != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "principalCollection");
		assert (role != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "role");

		// Only the primary principal is logged, not the whole principal collection.
		LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_ROLE_MEMBERSHIP_FAILURE, principalCollection.getPrimaryPrincipal(), realmName, role));
	}

	/**
	 * Log an audit event when missing access control is detected
	 * 
	 * @param privilege
	 *            the privilege, non-null required
	 * @param resourceName
	 *            the resource name, or <tt>null</tt> if none
	 */
	public static void auditMissingAccessControl(String privilege, String resourceName)
	{
		assert (privilege != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "privilege");

		// A null resource selects the pattern without a resource placeholder, so the record never
		// reads "null".
		if (resourceName == null)
		    LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_MISSING_ACCESS_CONTROL_NO_RESOURCE, privilege));
		else
			LoggingHelpers.audit(MessageFormat.format(SecurityMessageBundle.AUDIT_MISSING_ACCESS_CONTROL, privilege, resourceName));
	}
}
