package com.tibco.ep.security.realm;

import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;

import java.security.cert.X509Certificate;
import java.text.MessageFormat;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Shiro BASIC authentication filter that, when allowed, first tries the HTTPS client
 * certificate. It falls back to username/password from the Authorization header.
 */
public class BasicAndClientAuthenticationFilter extends BasicHttpAuthenticationFilter
{
	/**
	 * Class logger
	 */
	private final static Logger DEBUG_LOGGER = LoggerFactory.getLogger(BasicAndClientAuthenticationFilter.class);

	// name of cert request attribute
	private static final String CERT_REQUEST_ATTRIBUTE = "javax.servlet.request.X509Certificate";

	// name of X-Atmosphere-Transport header
	private static final String X_ATMOSPHERE_TRANSPORT_HEADER = "X-Atmosphere-Transport";

	// X-Atmosphere-Transport header values
	private static final String X_ATMOSPHERE_TRANSPORT_CLOSE_HEADER_VALUE = "close";

	// name of X-Requested-With header
	private static final String X_REQUESTED_WITH_HEADER = "X-Requested-With";

	// X-Requested-With header values
	private static final String X_REQUESTED_WITH_XML_HTTP_REQUEST_HEADER_VALUE = "XMLHttpRequest";
		
	// configuration for secure communication certificate-based authentication
	private final SecureCommunicationServerConfig secureCommunicationConfig;

	// boolean to control whether client authentication is allowed using a certificate
	private final boolean allowSecureCommunicationClientAuthentication;

