/*
 * Serves per-tenant configuration for one cell of an etcd-backed tenant registry. When multi
 * tenancy is disabled the object holds no client, watcher, HTTP client or cache. When it is
 * enabled, the constructor builds the etcd client and a cache that loads a TenantContext from each
 * tenant's shared and service-specific key prefixes on first access. It also starts a key watcher
 * that evicts cache entries through invalidate. getAllTenantContexts lists the tenants and
 * bulk-writes their contexts into the same cache, isReady probes the registry's HTTP endpoints,
 * and listener registration is passed on to the watcher.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import static org.jalrenor.common.ArgUtils.requireNonNull;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.configuration.TenantRegistryClientConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.MissingMandatoryKeyException;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.watch.ListenerType;
import com.jalrenor.commons.multitenantinfra.registry.watch.TenantRegistryKeysWatcher;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.ClientBuilder;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.kv.GetResponse;
import io.grpc.netty.GrpcSslContexts;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.Solver;
import org.slf4j.MDC;

/**
 * Entry point for multi tenancy implementation - this is the class you provide to services.
 * Provide access to Tenant Aware objects (for a single cell).
 */
@Slf4j
public class TenantRegistryService {

    /**
     * Key prefixes are filled in with MessageFormat; with key prefix p, cell c, tenant t and
     * service s they become p.c.tenants.t.system.shared. and p.c.tenants.t.system.s., and the base
     * prefix p.c.tenants. covers every tenant in the cell.
     */
    public static final String SYSTEM_SHARED_PREFIX_FORMAT =
            "{0}.{1}.tenants.{2}.system.shared.";
    public static final String SYSTEM_SERVICE_PREFIX_FORMAT =
            "{0}.{1}.tenants.{2}.system.{3}.";
    public static final String BASE_PREFIX_FORMAT =
            "{0}.{1}.tenants.";

    private final static String CLIENT_NOT_INITIALIZED_ERROR = "Multi tenant must be enabled in order to init client.";
    private final static String MULTI_TENANT_DISABLED_ERROR = "Multi tenant must be enabled";

    /**
     * Priority used by the registration overloads that take no explicit priority.
     */
    public static final int DEFAULT_LISTENER_PRIORITY = 100;
    public static final int DB_MIGRATION_PRIORITY = 10;

    private final MultiTenantConfiguration multiTenantConfiguration;
    private final Client etcdClient;
    private final TenantRegistryKeysWatcher keyWatcher;

    private final HttpClient httpClient;

    /**
     * Keys a tenant's registry entries must contain before its context is built; passed both to
     * the watcher and to TenantRegistryUtils.buildTenantContext.
     */
    private final Set<String> mandatoryKeysForContext;
    private final String serviceName;
    /**
     * Keyed by tenant id; entries expire ten minutes after last access and are also evicted by the
     * key watcher through invalidate.
     */
    private final LoadingCache<String, TenantContext> tenantContextCache;

    /**
     * Creates a new tenant registry service instance if multitenancy enabled
     *
     * @param multiTenantConfiguration configuration
     * @param serviceName servicename
     * @param additionalMandatoryKeysForContext mandatory tenant registry keys;
     *                                          services might add to those to have the tenant considered valid
     * @throws TenantRegistryException If the tenant registry client could not be created
     */
    public TenantRegistryService(
            MultiTenantConfiguration multiTenantConfiguration,
            String serviceName,
            Set<String> additionalMandatoryKeysForContext)
            throws TenantRegistryException {
        this(multiTenantConfiguration, HttpClients::createMinimal, serviceName, additionalMandatoryKeysForContext);

    }

