/*
 * Keeps, for each tenant, the set of its counted keys. The set is seeded from one keys-only prefix
 * read and is then kept current from an etcd prefix watch. Each watch response is queued to a
 * single daemon thread. For every counted key in it, that thread works out the tenant's key names
 * before and after the change, calls the invalidator, and then checks each listener in ascending
 * priority. An added listener fires when the tenant turns valid with its extra keys, a changed
 * listener when the tenant stays valid and the key name matches one of its prefixes, and a deleted
 * listener when the tenant stops being valid. Nothing is watched until startWatch is called. Call
 * counts are kept per listener name.
 */
package com.jalrenor.commons.multitenantinfra.registry.watch;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;
import io.etcd.jetcd.watch.WatchResponse;

import java.text.MessageFormat;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Watches the keys of one cell's tenants and tells the registered listeners when a tenant is
 * added, changed or deleted. Only a tenant's shared keys and this service's keys count.
 */
@Slf4j
public class TenantRegistryKeysWatcher {

    /** keys: an added listener's additional mandatory keys, or a changed listener's key prefixes. */
    private record Listener(String name, Consumer<String> callback, Set<String> keys, int priority) {
    }

    private final String keyPrefix;
    private final String cellId;
    private final Client etcdClient;
    private final String serviceName;
    /**
     * Called with the tenant id for every counted event, before any listener, even when no
     * listener fires.
     */
    private final Consumer<String> invalidator;
    /**
     * Key names a tenant needs before any listener sees it as valid.
     */
    private final Set<String> mandatoryKeys;

