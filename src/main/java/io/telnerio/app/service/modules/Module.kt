/*
 * Defines parts with install and uninstall hooks, and a loader that runs them. The loaded flag
 * makes a repeated load or cancel do nothing, and both methods synchronize on the loader.
 */
package io.telnerio.app.service.modules

abstract class Module {
    abstract fun onInstall()

    abstract fun onUninstall()
}

/**
 * Installs its modules on load() and uninstalls them, last first, on cancel().
 */
class ModuleLoader {
    private val modules = mutableListOf<Module>()
    private var loaded = false

    fun install(module: Module) {
        modules += module
    }

    @Synchronized
    fun load() {
        if (loaded) return
        loaded = true
        modules.forEach { it.onInstall() }
    }

    @Synchronized
    fun cancel() {
        if (!loaded) return
        loaded = false
        // Reversing the order lets each module undo its work before the modules installed ahead of
        // it.
        modules.asReversed().forEach { it.onUninstall() }
    }
}

fun moduleLoader(block: ModuleLoader.() -> Unit): ModuleLoader = ModuleLoader().apply(block)
