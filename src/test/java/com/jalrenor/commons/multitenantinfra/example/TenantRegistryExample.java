/*
 * Runs a TenantRegistryService against a live registry from the command line. It builds an enabled
 * configuration from the first three arguments and uses the fourth as the service name, with no
 * mandatory keys. It prints readiness, the tenant ids and each tenant's context, registers one
 * listener of each kind that prints the tenant id, and then blocks so the listeners can keep
 * printing.
 */
package com.jalrenor.commons.multitenantinfra.example;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.util.List;
import java.util.Set;

/**
 * Prints the tenants of a cell and what the registry tells of them, until stopped.
 * Arguments: etcd endpoint URL, key prefix, cell id, service name.
 */
public class TenantRegistryExample {

    public static void main(String[] args) throws Exception {
        MultiTenantConfiguration configuration = new MultiTenantConfiguration();
        configuration.setEnabled(true);
        configuration.getTenantRegistryClientConfiguration().setEndpoints(List.of(args[0]));
        configuration.setKeyPrefix(args[1]);
        configuration.setCellId(args[2]);
        // An empty mandatory set, so every tenant that has a key is included.
        TenantRegistryService service = new TenantRegistryService(configuration, args[3], Set.of());

        System.out.println("ready: " + service.isReady());
        System.out.println("tenant ids: " + service.getAllTenantIds());
        service.getAllTenantContexts().values().forEach(System.out::println);

        service.registerForTenantAdded("example", id -> System.out.println("added: " + id), null);
        service.registerForTenantChanged("example", id -> System.out.println("changed: " + id), null);
        service.registerForTenantDeleted("example", id -> System.out.println("deleted: " + id));
        System.out.println("Watching for tenant changes; stop with Ctrl-C");
        // Joining its own thread never returns, so main keeps the JVM alive while the callbacks
        // print.
        Thread.currentThread().join();
    }
}