	/**
	 * Instantiate with the specified configuration for secure communication certificate-based authentication.
	 * 
	 * @param secureCommunicationConfig
	 *            configuration for HTTPS secure communication
	 * @param allowSecureCommunicationClientAuthentication
	 *            whether certificate-based client authentication is allowed
	 */
	public BasicAndClientAuthenticationFilter(SecureCommunicationServerConfig secureCommunicationConfig,  boolean allowSecureCommunicationClientAuthentication)
	{
		// A null configuration disables certificate authentication regardless of the flag. See
		// getClientAuthCertIfAllowed.
		this.secureCommunicationConfig = secureCommunicationConfig;
		this.allowSecureCommunicationClientAuthentication = allowSecureCommunicationClientAuthentication;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAuthcScheme()
	{
		// This scheme name is also the prefix of the WWW-Authenticate header that sendChallenge
		// builds.
		return "BASIC";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception
	{
		assert (request != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "request");
		assert (response != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "response");
		
		// if allowed and certificate is present, begin client authentication via certificate
		X509Certificate cert = getClientAuthCertIfAllowed(request);
		// executeLogin calls createToken, which looks the certificate up again. Both places must
		// use the same rule to choose certificate over basic.
		if (cert != null)
		{
			DEBUG_LOGGER.debug(
					"no Shiro session cookie, authentication via client certificate is allowed and client authentication certificate is present, beginning certificate-based authentication");

			// pass through if certificate-based authentication is successful, log cause of failure otherwise
			if (executeLogin(request, response))
			{
				// True lets the request continue down the filter chain.
				return true;
			}
			// A failed certificate login does not fall back to basic authentication on this
			// request. The client gets the challenge instead.
			DEBUG_LOGGER.debug("certificate-based authentication failed, sending HTTP unauthorized response");

			// HTTP 401 with WWW-Authenticate challenge response back to client
			return sendChallenge(request, response);
		}

		// otherwise, begin basic (username/credentials) authentication
		DEBUG_LOGGER.debug(
				"no Shiro session cookie, authentication via client certificate is not allowed or is but client authentication certificate is not present, beginning basic authentication");
		// The superclass reads the Authorization header and either logs in or sends the challenge.
		return super.onAccessDenied(request, response);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean sendChallenge(ServletRequest request, ServletResponse response)
	{
		assert (request != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "request");
		assert (response != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "response");

		if (request instanceof HttpServletRequest)
		{
			HttpServletRequest httpReq = (HttpServletRequest)request;

			// get value of X-Requested-With header to help with response to the challenge
			// if it equals the XMLHttpRequest value, then the client does not want the authentication page, just the unauthorized response code
			// if it is anything else, then send back the unauthorized response code and set the WWW-Authenticate header to cause the resource challenge response dialog
			String xRequestedWithHeaderValue = httpReq.getHeader(X_REQUESTED_WITH_HEADER);
			
			// we need to also verify that the atmosphere protocol (X-Atmosphere-Transport) is not being used.  If it is, do not set the WWW-Authenticate header
			String xAtmoshpereHeaderValue = httpReq.getParameter(X_ATMOSPHERE_TRANSPORT_HEADER);
			// This value is read as a request parameter, not a header. The check comes first, so
			// "close" wins even when X-Requested-With is XMLHttpRequest. No status is set, so the
			// response keeps its default code.
			if (X_ATMOSPHERE_TRANSPORT_CLOSE_HEADER_VALUE.equalsIgnoreCase(xAtmoshpereHeaderValue))
			{
				DEBUG_LOGGER.debug("{} value is \"{}\", not setting response authenticate header or unauthorized response code", X_ATMOSPHERE_TRANSPORT_HEADER,
					xAtmoshpereHeaderValue);

				// return to the caller of the filter chain, NOT sending the WWW-Authenticate
				return false;
			}
			else if (X_REQUESTED_WITH_XML_HTTP_REQUEST_HEADER_VALUE.equalsIgnoreCase(xRequestedWithHeaderValue))
			{
				// The constant is on the left so a missing header, which is null, just fails the
				// match.
				DEBUG_LOGGER.debug("{} value is \"{}\", not setting response authenticate header but setting unauthorized response code", X_REQUESTED_WITH_HEADER,
					xRequestedWithHeaderValue);

				// send HTTP 401 "Unauthorized" response, but not sending the WWW-Authenticate
				((HttpServletResponse)response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);

				// return to the caller of the filter chain,
				return false;
			}

			// A missing X-Requested-With header takes this path and logs "[none]".
			DEBUG_LOGGER.debug("{} value is \"{}\", sending challenge with authenticate header and unauthorized response code", X_REQUESTED_WITH_HEADER,
					(xRequestedWithHeaderValue == null ? "[none]" : xRequestedWithHeaderValue));

			// send unauthorized response
			((HttpServletResponse)response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);

			// get the referer header, if it's not an admin-ui request then we send back the WWW-Authenticate header
			String referer = httpReq.getHeader("Referer");
			// Any Referer containing "/admin-ui" suppresses the header, so the browser shows no
			// credential dialog. The 401 status is still sent.
			if(referer == null || !referer.contains("/admin-ui"))
			{
				// set response authorization header which causes the resource challenge dialog
				String authcHeader = String.format("%s realm=\"%s\"", getAuthcScheme(), getName());
				((HttpServletResponse)response).setHeader(AUTHENTICATE_HEADER, authcHeader);
			}
		}

		// Always false, so the filter chain stops here. A non-HTTP request gets nothing written to
		// the response.
		return false;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AuthenticationToken createToken(ServletRequest request, ServletResponse response)
	{
		assert (request != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "request");
		assert (response != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "response");

		// if allowed and certificate is present, begin client authentication via certificate
		X509Certificate cert = getClientAuthCertIfAllowed(request);
		if (cert != null)
		{
			// construct certificate-based token for use during authentication
			DEBUG_LOGGER.debug(
					"client authentication allowed, secure communication profile present, client certificate present, creating client authentication-based token for incoming HTTP request.");
			try
			{
				// The remote host and the remember-me flag are carried into the token. The user
				// name is later derived from the certificate using the configured search path and
				// subject-name mapping.
				return new SecureCommunicationCertificateToken(cert, request.getRemoteHost(), secureCommunicationConfig.getUserNameObjectIdentifierSearchPath(),
						secureCommunicationConfig.getSubjectNameElementToUserNameMapping(), isRememberMe(request));
			}
			// we failed to create a certificate token based on client certificate, log at debug and fall through for basic token
			catch (SecurityRuntimeException e)
			{
				// The token failure is logged only at debug and is not audited. Control falls
				// through to the basic token.
				LoggingHelpers.debug(DEBUG_LOGGER, e);
			}
		}

		// we failed to create a certificate-based token (client authentication not allowed, no 
		// client authentication certificate present, or failed to create token from presented 
		// certificate), so fall through and try username/credentials-based token

		// construct the basic token
		return super.createToken(request, response);
    }

	/**
	 * Get the HTTPS client authentication certificate, <tt>null</tt> if not allowed or no certificate present.
	 * 
	 * @param request
	 *            the servlet request
	 * @return the client certificate, or <tt>null</tt>
	 */
	private X509Certificate getClientAuthCertIfAllowed(ServletRequest request)
	{
		// Both the flag and a configuration are required; otherwise no certificate is ever
		// returned.
		if (allowSecureCommunicationClientAuthentication && secureCommunicationConfig != null)
		{
			// try to retrieve client authentication certicate chain from the servlet request
				X509Certificate[] certs = (X509Certificate[])request.getAttribute(CERT_REQUEST_ATTRIBUTE);

				// all we really need is the client certificate (i.e. the first one in the chain)
			if (certs != null && certs.length > 0)
			{
				// Per the servlet spec, the first element of the chain is the client's own
				// certificate. The issuers that follow are ignored.
				return certs[0];
			}
		}

		return null;
	}
}
