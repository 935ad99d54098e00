/*
 * Drives a tenant registry against an embedded etcd server and checks the order in which tenant
 * listeners fire as keys under one tenant prefix are put and deleted. Listeners push text into a
 * shared queue, and each assertion takes the next entry, so missing or extra events fail too;
 * per-listener call counts are checked last.
 */
package com.jalrenor.commons.multitenantinfra.registry.watch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrenor.commons.multitenantinfra.registry.EtcdServer;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TenantRegistryKeysWatcherTest {

    private static final String T1 = "watch.c1.tenants.t1.system.";

    /**
     * A blocking queue lets the test wait for events that listeners deliver asynchronously.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Test
    void listenersAreToldOfAddedChangedAndDeletedTenants() throws Exception {
        try (EtcdServer etcd = new EtcdServer()) {
            TenantRegistryService service =
                    new TenantRegistryService(etcd.configuration("watch", "c1"), "orders", Set.of("db"));
            service.registerForTenantAdded("default", id -> events.add("added " + id), null);
            // Expected to run before the default listener, as the next two assertions require.
            service.registerForTenantAdded("migration", id -> events.add("migration " + id), null,
                    TenantRegistryService.DB_MIGRATION_PRIORITY);
            service.registerForTenantAdded("needs-cache", id -> events.add("cache " + id), Set.of("cache"));
            service.registerForTenantChanged("db-changed",
                    id -> events.add("changed " + id + " db=" + dbOf(service, id)), Set.of("db"));
            service.registerForTenantDeleted("deleted", id -> events.add("deleted " + id));

            etcd.put(T1 + "shared.db", "a");
            assertEquals("migration t1", next());
            assertEquals("added t1", next());

            // No event is expected for the region key: the next entry must be the cache one.
            etcd.put(T1 + "orders.region", "eu");
            etcd.put(T1 + "shared.cache", "c");
            assertEquals("cache t1", next());

            // An orders-scoped db value is expected to override the shared one, so the changed
            // listener reads b.
            etcd.put(T1 + "orders.db", "b");
            assertEquals("changed t1 db=b", next());

            etcd.delete(T1 + "orders.db");
            // With the override removed, db falls back to the shared value a.
            assertEquals("changed t1 db=a", next());
            etcd.delete(T1 + "shared.db");
            assertEquals("deleted t1", next());

            assertEquals(Map.of(
                    ListenerType.TENANT_ADDED, Map.of("default", 1L, "migration", 1L, "needs-cache", 1L),
                    ListenerType.TENANT_CHANGED, Map.of("db-changed", 2L),
                    ListenerType.TENANT_DELETED, Map.of("deleted", 1L)), service.getWatchListenerMetrics());
        }
    }

    private String next() throws InterruptedException {
        // Gives null after ten seconds, so a missing event fails the assertion instead of
        // blocking.
        return events.poll(10, TimeUnit.SECONDS);
    }

    private static String dbOf(TenantRegistryService service, String tenantId) {
        try {
            return service.getTenantContext(tenantId).getKeys().get("db");
        } catch (Exception e) {
            // The exception text goes into the event string, so the assertion shows it.
            return e.toString();
        }
    }
}
