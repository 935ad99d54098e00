package com.jalrenor.commons.multitenantinfra.configuration;

import lombok.Data;

/**
 * Multi tenancy settings of a service: whether it is on, and where its tenants' keys live in the
 * tenant registry ("{keyPrefix}.{cellId}.tenants.").
 */
@Data
public class MultiTenantConfiguration {

    private Boolean enabled = false;
    private String keyPrefix;
    private String cellId;
    /**
     * Created here, so callers can set registry fields without making this object first.
     */
    private TenantRegistryClientConfiguration tenantRegistryClientConfiguration =
            new TenantRegistryClientConfiguration();
}
