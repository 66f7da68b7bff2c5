package com.callalor.tv.erictvinstaller.iptv.remote

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive

/**
 * Portée de tâches de fond nommée : l'échec d'une tâche ne touche ni la portée ni les autres
 * tâches, et [get] en refait une si elle a été annulée.
 */
class ResilientSyncScope(private val name: String) {
    private var scope: CoroutineScope? = null

    @Synchronized
    fun get(): CoroutineScope = scope?.takeIf { it.isActive } ?: CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName(name) +
            CoroutineExceptionHandler { _, t -> Log.w("EricTV.Sync", "$name : ${t.javaClass.simpleName} ${t.message}") }
    ).also { scope = it }
}