    /**
     * Creates a new tenant registry service instance if multitenancy enabled
     *
     * @param multiTenantConfiguration configuration
     * @param httpClientSupplier tenant registry API http client
     * @param serviceName servicename
     * @param additionalMandatoryKeysForContext mandatory tenant registry keys;
     *                                          services might add to those to have the tenant considered valid
     * @throws TenantRegistryException If the tenant registry client could not be created
     */
    public TenantRegistryService(
            MultiTenantConfiguration multiTenantConfiguration,
            Supplier<HttpClient> httpClientSupplier,
            String serviceName,
            Set<String> additionalMandatoryKeysForContext)
            throws TenantRegistryException {
        this.multiTenantConfiguration = multiTenantConfiguration;
        this.serviceName = serviceName;
        // A null set becomes an empty immutable set, so later code can pass it on without null
        // checks.
        this.mandatoryKeysForContext =
                additionalMandatoryKeysForContext != null ? additionalMandatoryKeysForContext : Set.of();

        // Disabled mode stops here. Each final field must still be assigned on this path, and the
        // methods that need these fields test them with requireNonNull or a null check.
        if (!multiTenantConfiguration.getEnabled()) {
            this.etcdClient = null;
            this.keyWatcher = null;
            this.httpClient = null;
            this.tenantContextCache = null;
            return;
        }

        try {
            this.etcdClient = getClient(multiTenantConfiguration);
        } catch (SSLException e) {
            throw new TenantRegistryException("Failed to create etcd client ", e);
        }

        this.httpClient = httpClientSupplier.get();

        // recordStats gives getTenantContextCacheStats real counts; the loader runs only on a
        // miss, after expiry or after invalidation.
        this.tenantContextCache =
                CacheBuilder.newBuilder()
                        .expireAfterAccess(10, TimeUnit.MINUTES)
                        .recordStats()
                        .build(
                                new CacheLoader<>() {
                                    @Override
                                    public @NonNull TenantContext load(@NonNull String tenantId)
                                            throws TenantRegistryException {
                                        return buildTenantContextForId(
                                                multiTenantConfiguration.getKeyPrefix(),
                                                multiTenantConfiguration.getCellId(),
                                                tenantId);
                                    }
                                });

        // The cache must be built before this point, because the method reference
        // this.tenantContextCache::invalidate evaluates the field at once and would throw
        // NullPointerException if it were still null.
        this.keyWatcher =
                new TenantRegistryKeysWatcher(
                        multiTenantConfiguration.getKeyPrefix(),
                        multiTenantConfiguration.getCellId(),
                        this.etcdClient,
                        this.serviceName,
                        this.tenantContextCache::invalidate,
                        this.mandatoryKeysForContext);
        // Watching begins before the constructor returns, so cache invalidation is active as soon
        // as the instance is usable.
        this.keyWatcher.startWatch();
    }

    /**
     * Returns true when multi tenancy is disabled and false when no endpoints are configured.
     * Otherwise it builds one HealthCheckCallable per endpoint, passing the current trace id from
     * the MDC, and hands them all to a Solver.
     */
    public boolean isReady() {
        if (!multiTenantConfiguration.getEnabled()) {
            return true;
        }
        requireNonNull(httpClient, CLIENT_NOT_INITIALIZED_ERROR);
        TenantRegistryClientConfiguration config =
                multiTenantConfiguration.getTenantRegistryClientConfiguration();
        if (config.getEndpoints().isEmpty()) {
            log.warn("No tenant registry endpoints in configuration");
            return false;
        }
        long timeoutSecs = config.getRequestTimeoutSecs();
        List<HealthCheckCallable> callables =
                config.getEndpoints().stream()
                        .map(
                                e ->
                                        new HealthCheckCallable(
                                                httpClient,
                                                config.getDialTimeoutSecs(),
                                                timeoutSecs,
                                                e,
                                                MDC.get("uber-trace-id")))
                        .toList();
        Solver solver = ExecutionUtils.newSolver();
        // The overall wait is three times the per-request timeout, so a 5 second request timeout
        // gives 15 seconds; readiness is true only if the solver returns a present result.
        Optional<Object> firstSuccessfulEndpoint =
                solver.solve(callables, Duration.ofSeconds(3L * timeoutSecs));
        return firstSuccessfulEndpoint.isPresent();
    }

