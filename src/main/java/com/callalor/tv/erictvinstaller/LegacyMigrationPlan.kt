package com.callalor.tv.erictvinstaller

data class LegacyMigrationPlan(
    /** Écrire le mode DNS explicite « intégré » dans les préférences internes. */
    val writeIntegrated: Boolean,
    /** Annuler les anciens jobs et alarmes. */
    val cancelScheduled: Boolean,
    val jobIds: List<Int>,
    val alarmRequestCodes: List<Int>,
    /** Ancien mode lu (diagnostic). */
    val previousMode: String?,
) {
    /**
     * True only when both steps are off, which happens once the marker is set.
     */
    val nothingToDo: Boolean get() = !writeIntegrated && !cancelScheduled
}
