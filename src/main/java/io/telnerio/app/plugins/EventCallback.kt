package io.telnerio.app.plugins

/**
 * Takes a message joined from the service's chunks; a CallbackDispatcher is one.
 */
typealias EventCallback = (Any?) -> Any?