    /** Get list of tenant ids.
     * @throws TenantRegistryException if the etcd basic query fails.*/
    public Set<String> getAllTenantIds() throws TenantRegistryException {
        String keyPrefix = multiTenantConfiguration.getKeyPrefix();
        String cellId = multiTenantConfiguration.getCellId();

        log.debug("Get all tenant ids for cell: {}", cellId);
        try {
            requireNonNull(etcdClient, CLIENT_NOT_INITIALIZED_ERROR);
            // A single read under the base prefix spans every tenant's keys, and
            // TenantRegistryUtils reduces the returned keys to a set of tenant ids.
            CompletableFuture<GetResponse> keysOnlyResponse =
                    TenantRegistryUtils.getEtcdKeyValueFromClient(
                            etcdClient.getKVClient(),
                            MessageFormat.format(BASE_PREFIX_FORMAT, keyPrefix, cellId),
                            true,
                            true);

            GetResponse getResponse = TenantRegistryUtils.getResponseWithTimeout(keysOnlyResponse);
            List<KeyValue> keysOnlyNoValue = getResponse.getKvs();
            Set<String> tenantIds = TenantRegistryUtils.getTenantIdsFromKeyValue(keysOnlyNoValue);
            log.debug("For tenant cell: {}, found tenantIds: {}", cellId, tenantIds);
            return tenantIds;
        } catch (InterruptedException e) {
            log.warn("Interrupted while getting response from tenant registry", e);
            Thread.currentThread().interrupt();
            return Collections.emptySet();
        } catch (ExecutionException e) {
            throw new TenantRegistryException(e);
        }
    }

    /**
     * A cache miss runs buildTenantContextForId. Guava wraps checked loader exceptions in
     * ExecutionException, and the cause is rewrapped so callers get a TenantRegistryException;
     * unchecked loader failures arrive as UncheckedExecutionException, which this catch does not
     * handle.
     */
    public TenantContext getTenantContext(String tenantId) throws TenantRegistryException {
        try {
            requireNonNull(tenantContextCache, MULTI_TENANT_DISABLED_ERROR);
            return tenantContextCache.get(tenantId);
        } catch (ExecutionException e) {
            throw new TenantRegistryException(e.getCause());
        }
    }

    /**
     * Reads each tenant's keys straight from etcd instead of through the cache, then writes every
     * context that built successfully into the cache at the end, refreshing those entries.
     */
    public Map<String, TenantContext> getAllTenantContexts() throws TenantRegistryException {
        String keyPrefix = multiTenantConfiguration.getKeyPrefix();
        String cellId = this.multiTenantConfiguration.getCellId();

        log.info("Getting all tenants under cellId [{}]", cellId);

        Map<String, TenantContext> tenantContextMap = new HashMap<>();
        for (String tenantId : this.getAllTenantIds()) {
            List<KeyValue> keyVals;
            try {
                requireNonNull(etcdClient, CLIENT_NOT_INITIALIZED_ERROR);
                // Both reads are issued before either is awaited, so the shared and
                // service-specific requests can be in flight together.
                CompletableFuture<GetResponse> sharedKeyValResponse =
                        TenantRegistryUtils.getEtcdKeyValueFromClient(
                                etcdClient.getKVClient(),
                                MessageFormat.format(
                                        SYSTEM_SHARED_PREFIX_FORMAT, keyPrefix, cellId, tenantId),
                                true,
                                false);

                CompletableFuture<GetResponse> serviceKeyValResponse =
                        TenantRegistryUtils.getEtcdKeyValueFromClient(
                                etcdClient.getKVClient(),
                                MessageFormat.format(
                                        SYSTEM_SERVICE_PREFIX_FORMAT,
                                        keyPrefix,
                                        cellId,
                                        tenantId,
                                        serviceName),
                                true,
                                false);

                GetResponse sharedResponse =
                        TenantRegistryUtils.getResponseWithTimeout(sharedKeyValResponse);
                GetResponse serviceResponse =
                        TenantRegistryUtils.getResponseWithTimeout(serviceKeyValResponse);
                keyVals = sharedResponse.getKvs();
                // Service-specific keys are appended after the shared ones, and the combined list
                // goes to buildTenantContext.
                keyVals.addAll(serviceResponse.getKvs());
            } catch (InterruptedException e) {
                // An interrupt skips only this tenant: the flag is restored and the loop goes on,
                // so the result can be partial. An ExecutionException for any tenant aborts the
                // whole call before anything is cached.
                log.warn("Interrupted while building tenant context for tenantid {}", tenantId, e);
                Thread.currentThread().interrupt();
                continue;
            } catch (ExecutionException e) {
                throw new TenantRegistryException(e);
            }
            try {
                TenantContext tenantContext =
                        TenantRegistryUtils.buildTenantContext(
                                keyPrefix, cellId, tenantId, keyVals, mandatoryKeysForContext);
                tenantContextMap.put(tenantId, tenantContext);
            } catch (MissingMandatoryKeyException e) {
                // A tenant lacking a mandatory key is left out of both the returned map and the
                // cache instead of failing the call.
                log.info("Ignoring tenant {} because of missing mandatory keys", tenantId);
            }
        }

        tenantContextCache.putAll(tenantContextMap);
        return tenantContextMap;
    }

