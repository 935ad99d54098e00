/*
 * Tenant registry failure naming a tenant and the mandatory keys its registry entries lack.
 */
package com.jalrenor.commons.multitenantinfra.exception;

import java.util.Set;

/**
 * The key set goes into the message as given, so a sorted set gives a stable message.
 */
public class MissingMandatoryKeyException extends TenantRegistryException {

    public MissingMandatoryKeyException(String tenantId, Set<String> missingKeys) {
        super(String.format("Tenant id: %s lacks mandatory keys %s", tenantId, missingKeys));
    }
}
