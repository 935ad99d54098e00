/*
 * Tests TenantRegistryService against the real etcd from EtcdServer, started once for the class.
 * Each test writes under its own key prefix, so tests never see one another's tenants. The cases
 * cover a disabled service, readiness against healthy, missing and silent endpoints, tenant ids
 * limited to one prefix and cell, and merged contexts with their cache counts. They also check
 * that tenants lacking a mandatory key are rejected or left out.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TenantRegistryServiceTest {

    private static EtcdServer etcd;

    @BeforeAll
    static void startEtcd() throws Exception {
        etcd = new EtcdServer();
    }

    @AfterAll
    static void stopEtcd() throws Exception {
        etcd.close();
    }

    @Test
    void disabledServiceIsReadyAndHasNoRegistry() throws Exception {
        // A default configuration has enabled false, so no registry is set up.
        TenantRegistryService service =
                new TenantRegistryService(new MultiTenantConfiguration(), "orders", Set.of("db"));

        assertTrue(service.isReady());
        service.registerForTenantDeleted("ignored", id -> { });
        // With no registry, reading a context fails with NullPointerException, as asserted.
        assertThrows(NullPointerException.class, () -> service.getTenantContext("t1"));
    }

    @Test
    void isReadyOnlyWithAHealthyEndpoint() throws Exception {
        MultiTenantConfiguration configuration = etcd.configuration("ready", "c1");
        // A null mandatory set is accepted.
        TenantRegistryService service = new TenantRegistryService(configuration, "orders", null);
        assertTrue(service.isReady());

        // The configuration is changed after the service is built, and isReady follows the change:
        // with no endpoints it is false.
        configuration.getTenantRegistryClientConfiguration().setEndpoints(List.of());
        assertFalse(service.isReady());

        // A socket that accepts connections but never answers makes the health request wait for
        // its socket time-out.
        try (ServerSocket silent = new ServerSocket(0)) {
            configuration.getTenantRegistryClientConfiguration()
                    .setEndpoints(List.of("http://127.0.0.1:" + silent.getLocalPort()));
            long start = System.nanoTime();
            assertFalse(service.isReady());
            // With requestTimeoutSecs at 1, the whole check must finish within 3.5 seconds.
            assertTrue(System.nanoTime() - start < 3_500_000_000L, "bounded by 3 x requestTimeoutSecs");
        }
    }

    @Test
    void getAllTenantIdsKeepsToTheCell() throws Exception {
        etcd.put("ids.c1.tenants.t1.system.shared.db", "a");
        etcd.put("ids.c1.tenants.t2.system.orders.db", "b");
        // t3 is in another cell and t4 under another prefix, so neither may appear.
        etcd.put("ids.c2.tenants.t3.system.shared.db", "c");
        etcd.put("other.c1.tenants.t4.system.shared.db", "d");
        TenantRegistryService service = new TenantRegistryService(etcd.configuration("ids", "c1"), "orders", null);

        assertEquals(Set.of("t1", "t2"), service.getAllTenantIds());
    }

    @Test
    void getTenantContextMergesKeysAndCachesThem() throws Exception {
        etcd.put("ctx.c1.tenants.t1.system.shared.db", "shared-db");
        etcd.put("ctx.c1.tenants.t1.system.shared.region", "eu");
        etcd.put("ctx.c1.tenants.t1.system.orders.db", "orders-db");
        // The scope "orders-audit" only starts like "orders", so its region "us" must stay out of
        // t1's context.
        etcd.put("ctx.c1.tenants.t1.system.orders-audit.region", "us");
        etcd.put("ctx.c1.tenants.t2.system.shared.region", "eu");
        TenantRegistryService service =
                new TenantRegistryService(etcd.configuration("ctx", "c1"), "orders", Set.of("db"));

        TenantContext context = service.getTenantContext("t1");
        // db comes from the service scope over the shared one, and region from the shared scope.
        assertEquals(new TenantContext("t1", Map.of("db", "orders-db", "region", "eu")), context);
        assertEquals(context, service.getTenantContext("t1"));
        // The second read of t1 is served from the cache.
        assertEquals(1, service.getTenantContextCacheStats().hitCount());
        // t2 has no db key in either scope, so its context is refused.
        assertThrows(TenantRegistryException.class, () -> service.getTenantContext("t2"));
    }

    @Test
    void getAllTenantContextsLeavesOutInvalidTenantsAndFillsTheCache() throws Exception {
        etcd.put("all.c1.tenants.t1.system.shared.db", "a");
        etcd.put("all.c1.tenants.t2.system.orders.db", "b");
        etcd.put("all.c1.tenants.t3.system.shared.region", "eu");
        TenantRegistryService service =
                new TenantRegistryService(etcd.configuration("all", "c1"), "orders", Set.of("db"));

        Map<String, TenantContext> contexts = service.getAllTenantContexts();

        // t3 lacks db and is left out; t2 counts because db in the service scope satisfies the
        // mandatory key.
        assertEquals(Set.of("t1", "t2"), contexts.keySet());
        assertEquals(Map.of("db", "b"), contexts.get("t2").getKeys());
        assertEquals(contexts.get("t1"), service.getTenantContext("t1"));
        // The contexts were put into the cache directly, so reading t1 afterwards loads nothing.
        assertEquals(0, service.getTenantContextCacheStats().loadCount());
    }
}