    public void registerForTenantAdded(
            @NonNull String name,
            @NonNull Consumer<String> callback,
            Set<String> additionalMandatoryKeys) {
        // The overloads without a priority delegate with DEFAULT_LISTENER_PRIORITY.
        registerForTenantAdded(name, callback, additionalMandatoryKeys, DEFAULT_LISTENER_PRIORITY);
    }

    public void registerForTenantChanged(
            @NonNull String name,
            @NonNull Consumer<String> callback,
            Set<String> keysPrefixToNotify) {
        registerForTenantChanged(
                name, callback, keysPrefixToNotify, DEFAULT_LISTENER_PRIORITY);
    }

    public void registerForTenantDeleted(@NonNull String name, @NonNull Consumer<String> callback) {
        registerForTenantDeleted(name, callback, DEFAULT_LISTENER_PRIORITY);
    }

    public void registerForTenantAdded(
            @NonNull String name,
            @NonNull Consumer<String> callback,
            Set<String> additionalMandatoryKeys,
            int priority) {
        // With multi tenancy disabled there is no watcher, and registration does nothing instead
        // of failing, unlike the metrics and cache-stats getters.
        if (this.keyWatcher != null) {
            this.keyWatcher.registerForTenantAdded(name, callback, additionalMandatoryKeys, priority);
        }
    }

    public void registerForTenantChanged(
            @NonNull String name,
            @NonNull Consumer<String> callback,
            Set<String> keysPrefixToNotify,
            int priority) {
        if (this.keyWatcher != null) {
            this.keyWatcher.registerForTenantChanged(name, callback, keysPrefixToNotify, priority);
        }
    }

    public void registerForTenantDeleted(
            @NonNull String name, @NonNull Consumer<String> callback, int priority) {
        if (this.keyWatcher != null) {
            this.keyWatcher.registerForTenantDeleted(name, callback, priority);
        }
    }

    public Map<ListenerType, Map<String, Long>> getWatchListenerMetrics() {
        requireNonNull(keyWatcher, MULTI_TENANT_DISABLED_ERROR);
        return this.keyWatcher.getListenerMetrics();
    }

    public CacheStats getTenantContextCacheStats() {
        requireNonNull(tenantContextCache, MULTI_TENANT_DISABLED_ERROR);
        return tenantContextCache.stats();
    }

