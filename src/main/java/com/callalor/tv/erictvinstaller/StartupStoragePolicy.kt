/*
 * Stateless helpers that decide whether startup work must wait for storage. They also build the
 * French log messages for deferring, resuming or retrying that work.
 */
package com.callalor.tv.erictvinstaller

object StartupStoragePolicy {
    /**
     * Only the exact state "mounted" counts; null or any other state gives false.
     */
    fun externalStorageWritable(state: String?): Boolean = state == MEDIA_MOUNTED_STATE

    fun shouldDeferCredentialProtectedInit(userUnlocked: Boolean): Boolean = !userUnlocked

    fun deferredMessage(label: String): String =
        "démarrage avant déverrouillage du stockage : « $label » différé jusqu'au déverrouillage"

    fun resumedMessage(label: String, waitedMs: Long, origin: String): String =
        "stockage déverrouillé après ${waitedMs / 1_000} s ($origin) : « $label » exécuté"

    fun storageNotReadyMessage(state: String?): String =
        "miroir : stockage externe pas encore prêt (état=${state ?: "inconnu"}), nouvel essai au prochain cycle"

    private const val MEDIA_MOUNTED_STATE = "mounted"
}
