package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Scope indépendant de la composition pour les opérations longues ; les
 * exceptions non gérées y sont ignorées.
 */
object AppLongRunningActionScope {
    private val handler = CoroutineExceptionHandler { _, _ -> }

    /**
     * SupervisorJob keeps one failure from cancelling sibling jobs. Main.immediate skips
     * re-dispatch when already on the main thread.
     */
    val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + handler)
}
