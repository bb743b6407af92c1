package com.tibco.ep.security.comm;

import java.util.Map;

/**
 * Secure communication configuration of a server.
 */
public interface SecureCommunicationServerConfig extends SecureCommunicationConfig {

    /**
     * @return the subject name attribute types (e.g. CN, UID) searched in order for the user name
     *         of a client certificate
     */
    String[] getUserNameObjectIdentifierSearchPath();

    /**
     * @return mapping of subject name attribute values to user names
     */
    Map<String, String> getSubjectNameElementToUserNameMapping();
}