    /**
     * Events are handled on this thread, in order, and not on the etcd client's own thread, so
     * that a listener may call the registry (getTenantContext) while it is told.
     */
    private final Executor eventExecutor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("tenant-registry-watch").setDaemon(true).build());
    /** Each tenant's counted keys, as the watch has seen them; used by the event thread only. */
    private final Map<String, Set<String>> tenantKeys = new HashMap<>();
    /**
     * CopyOnWriteArrayList: the event thread iterates a snapshot while register inserts into the
     * list from other threads.
     */
    private final Map<ListenerType, List<Listener>> listeners = new EnumMap<>(ListenerType.class);
    /**
     * ConcurrentHashMap values: counts are written on the event thread and copied by
     * getListenerMetrics on any thread.
     */
    private final Map<ListenerType, Map<String, Long>> listenerMetrics = new EnumMap<>(ListenerType.class);

    public TenantRegistryKeysWatcher(
            String keyPrefix,
            String cellId,
            Client etcdClient,
            String serviceName,
            Consumer<String> invalidator,
            Set<String> mandatoryKeys) {
        this.keyPrefix = keyPrefix;
        this.cellId = cellId;
        this.etcdClient = etcdClient;
        this.serviceName = serviceName;
        this.invalidator = invalidator;
        this.mandatoryKeys = mandatoryKeys;
        // Every type gets its list and count map here, so the later get(type) calls never return
        // null and the EnumMaps are not changed afterwards.
        for (ListenerType type : ListenerType.values()) {
            listeners.put(type, new CopyOnWriteArrayList<>());
            listenerMetrics.put(type, new ConcurrentHashMap<>());
        }
    }

    /**
     * Reads which tenants and keys exist now, then watches the cell's tenants from the revision
     * after that read, so that no event is missed or seen twice.
     */
    public void startWatch() throws TenantRegistryException {
        // One prefix covers every tenant of this cell; keys of other cells or prefixes are neither
        // read nor watched.
        String root = MessageFormat.format(TenantRegistryService.BASE_PREFIX_FORMAT, keyPrefix, cellId);
        GetResponse response;
        try {
            response = TenantRegistryUtils.getResponseWithTimeout(
                    TenantRegistryUtils.getEtcdKeyValueFromClient(etcdClient.getKVClient(), root, true, true));
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into a registry failure.
            Thread.currentThread().interrupt();
            throw new TenantRegistryException("Interrupted while reading tenant keys to watch", e);
        } catch (ExecutionException e) {
            throw new TenantRegistryException("Failed to read tenant keys to watch", e);
        }
        // The seeding runs on the calling thread, before the watch exists, so no event can reach
        // tenantKeys yet.
        for (KeyValue keyValue : response.getKvs()) {
            String key = keyValue.getKey().toString(UTF_8);
            if (isCounted(key)) {
                tenantKeys.computeIfAbsent(TenantRegistryUtils.getTenantId(key), id -> new HashSet<>()).add(key);
            }
        }
        // If the read was served at revision 42, the watch starts at 43: every later change
        // arrives, and nothing already in the read is replayed.
        WatchOption option =
                WatchOption.builder().isPrefix(true).withRevision(response.getHeader().getRevision() + 1).build();
        // The client's callback only queues the work. A watch error is only logged.
        etcdClient.getWatchClient().watch(ByteSequence.from(root, UTF_8), option,
                events -> eventExecutor.execute(() -> onEvents(events)),
                e -> log.warn("Tenant registry watch error", e));
        log.info("Watching tenant registry keys under {}", root);
    }

    public void registerForTenantAdded(
            String name, Consumer<String> callback, Set<String> additionalMandatoryKeys, int priority) {
        // additionalMandatoryKeys may be null, meaning no keys beyond the mandatory ones.
        register(ListenerType.TENANT_ADDED, new Listener(name, callback, additionalMandatoryKeys, priority));
    }

    public void registerForTenantChanged(
            String name, Consumer<String> callback, Set<String> keysPrefixToNotify, int priority) {
        // A null or empty prefix set means the listener hears every change.
        register(ListenerType.TENANT_CHANGED, new Listener(name, callback, keysPrefixToNotify, priority));
    }

    public void registerForTenantDeleted(String name, Consumer<String> callback, int priority) {
        // Deleted listeners have no key set; validity for them uses only the mandatory keys.
        register(ListenerType.TENANT_DELETED, new Listener(name, callback, null, priority));
    }

    /** For each listener type, the listener name to the number of times it has been called. */
    public Map<ListenerType, Map<String, Long>> getListenerMetrics() {
        // A snapshot: each count map is copied at the time of the call and cannot be changed by
        // the caller.
        Map<ListenerType, Map<String, Long>> metrics = new EnumMap<>(ListenerType.class);
        listenerMetrics.forEach((type, counts) -> metrics.put(type, Map.copyOf(counts)));
        return metrics;
    }

    /** Keeps the listeners in ascending priority; equal priorities stay in registration order. */
    private void register(ListenerType type, Listener listener) {
        List<Listener> typeListeners = listeners.get(type);
        // The lock makes the position search and the insert one step against concurrent
        // registrations of the same type.
        synchronized (typeListeners) {
            int index = 0;
            // Moves past every listener whose priority is lower or equal: with priorities [1, 5,
            // 5, 9], a new 5 goes to index 3, after both existing 5s and before 9.
            while (index < typeListeners.size() && typeListeners.get(index).priority() <= listener.priority()) {
                index++;
            }
            typeListeners.add(index, listener);
        }
        // putIfAbsent: a second listener with the same name shares the first one's counter instead
        // of resetting it.
        listenerMetrics.get(type).putIfAbsent(listener.name(), 0L);
    }

    private boolean isCounted(String key) {
        // The tenant id is taken from the key itself, then checked against that tenant's shared
        // prefix and this service's prefix.
        String tenantId = TenantRegistryUtils.getTenantId(key);
        return key.startsWith(MessageFormat.format(
                        TenantRegistryService.SYSTEM_SHARED_PREFIX_FORMAT, keyPrefix, cellId, tenantId))
                || key.startsWith(MessageFormat.format(
                        TenantRegistryService.SYSTEM_SERVICE_PREFIX_FORMAT, keyPrefix, cellId, tenantId, serviceName));
    }

    private void onEvents(WatchResponse response) {
        for (WatchEvent event : response.getEvents()) {
            String key = event.getKeyValue().getKey().toString(UTF_8);
            if (!isCounted(key)) {
                continue;
            }
            String tenantId = TenantRegistryUtils.getTenantId(key);
            // A first-seen tenant starts with an empty set, so it counts as not valid before this
            // event.
            Set<String> keys = tenantKeys.computeIfAbsent(tenantId, id -> new HashSet<>());
            // The names are taken before the change; comparing them with the names after it tells
            // added from changed from deleted.
            Set<String> namesBefore = keyNames(tenantId, keys);
            // Every event other than DELETE counts as a put. A put on a key already held leaves
            // the set unchanged, so only changed listeners can fire for it.
            if (event.getEventType() == WatchEvent.EventType.DELETE) {
                keys.remove(key);
            } else {
                keys.add(key);
            }
            Set<String> namesAfter = keyNames(tenantId, keys);
            invalidator.accept(tenantId);
            // The name of the key that changed, not the whole key, is what changed listeners'
            // prefixes are matched against.
            notifyListeners(tenantId, TenantRegistryUtils.getKeyName(keyPrefix, cellId, tenantId, key),
                    namesBefore, namesAfter);
        }
    }

    private void notifyListeners(String tenantId, String keyName, Set<String> namesBefore, Set<String> namesAfter) {
        // Validity without extra keys is worked out once and shared by the changed and deleted
        // checks.
        boolean validBefore = isValid(namesBefore, null);
        boolean validAfter = isValid(namesAfter, null);
        for (Listener listener : listeners.get(ListenerType.TENANT_ADDED)) {
            // Each listener's own extra keys decide when it fires. With mandatory {db} and a
            // listener that also needs {region}, putting db fires the other added listeners, and
            // this one fires only when region arrives. That later put can also fire changed
            // listeners in the same pass.
            if (!isValid(namesBefore, listener.keys()) && isValid(namesAfter, listener.keys())) {
                call(ListenerType.TENANT_ADDED, listener, tenantId);
            }
        }
        for (Listener listener : listeners.get(ListenerType.TENANT_CHANGED)) {
            // Both validBefore and validAfter must hold, so the put that makes a tenant valid, or
            // the delete that ends it, never counts as a change.
            if (validBefore && validAfter && (listener.keys() == null || listener.keys().isEmpty()
                    || listener.keys().stream().anyMatch(keyName::startsWith))) {
                call(ListenerType.TENANT_CHANGED, listener, tenantId);
            }
        }
        for (Listener listener : listeners.get(ListenerType.TENANT_DELETED)) {
            // Deleting a single mandatory key counts as a deletion even while other keys of the
            // tenant remain.
            if (validBefore && !validAfter) {
                call(ListenerType.TENANT_DELETED, listener, tenantId);
            }
        }
    }

    private void call(ListenerType type, Listener listener, String tenantId) {
        // The count is raised before the callback runs, so calls that throw are counted too.
        listenerMetrics.get(type).merge(listener.name(), 1L, Long::sum);
        try {
            listener.callback().accept(tenantId);
        } catch (RuntimeException e) {
            log.warn("Listener {} failed for tenant {}", listener.name(), tenantId, e);
        }
    }

    /** A tenant is valid when it has a key, every mandatory key and the listener's extra keys. */
    private boolean isValid(Set<String> names, Set<String> additionalMandatoryKeys) {
        // An empty set is never valid, so with no mandatory keys a tenant becomes valid at its
        // first counted key and stops being valid when its last one goes.
        return !names.isEmpty() && names.containsAll(mandatoryKeys)
                && (additionalMandatoryKeys == null || names.containsAll(additionalMandatoryKeys));
    }

    private Set<String> keyNames(String tenantId, Set<String> keys) {
        // A set of names, so a shared key and a service key with the same name count once.
        return keys.stream()
                .map(key -> TenantRegistryUtils.getKeyName(keyPrefix, cellId, tenantId, key))
                .collect(Collectors.toSet());
    }
}
