/*
 * Checked exception for failures while discovering a service's pods in Kubernetes.
 */
package com.jalrenor.commons.multitenantinfra.exception;

public class K8sNodeDiscoveryException extends Exception {

    public K8sNodeDiscoveryException(String message) {
        super(message);
    }

    public K8sNodeDiscoveryException(Throwable cause) {
        super(cause);
    }
}
