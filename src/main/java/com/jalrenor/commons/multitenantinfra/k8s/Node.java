package com.jalrenor.commons.multitenantinfra.k8s;

import lombok.Builder;
import lombok.Value;

/** A pod of a service: its ip, and its name when it comes from an endpoint's targetRef. */
@Value
@Builder
public class Node {

    String ip;
    /**
     * Null when the ip comes from the headless service fallback; equal nodes merge in a set.
     */
    String name;
}
