package com.callalor.tv.erictvinstaller

/**
 * One foreground session at a time: [open] starts a new generation, [close] ends it and runs the
 * cancellations its work registered. Work of an ended generation no longer runs.
 */
internal class ForegroundNetworkPollingGate {
    private var generation = 0L
    private var active = false
    private val cancellations = LinkedHashSet<() -> Unit>()

    @Synchronized
    fun open(): Long {
        active = true
        return ++generation
    }

    fun close() {
        val cancels = synchronized(this) {
            active = false
            generation++
            cancellations.toList().also { cancellations.clear() }
        }
        cancels.forEach { runCatching(it) }
    }

    @Synchronized
    fun isSessionActive(generation: Long): Boolean = active && generation == this.generation

    @Synchronized
    fun runIfSessionActive(generation: Long, action: () -> Unit): Boolean {
        if (!isSessionActive(generation)) return false
        action()
        return true
    }

    /** Null when the session already ended; otherwise a function that unregisters [cancel]. */
    @Synchronized
    fun registerCancellation(generation: Long, cancel: () -> Unit): (() -> Unit)? {
        if (!isSessionActive(generation)) return null
        cancellations += cancel
        return { synchronized(this) { cancellations -= cancel } }
    }
}
