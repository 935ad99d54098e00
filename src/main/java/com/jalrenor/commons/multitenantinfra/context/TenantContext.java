package com.jalrenor.commons.multitenantinfra.context;

import java.util.Map;

import lombok.Value;

/** One tenant's keys: the key name (after "system.shared." or "system.{service}.") to its value. */
@Value
public class TenantContext {

    String tenantId;
    Map<String, String> keys;
}
