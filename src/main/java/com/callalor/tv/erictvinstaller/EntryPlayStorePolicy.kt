package com.callalor.tv.erictvinstaller

internal object EntryPlayStorePolicy {

    /**
     * opensPlayerDirectly and mayUseHomeRole always return opposite values for the same flag.
     */
    fun opensPlayerDirectly(playStore: Boolean = true): Boolean = playStore

    fun mayUseHomeRole(playStore: Boolean = true): Boolean = !playStore

    /**
     * Sur Play Store, le démarrage doit viser EricMax tant que la cible stockée
     * n'est pas EricMax ou n'a pas été sélectionnée.
     */
    fun startupTargetNeedsEricMax(
        storedTarget: String?,
        storedSelected: Boolean,
        ericMaxValue: String,
        playStore: Boolean = true,
    ): Boolean {
        if (!playStore) return false
        // A null stored target never equals ericMaxValue, so it always needs EricMax.
        return !storedTarget?.trim().equals(ericMaxValue, ignoreCase = true) || !storedSelected
    }

    /** Sur Play Store, le type détecté n'est enregistré que si aucun type n'est déjà stocké. */
    fun deviceTypeToRecord(
        storedType: String?,
        detectedType: String?,
        playStore: Boolean = true,
    ): String? = if (playStore && storedType.isNullOrBlank()) {
        // A blank detected type gives null, so nothing is recorded.
        detectedType?.trim()?.takeIf { it.isNotEmpty() }
    } else {
        null
    }
}
