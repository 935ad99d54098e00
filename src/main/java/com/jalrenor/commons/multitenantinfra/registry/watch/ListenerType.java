/*
 * The three tenant changes a watcher's listeners can register for.
 */
package com.jalrenor.commons.multitenantinfra.registry.watch;

public enum ListenerType {
    TENANT_ADDED,
    TENANT_CHANGED,
    TENANT_DELETED
}
