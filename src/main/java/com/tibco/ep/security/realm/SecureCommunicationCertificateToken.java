/*
 * Builds a password-less Shiro login token for a client certificate that TLS has already verified.
 * The user name is derived from the certificate subject: the RDNs are scanned once for each
 * attribute type in the search path, in order. The first value found is optionally translated
 * through the mapping. A subject that cannot be parsed, or that lacks every listed type, fails the
 * construction with SecurityRuntimeException.
 */
package com.tibco.ep.security.realm;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;

import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * Authentication token for a client certificate checked by the TLS handshake. It carries no
 * password; the user name is taken from the certificate's subject.
 */
public class SecureCommunicationCertificateToken extends UsernamePasswordToken
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param certificate the client certificate, must not be null
	 * @param host the client's host
	 * @param userNameObjectIdentifierSearchPath subject name attribute types (e.g. CN, UID), searched in order, must not be null
	 * @param subjectNameElementToUserNameMapping maps the found attribute value to a user name, may be null
	 * @param rememberMe whether the login is remembered
	 * @exception SecurityRuntimeException thrown if the subject has none of the attribute types
	 */
	public SecureCommunicationCertificateToken(X509Certificate certificate, String host, String[] userNameObjectIdentifierSearchPath,
			Map<String, String> subjectNameElementToUserNameMapping, boolean rememberMe) throws SecurityRuntimeException
	{
		// The cast picks the char[] password overload, since a bare null would match both the
		// String and the char[] constructors. getUserName is static because it must run before
		// super.
		super(getUserName(certificate, userNameObjectIdentifierSearchPath, subjectNameElementToUserNameMapping), (char[]) null, rememberMe, host);
	}

	private static String getUserName(X509Certificate certificate, String[] searchPath, Map<String, String> mapping) throws SecurityRuntimeException
	{
		// These asserts run only with assertions enabled; otherwise a null certificate fails in
		// the next statement and a null search path fails in the loop.
		assert (certificate != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "certificate");
		assert (searchPath != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "userNameObjectIdentifierSearchPath");

		// The RFC 2253 form is a string that LdapName can parse.
		String subject = certificate.getSubjectX500Principal().getName(X500Principal.RFC2253);
		try
		{
			LdapName name = new LdapName(subject);
			// The search path is the outer loop, so path order beats RDN order. With subject
			// UID=bob,CN=alice and path {CN, UID}, CN matches first and the result is alice.
			for (String type : searchPath)
			{
				for (Rdn rdn : name.getRdns())
				{
					Attribute attribute = rdn.toAttributes().get(type);
					if (attribute != null)
					{
						// Only the attribute's first value is used.
						String value = String.valueOf(attribute.get());
						// A value missing from the mapping, or a null mapping, passes through
						// unchanged. With mapping {alice: admin}, alice becomes admin and bob
						// stays bob.
						return (mapping != null && mapping.containsKey(value)) ? mapping.get(value) : value;
					}
				}
			}
		}
		catch (NamingException e)
		{
			// A NamingException here comes from parsing the subject or reading an attribute value.
			throw new SecurityRuntimeException(SecurityMessageBundle.SECURITY_INVALID_INPUT, e);
		}

		// This is reached when nothing matched, including when the search path is empty.
		throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.SECURE_COMM_CERT_TOKEN_NO_OID_MATCH, subject, Arrays.toString(searchPath)));
	}
}
