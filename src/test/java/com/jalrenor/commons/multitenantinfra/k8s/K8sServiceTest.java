/*
 * Tests K8sService.getNodesByEndpointOrSvc against a mocked CoreV1Api, with the pod namespace
 * fixed to "ns" by a static mock. The cases assert three behaviours: nodes from several endpoints
 * merge into one set, a failed endpoint read adds nodes resolved from the fallback host name, and
 * the call throws K8sNodeDiscoveryException when no fallback resolves. Each helper stubs one
 * endpoint name's read request.
 */
package com.jalrenor.commons.multitenantinfra.k8s;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.jalrenor.commons.multitenantinfra.exception.K8sNodeDiscoveryException;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1EndpointAddress;
import io.kubernetes.client.openapi.models.V1EndpointSubset;
import io.kubernetes.client.openapi.models.V1Endpoints;
import io.kubernetes.client.openapi.models.V1ObjectReference;
import io.kubernetes.client.util.Namespaces;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

class K8sServiceTest {

    private final CoreV1Api coreApi = mock(CoreV1Api.class);
    /**
     * The service under test talks only to the mock, so each endpoint read is defined by the stubs
     * below.
     */
    private final K8sService k8sService = new K8sService(coreApi);
    private MockedStatic<Namespaces> namespaces;

    @BeforeEach
    void podNamespace() {
        // A static mock belongs to the current thread and must be closed after each test, or the
        // next mockStatic call fails.
        namespaces = mockStatic(Namespaces.class);
        namespaces.when(Namespaces::getPodNamespace).thenReturn("ns");
    }

    @AfterEach
    void closeNamespace() {
        namespaces.close();
    }

    @Test
    void nodesOfAllEndpointsMergeInOneSet() throws Exception {
        endpoints("orders", address("10.0.0.1", "pod-1"), address("10.0.0.2", "pod-2"));
        endpoints("orders-canary", address("10.0.0.2", "pod-2"));

        assertEquals(Set.of(node("10.0.0.1", "pod-1"), node("10.0.0.2", "pod-2")),
                k8sService.getNodesByEndpointOrSvc(new String[] {"orders", "orders-canary"}, null));
    }

    @Test
    void failedEndpointReadAddsTheHeadlessServiceNodes() throws Exception {
        endpoints("orders", address("10.0.0.1", "pod-1"));
        failedRead("orders-canary");

        // "localhost" is the fallback used when the "orders-canary" read fails.
        Set<Node> nodes = k8sService.getNodesByEndpointOrSvc(new String[] {"orders", "orders-canary"}, "localhost");

        assertTrue(nodes.contains(node("10.0.0.1", "pod-1")));
        // The fallback's nodes carry only an ip and no name. contains, not equals, is used so that
        // other addresses localhost may resolve to are also allowed.
        assertTrue(nodes.contains(node("127.0.0.1", null)));
    }

    @Test
    void failedEndpointReadWithoutUsableFallbackThrows() throws Exception {
        failedRead("orders");

        String[] endpointNames = {"orders"};
        // A blank fallback and a name in the ".invalid" domain, which never resolves, both leave
        // the call with no usable nodes.
        assertThrows(K8sNodeDiscoveryException.class, () -> k8sService.getNodesByEndpointOrSvc(endpointNames, " "));
        assertThrows(K8sNodeDiscoveryException.class,
                () -> k8sService.getNodesByEndpointOrSvc(endpointNames, "no-such-service.invalid"));
    }

    private void endpoints(String name, V1EndpointAddress... addresses) throws Exception {
        // The request mock is stubbed to return one subset holding the given addresses.
        CoreV1Api.APIreadNamespacedEndpointsRequest request = request(name);
        when(request.execute()).thenReturn(
                new V1Endpoints().subsets(List.of(new V1EndpointSubset().addresses(List.of(addresses)))));
    }

    private void failedRead(String name) throws Exception {
        // A 503 from the API stands for any failed read of that endpoint.
        when(request(name).execute()).thenThrow(new ApiException(503, "unavailable"));
    }

    private CoreV1Api.APIreadNamespacedEndpointsRequest request(String name) {
        CoreV1Api.APIreadNamespacedEndpointsRequest request = mock(CoreV1Api.APIreadNamespacedEndpointsRequest.class);
        // The namespace must be "ns", as the static mock returns, or the stub does not match and
        // the read returns null.
        when(coreApi.readNamespacedEndpoints(name, "ns")).thenReturn(request);
        return request;
    }

    private static V1EndpointAddress address(String ip, String podName) {
        // The targetRef's name is what the test expects as the node's name.
        return new V1EndpointAddress().ip(ip).targetRef(new V1ObjectReference().name(podName));
    }

    private static Node node(String ip, String name) {
        return Node.builder().ip(ip).name(name).build();
    }
}
