package com.jalrenor.commons.multitenantinfra.configuration;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * How to reach the etcd tenant registry. Durations are whole seconds; caCert, clientCert and
 * clientCertKey are file paths, used when requireSslContext is set.
 */
@Data
public class TenantRegistryClientConfiguration {

    /** Endpoint URLs, such as http://127.0.0.1:2379. */
    private List<String> endpoints = new ArrayList<>();
    private String namespace = "";
    private String username;
    private String password;
    /**
     * dialTimeoutSecs is the health check's connect timeout, and requestTimeoutSecs its socket
     * timeout; both are whole seconds.
     */
    private long dialTimeoutSecs = 5;
    private long requestTimeoutSecs = 5;
    private long retryMaxDuration = 10;
    private long keepaliveTime = 30;
    private long keepaliveTimeout = 10;
    private Integer maxInboundMessageSize;
    private Boolean waitForReady = true;
    private Boolean requireSslContext = false;
    private String caCert;
    private String clientCert;
    private String clientCertKey;
}
