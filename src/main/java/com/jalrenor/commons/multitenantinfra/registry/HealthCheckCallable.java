/*
 * Checks one tenant registry endpoint by sending an HTTP GET to its "/health" path, bounded by the
 * configured connect and socket timeouts. It passes an optional trace id along as a header. A 200
 * answer returns the endpoint URL itself. Any other status throws TenantRegistryException, so a
 * caller that runs several of these can tell which endpoint answered.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.util.concurrent.Callable;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;

/** Asks one tenant registry endpoint for its health; returns the endpoint when it answers 200. */
@RequiredArgsConstructor
public class HealthCheckCallable implements Callable<Object> {

    private final HttpClient httpClient;
    private final long dialTimeoutSecs;
    private final long requestTimeoutSecs;
    private final String endpoint;
    private final String traceId;

    @Override
    public Object call() throws Exception {
        HttpGet request = new HttpGet(endpoint + "/health");
        // Both limits are whole seconds in the configuration; they are turned into the
        // milliseconds RequestConfig expects, so 5 becomes 5000.
        request.setConfig(
                RequestConfig.custom()
                        .setConnectTimeout((int) dialTimeoutSecs * 1000)
                        .setSocketTimeout((int) requestTimeoutSecs * 1000)
                        .build());
        // A null, empty or whitespace-only trace id sends no header at all.
        if (StringUtils.isNotBlank(traceId)) {
            request.setHeader("uber-trace-id", traceId);
        }
        // The handler reads only the status code, so the response body is never consumed by this
        // code.
        int status = httpClient.execute(request, response -> response.getStatusLine().getStatusCode());
        if (status != HttpStatus.SC_OK) {
            throw new TenantRegistryException(
                    String.format("Tenant registry endpoint %s answered %d", endpoint, status));
        }
        return endpoint;
    }
}
