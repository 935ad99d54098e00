/*
 * Checked base exception for tenant registry failures; the missing-mandatory-key failure extends
 * it.
 */
package com.jalrenor.commons.multitenantinfra.exception;

public class TenantRegistryException extends Exception {

    public TenantRegistryException(String message) {
        super(message);
    }

    public TenantRegistryException(Throwable cause) {
        super(cause);
    }

    public TenantRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
