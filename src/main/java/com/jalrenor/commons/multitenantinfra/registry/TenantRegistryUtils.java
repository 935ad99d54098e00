/*
 * Static helpers that read tenant registry keys from etcd and turn them into tenant ids, key names
 * and TenantContext objects. Reads go through getEtcdKeyValueFromClient and are awaited with
 * getResponseWithTimeout. The tenant id is the segment after ".tenants." in the key. A key name is
 * whatever follows the tenant's "system.{scope}." part. buildTenantContext merges the names in
 * list order and rejects a tenant that lacks any mandatory key.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.MissingMandatoryKeyException;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.options.GetOption;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class TenantRegistryUtils {

    /**
     * A fixed wait for every etcd response, separate from the configured request timeout.
     */
    private static final long RESPONSE_TIMEOUT_SECS = 10;
    private static final String TENANTS_SEGMENT = ".tenants.";

    /**
     * Only static helpers; no instances.
     */
    private TenantRegistryUtils() {
    }

    public static CompletableFuture<GetResponse> getEtcdKeyValueFromClient(
            KV kvClient, String key, boolean isPrefix, boolean keysOnly) {
        // isPrefix reads every key that starts with key; keysOnly returns keys without their
        // values.
        return kvClient.get(
                ByteSequence.from(key, UTF_8),
                GetOption.builder().isPrefix(isPrefix).withKeysOnly(keysOnly).build());
    }

    /** Waits a bounded time for the response; a time-out comes out as ExecutionException. */
    public static <T> T getResponseWithTimeout(CompletableFuture<T> response)
            throws InterruptedException, ExecutionException {
        try {
            return response.get(RESPONSE_TIMEOUT_SECS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // Turning the time-out into ExecutionException leaves callers one failure type to
            // catch beside interruption.
            throw new ExecutionException("No response from tenant registry in time", e);
        }
    }

    public static Set<String> getTenantIdsFromKeyValue(List<KeyValue> keyValues) {
        // A set, so a tenant with many keys is listed once; order is not kept.
        Set<String> tenantIds = new HashSet<>();
        for (KeyValue keyValue : keyValues) {
            tenantIds.add(getTenantId(keyValue.getKey().toString(UTF_8)));
        }
        return tenantIds;
    }

    /** The segment after "tenants." in a key such as "p.c1.tenants.t1.system.shared.db". */
    public static String getTenantId(String key) {
        // For "p.c1.tenants.t1.system.shared.db", ".tenants." starts at 4, so start is 13 and the
        // next dot is at 15, giving "t1".
        int start = key.indexOf(TENANTS_SEGMENT) + TENANTS_SEGMENT.length();
        int end = key.indexOf('.', start);
        // A key that ends right after the tenant id, such as "p.c1.tenants.t1", yields everything
        // from start.
        return end < 0 ? key.substring(start) : key.substring(start, end);
    }

    /**
     * The name of a tenant's key: what follows its "system.shared." or "system.{service}." part,
     * or null when the key has no such part.
     */
    public static String getKeyName(String keyPrefix, String cellId, String tenantId, String key) {
        String systemPrefix =
                MessageFormat.format(TenantRegistryService.BASE_PREFIX_FORMAT, keyPrefix, cellId)
                        + tenantId + ".system.";
        // The scope is the segment right after the system prefix: with "p.c1.tenants.t1.system."
        // as prefix, "p.c1.tenants.t1.system.orders.db" has its dot after "orders", so the name is
        // "db". A name may itself hold dots, so "system.shared.db.url" gives "db.url". Any scope
        // is accepted here; choosing which scopes count is left to the caller.
        int scopeEnd = key.startsWith(systemPrefix) ? key.indexOf('.', systemPrefix.length()) : -1;
        return scopeEnd < 0 ? null : key.substring(scopeEnd + 1);
    }

    /**
     * keyValues hold the shared keys first and the service's after them, so a service key
     * overrides a shared key of the same name.
     */
    public static TenantContext buildTenantContext(
            String keyPrefix,
            String cellId,
            String tenantId,
            List<KeyValue> keyValues,
            Set<String> mandatoryKeys)
            throws MissingMandatoryKeyException {
        Map<String, String> keys = new HashMap<>();
        for (KeyValue keyValue : keyValues) {
            // Keys of another tenant or without a scope give null and are skipped.
            String name = getKeyName(keyPrefix, cellId, tenantId, keyValue.getKey().toString(UTF_8));
            if (name != null) {
                // A later key of the same name overwrites an earlier one, which is how the list
                // order decides the override.
                keys.put(name, keyValue.getValue().toString(UTF_8));
            }
        }
        // A TreeSet, so the missing keys are reported in sorted order.
        Set<String> missingKeys = new TreeSet<>(mandatoryKeys);
        missingKeys.removeAll(keys.keySet());
        if (!missingKeys.isEmpty()) {
            throw new MissingMandatoryKeyException(tenantId, missingKeys);
        }
        // The context gets an unmodifiable copy, not the working map.
        return new TenantContext(tenantId, Map.copyOf(keys));
    }
}
