package com.tibco.ep.security;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Holds the security message texts as public static String fields. None of them has an
 * initializer, so each one holds only what initializeMessages assigns. The fields are not final,
 * so any code can reassign them. Several are used as java.text.MessageFormat patterns with a
 * single argument. For example, SECURITY_NULL_VALUE takes a field name, and
 * CUSTOM_SOCKET_FACTORY_NO_PROTOCOLS and CUSTOM_SOCKET_FACTORY_NO_CIPHER_SUITES take the
 * configuration name. Under MessageFormat rules, a literal apostrophe in those texts must be
 * written as two apostrophes, or the text that follows is taken literally. Others, such as
 * CUSTOM_SSL_CONTEXT_CREATE_ERROR, are passed on unformatted.
 */
public class SecurityMessageBundle extends MessageBundle
{
    static {
        // Java runs this block when the class is first initialized, and reading any static field
        // below triggers that. So a caller such as
        // MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, ...) always sees the
        // fields after initializeMessages has run for this class. Moving the fields into another
        // class would lose that ordering.
        initializeMessages(SecurityMessageBundle.class);
    }

    // SecurityManager
    /**
     * MessageBundle key and default message for 
     * errors with realm impl type.
     */
    public static String REALM_WRONG_IMPL_TYPE;
    /**
     * MessageBundle key and default message for 
     * errors with realm config type. 
     */
    public static String REALM_WRONG_CONFIG_TYPE;
    /**
     * MessageBundle key and default message for 
     * errors with realm that already exists.
     */
    public static String REALM_ALREADY_EXISTS;
    /**
     * MessageBundle key and default message for 
     * errors with unknown realm types.
     */
    public static String REALM_UNKNOWN_ENUM;
    /**
     * MessageBundle key and default message for 
     * errors with nonexisting security manager implementation.
     */
    public static String REALM_NO_IMPLEMENTATION;
    /**
     * MessageBundle key and default message for 
     * errors when constructing security manager.
     */
    public static String REALM_CTOR_ERROR;
    /**
     * MessageBundle key and default message for 
     * validation failure with invalid credentials.
     */
    public static String REALM_INVALID_CREDENTIALS;
    /**
     * MessageBundle key and default message for 
     * errors with trying to delete nonexisting realm.
     */
    public static String REALM_NO_SUCH_REALM;
    /**
     * MessageBundle key and default message for 
     * immutability errors.
     */
    public static String REALM_PERMISSION_DENIED;

    // MasterSecret impls
    /**
     * MessageBundle key and default message for 
     * errors with already initialized master secret manager.
     */
    public static String MS_MGR_ALREADY_INITIALIZED;
    /**
     * MessageBundle key and default message for 
     * errors with uninitialized master secret manager.
     */
    public static String MS_MGR_NOT_INITIALIZED;
    /**
     * MessageBundle key and default message for 
     * errors with no master secret.
     */
    public static String MS_MGR_NO_MASTER_SECRET;
    /**
     * MessageBundle key and default message for 
     * errors when initializing a master secret retriever.
     */
    public static String MS_RET_INIT_ERROR;
    
    // Audit
    /**
     * MessageBundle key and default message for 
     * authentication audit.
     */
    public static String AUDIT_AUTHN_FAILURE_BAD_PASSWORD;
    /**
     * MessageBundle key and default message for 
     * authentication audit.
     */
    public static String AUDIT_AUTHN_FAILURE_EXPIRED_PASSWORD;
    /**
     * MessageBundle key and default message for 
     * authentication audit.
     */
    public static String AUDIT_AUTHN_FAILURE_MISSING_USER;
    /**
     * MessageBundle key and default message for 
     * authentication audit.
     */
    public static String AUDIT_AUTHN_FAILURE_UNTRUSTED_HOST_NO_PASSWORD;
    /**
     * MessageBundle key and default message for 
     * authentication audit.
     */
    public static String AUDIT_AUTHN_FAILURE_NO_PASSWORD;
    /**
     * MessageBundle key and default message for 
     * authentication audit.
     */
    public static String AUDIT_AUTHN_FAILURE_UNTRUSTED_HOST_NOT_ALLOWED;
    /**
     * MessageBundle key and default message for 
     * authentication audit.
     */
    public static String AUDIT_AUTHN_FAILURE_PREAUTH_NOT_ALLOWED_NO_PASSWORD;
    
    /**
     * MessageBundle key and default message for 
     * authorization audit.
     */
    public static String AUDIT_AUTHZ_FAILURE;
    /**
     * MessageBundle key and default message for 
     * authorization audit.
     */
    public static String AUDIT_AUTHZ_FAILURE_NO_PRIV;
    /**
     * MessageBundle key and default message for 
     * authorization audit.
     */
    public static String AUDIT_AUTHZ_FAILURE_NO_RESOURCE;
    /**
     * MessageBundle key and default message for 
     * authorization audit.
     */
    public static String AUDIT_MISSING_ACCESS_CONTROL;
    /**
     * MessageBundle key and default message for 
     * authorization audit.
     */
    public static String AUDIT_MISSING_ACCESS_CONTROL_NO_RESOURCE;