    /**
     * Cache loader body. It reads this tenant's shared prefix and this service's prefix, then
     * merges the two key lists and builds the context, which checks mandatoryKeysForContext.
     */
    private TenantContext buildTenantContextForId(String keyPrefix, String cellId, String tenantId)
            throws TenantRegistryException {
        log.debug("Build tenant context for tenant cell: {}, tenant id: {}", cellId, tenantId);
        requireNonNull(etcdClient, CLIENT_NOT_INITIALIZED_ERROR);

        CompletableFuture<GetResponse> sharedKeyValResponse =
                TenantRegistryUtils.getEtcdKeyValueFromClient(
                        etcdClient.getKVClient(),
                        MessageFormat.format(
                                SYSTEM_SHARED_PREFIX_FORMAT, keyPrefix, cellId, tenantId),
                        true,
                        false);

        CompletableFuture<GetResponse> serviceKeyValResponse =
                TenantRegistryUtils.getEtcdKeyValueFromClient(
                        etcdClient.getKVClient(),
                        MessageFormat.format(
                                SYSTEM_SERVICE_PREFIX_FORMAT,
                                keyPrefix,
                                cellId,
                                tenantId,
                                serviceName),
                        true,
                        false);

        try {
            GetResponse sharedResponse =
                    TenantRegistryUtils.getResponseWithTimeout(sharedKeyValResponse);
            GetResponse serviceResponse =
                    TenantRegistryUtils.getResponseWithTimeout(serviceKeyValResponse);
            List<KeyValue> kvs = sharedResponse.getKvs();
            kvs.addAll(serviceResponse.getKvs());
            return TenantRegistryUtils.buildTenantContext(
                    keyPrefix, cellId, tenantId, kvs, mandatoryKeysForContext);
        } catch (InterruptedException e) {
            // Unlike getAllTenantIds, an interrupt here is turned into an exception after the flag
            // is restored, since a cache loader must return a context or throw.
            log.warn("Interrupted while building TenantContext for tenantid {}", tenantId, e);
            Thread.currentThread().interrupt();
            throw new TenantRegistryException(
                    String.format(
                            "Tenant id: %s failed to retrieve keys from registry due to interruption",
                            tenantId));
        } catch (ExecutionException e) {
            throw new TenantRegistryException(e);
        }
    }

    private Client getClient(MultiTenantConfiguration multiTenantConfiguration) throws SSLException {
        TenantRegistryClientConfiguration tenantRegistryClientConfiguration =
                multiTenantConfiguration.getTenantRegistryClientConfiguration();

        String username = tenantRegistryClientConfiguration.getUsername();
        String password = tenantRegistryClientConfiguration.getPassword();
        // The retry limit, connect timeout, keepalive time and keepalive timeout come from
        // configuration as whole seconds through Duration.ofSeconds.
        ClientBuilder clientBuilder =
                Client.builder()
                        .endpoints(
                                tenantRegistryClientConfiguration.getEndpoints().toArray(new String[0]))
                        .namespace(
                                ByteSequence.from(
                                        tenantRegistryClientConfiguration.getNamespace().getBytes()))
                        .waitForReady(tenantRegistryClientConfiguration.getWaitForReady())
                        .retryMaxDuration(
                                Duration.ofSeconds(tenantRegistryClientConfiguration.getRetryMaxDuration()))
                        .connectTimeout(
                                Duration.ofSeconds(tenantRegistryClientConfiguration.getDialTimeoutSecs()))
                        .keepaliveTime(
                                Duration.ofSeconds(tenantRegistryClientConfiguration.getKeepaliveTime()))
                        .maxInboundMessageSize(
                                tenantRegistryClientConfiguration.getMaxInboundMessageSize())
                        .keepaliveTimeout(
                                Duration.ofSeconds(tenantRegistryClientConfiguration.getKeepaliveTimeout()));

        // Credentials are set only when both username and password are non-blank; otherwise the
        // client is built without a user or password.
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            clientBuilder
                    .user(ByteSequence.from(username.getBytes()))
                    .password(ByteSequence.from(password.getBytes()));
        }

        // With SSL required, the CA certificate file is the trust root and the client certificate
        // and key files form the client identity; a failing build() throws SSLException, which the
        // constructor wraps in TenantRegistryException.
        if (tenantRegistryClientConfiguration.getRequireSslContext()) {
            log.info("Connect to tenant registry using ssl context");
            SslContextBuilder sslContextForClientBuilder =
                    GrpcSslContexts.forClient()
                            .trustManager(new File(tenantRegistryClientConfiguration.getCaCert()))
                            .keyManager(
                                    new File(tenantRegistryClientConfiguration.getClientCert()),
                                    new File(tenantRegistryClientConfiguration.getClientCertKey()))
                            .sessionTimeout(2000);
            clientBuilder.sslContext(sslContextForClientBuilder.build());
        }
        return clientBuilder.build();
    }
}
