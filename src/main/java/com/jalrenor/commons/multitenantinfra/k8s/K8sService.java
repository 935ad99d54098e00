/*
 * Discovers cluster nodes by reading named Kubernetes Endpoints objects in the pod's own namespace
 * and turning each listed address into a Node that carries its IP and target name. An endpoint
 * lookup that fails with an API or I/O error yields null instead of throwing. Any such failure
 * makes the public method also resolve a headless service through DNS and add IP-only nodes to the
 * result.
 */
package com.jalrenor.commons.multitenantinfra.k8s;

import com.jalrenor.commons.multitenantinfra.exception.K8sNodeDiscoveryException;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1EndpointSubset;
import io.kubernetes.client.openapi.models.V1Endpoints;
import io.kubernetes.client.util.ClientBuilder;
import io.kubernetes.client.util.Namespaces;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;

@Slf4j
public class K8sService {

    private final CoreV1Api coreAPI;

    public K8sService(CoreV1Api coreAPI) {
        this.coreAPI = coreAPI;
    }

    @SneakyThrows
    public K8sService() {
        // Builds the client from the in-cluster configuration; @SneakyThrows lets a checked
        // IOException from build() escape this constructor unchecked.
        this.coreAPI = new CoreV1Api(ClientBuilder.cluster().build());
    }

    public Set<Node> getNodesByEndpointOrSvc(String[] endpointNames,String fallbackHeadlessSvc)
            throws K8sNodeDiscoveryException {
        Set<Node> allNodes = new HashSet<>();
        // Set once any endpoint read fails; an endpoint that is read successfully but lists no
        // addresses contributes an empty set and does not count as a failure.
        boolean failedToFetchEndpoints = false;
        for (String endpointName : endpointNames) {
            Set<Node> nodes = getNodesFromEndpoints(endpointName);
            if (nodes == null) {
                failedToFetchEndpoints = true;
            } else {
                allNodes.addAll(nodes);
            }
        }

        // The fallback adds to the nodes from endpoints that did succeed rather than replacing
        // them; with endpoints a and b where only b fails, the result holds a's nodes plus every
        // resolved address. An empty endpointNames array returns an empty set without any DNS
        // lookup.
        if (failedToFetchEndpoints){
            allNodes.addAll(getNodesFromSvc(fallbackHeadlessSvc));
        }
        return allNodes;
    }

    /**
     * Returns null rather than an empty set to mark a failed API call, so the caller can tell
     * failure apart from an empty endpoint.
     */
    private Set<Node> getNodesFromEndpoints(String endpointName) {
        Set<Node> nodes = null;
        try {
            V1Endpoints endpoints = coreAPI.
                    readNamespacedEndpoints(endpointName, Namespaces.getPodNamespace()).execute();
            nodes = convertEndpointsToNodes(endpoints);
        }catch(ApiException e){
            log.warn("K8s API Unavailable : ",e);
        }catch(IOException e){
            log.warn("K8s API Network error : ",e);
        }
        return nodes;
    }

    private Set<Node> getNodesFromSvc(String fallbackHeadlessSvc) throws K8sNodeDiscoveryException {
        if (StringUtils.isBlank(fallbackHeadlessSvc)){
            throw new K8sNodeDiscoveryException("Failed to get endpoint and no fallback svc provided");
        }
        try {
            InetAddress[] addresses = InetAddress.getAllByName(fallbackHeadlessSvc);
            return Arrays.stream(addresses).map(inetAddress -> Node.builder()
                            .ip(inetAddress.getHostAddress())
                            .build())
                    .collect(Collectors.toSet());
        } catch (UnknownHostException e) {
            throw new K8sNodeDiscoveryException(e);
        }
    }

    /**
     * Subsets and each address's target reference must be present, otherwise
     * Objects.requireNonNull throws NullPointerException; subsets whose address list is null are
     * skipped.
     */
    private Set<Node> convertEndpointsToNodes(V1Endpoints endpoints) {
        return Objects.requireNonNull(endpoints.getSubsets())
                .stream()
                .map(V1EndpointSubset::getAddresses)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(address -> Node.builder().
                        ip(address.getIp()).
                        name(Objects.requireNonNull(address.getTargetRef()).getName()).
                        build()).
                                collect(Collectors.toSet());
    }}