    /**
     * MessageBundle key and default message for 
     * role audit.
     */
    public static String AUDIT_ROLE_MEMBERSHIP_FAILURE;

    // SecureCommunication
    /**
     * MessageBundle key and default message for 
     * errors with runtime secure communication.
     */
    public static String CUSTOM_SOCKET_FACTORY_NO_CIPHER_SUITES;
    /**
     * MessageBundle key and default message for 
     * errors with runtime secure communication.
     */
    public static String CUSTOM_SOCKET_FACTORY_NO_PROTOCOLS;
    /**
     * MessageBundle key and default message for 
     * errors with runtime secure communication.
     */
    public static String CUSTOM_SSL_CONTEXT_NO_SSL_CONTEXT;
    /**
     * MessageBundle key and default message for 
     * errors with runtime secure communication.
     */
    public static String CUSTOM_SSL_CONTEXT_CREATE_ERROR;
    /**
     * MessageBundle key and default message for 
     * errors with runtime secure communication.
     */
    public static String CUSTOM_SSL_CONTEXT_UNKNOWN_SERVER_ID;
    /**
     * MessageBundle key and default message for 
     * errors with runtime secure communication.
     */
    public static String SECURE_COMM_CONFIG_ALREADY_EXISTS;
    /**
     * MessageBundle key and default message for 
     * errors with runtime secure communication.
     */
    public static String SECURE_COMM_SERVER_CONFIG_REQUIRED;
    /**
     * MessageBundle key and default message for 
     * errors with runtime secure communication.
     */
    public static String SECURE_COMM_CLIENT_CONFIG_REQUIRED;
    /**
     * MessageBundle key and default message for 
     * errors with runtime secure communication.
     */
    public static String SECURE_COMM_CERT_TOKEN_NO_OID_MATCH;
    /**
     * MessageBundle key and default message for 
     * errors with runtime secure communication.
     */
    public static String SECURE_COMM_CLIENT_AUTH_FILTER_NO_CERT;
    
    /**
     * MessageBundle key and default message for 
     * errors with runtime secure data.
     */
    public static String SD_CRYPTO_EMPTY_STORE_PASSWORD;
    /**
     * MessageBundle key and default message for 
     * errors with runtime secure data.
     */
    public static String SD_CRYPTO_DECRYPT_INVALID_KEY;
    /**
     * MessageBundle key and default message for 
     * errors with runtime secure data.
     */
    public static String SD_CRYPTO_INTERNAL_ERROR;
    
    
    /**
     * MessageBundle key and default message for 
     * illegal input.
     */
    public static String SECURITY_INVALID_INPUT;
    /**
     * MessageBundle key and default message for 
     * suppressed security tests message.
     */
    public static String SECURITY_NONE;
    
    /**
     * MessageBundle key and default message for 
     * errors with null value.
     */
    public static String SECURITY_NULL_VALUE;

    /**
     * MessageBundle key and default message for 
     * errors with illegal CIDR input.
     */
    public static String ILLEGAL_CIDR_INPUT;

    /**
     * MessageBundle key and default message for 
     * errors with the default master secret retriever configuration type.
     */
    public static String DEFAULT_MS_RET_WRONG_CONFIG_TYPE;
    /**
     * MessageBundle key and default message for 
     * errors with invalid key store master secret retrievers.
     */
    public static String KEY_STORE_MS_RET_INVALID_KEY_STORE;
    /**
     * MessageBundle key and default message for 
     * errors with missing master secret retrievers.
     */
    public static String MS_MGR_NO_RETRIEVER;

    /**
     * MessageBundle key and default message for 
     * authentication audit.
     */
    public static String AUDIT_AUTHN_FAILURE_ACCOUNT_LOCKED;

    /**
     * Message format indicating account is locked. Optional parameters include 
     * lockout duration in milliseconds.
     */
    public static String AUDIT_AUTHN_FAILURE_ACCOUNT_LOCKED_WITH_REMAINING;

    /**
     * Message format indicating account is unlocked. Optional parameters include 
     * lockout duration in milliseconds.
     */
    public static String AUDIT_AUTHN_FAILURE_ACCOUNT_UNLOCKED;

    /**
     * Message format indicating bad password and number of remaining failures. Optional parameters include 
     * remaining failures to lockout.
     */
    public static String AUDIT_AUTHN_FAILURE_BAD_PASSWORD_WITH_COUNT;
    /**
     * Message format indicating bad password. Optional parameters include 
     * bad password count.
     */
    public static String AUDIT_AUTHN_FAILURE_ACCOUNT_LOCKED_BAD_PASSWORD;
    /**
     * Message format indicating bad password. Optional parameters include 
     * bad password count and remaining lockout duration in milliseconds.
     */
    public static String AUDIT_AUTHN_FAILURE_ACCOUNT_LOCKED_BAD_PASSWORD_WITH_TIME;

}
