package com.tibco.ep.security.token;

/**
 * Represents a client token for authentication
 */
public interface IToken {

	/**
	 * Get an externalizable string to be persisted
	 * 
	 * @return String representing the token and which can then be used to recreate the token
	 */
	public String externalize();

	/**
	 * Revoke token. After calling this token is not functional for authentication
	 */
	public void revoke();

	/**
	 * Check if the token has been revoked and hence is no longer valid for authentication
	 * 
	 * @return true if token has been revoked
	 */
	public boolean isRevoked();
}
