/*
 * Builds a queue of playback scope migrations for one remote identity, advances it one verified
 * target at a time, and converts between scope names and user room database file names. Retries
 * between attempts are spaced by a doubling delay.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

internal const val LEGACY_ROOT_USER_ROOM_SCOPE = "__legacy_root_user_room__"
/**
 * Both scopes are trimmed, and a target with either side blank is dropped by returning null.
 */
private fun PlaybackScopeMigrationTarget.normalizedOrNull(): PlaybackScopeMigrationTarget? {
    val db = databaseScope.trim()
    val remote = remoteScope.trim()
    return if (db.isNotBlank() && remote.isNotBlank()) PlaybackScopeMigrationTarget(db, remote) else null
}
internal fun preparePlaybackScopeMigrationQueue(
    stored: PlaybackScopeMigrationQueue,
    remoteIdentity: String,
    discovered: Collection<PlaybackScopeMigrationTarget>,
    activeScope: String,
): PlaybackScopeMigrationQueue {
    val normalizedIdentity = remoteIdentity.trim()
    // A blank identity yields a queue built from default arguments, so no stored pending or
    // completed target is carried over.
    if (normalizedIdentity.isBlank()) return PlaybackScopeMigrationQueue()
    // L'état mémorisé n'est repris que pour la même identité distante.
    val sameIdentity = stored.remoteIdentity.trim() == normalizedIdentity
    val completed = if (sameIdentity) {
        stored.completed.mapNotNullTo(mutableSetOf()) { it.normalizedOrNull() }
    } else mutableSetOf()
    val carriedPending = if (sameIdentity) {
        stored.pending.mapNotNull { it.normalizedOrNull() }
    } else emptyList()
    val currentDiscovered = discovered
        .mapNotNull { it.normalizedOrNull() }
        .distinct()
        .sortedWith(compareBy({ it.remoteScope }, { it.databaseScope }))
    // Carried entries come before discovered ones, and distinct keeps the first occurrence, so a
    // target that is both stored and rediscovered keeps its stored position.
    val pending = (carriedPending + currentDiscovered)
        .distinct()
        .filterNot { it in completed }
    val activeScopeName = activeScope.trim()
    // Le scope actif passe en tête : d'abord la base du même scope, puis les autres bases de ce scope distant.
    val orderedPending = pending.filter {
        it.remoteScope == activeScopeName && it.databaseScope == activeScopeName
    } + pending.filter {
        it.remoteScope == activeScopeName && it.databaseScope != activeScopeName
    } + pending.filter {
        it.remoteScope != activeScopeName
    }
    return PlaybackScopeMigrationQueue(
        remoteIdentity = normalizedIdentity,
        pending = orderedPending,
        completed = completed,
    )
}
internal fun recordPlaybackScopeMigrationAttempt(
    queue: PlaybackScopeMigrationQueue,
    target: PlaybackScopeMigrationTarget,
    acknowledgedAndVerified: Boolean,
): PlaybackScopeMigrationQueue {
    val normalized = target.normalizedOrNull() ?: return queue
    // A failed or unverified attempt, or a target that is not pending, returns the same queue
    // unchanged.
    if (!acknowledgedAndVerified || normalized !in queue.pending) return queue
    return queue.copy(
        pending = queue.pending.filterNot { it == normalized },
        completed = queue.completed + normalized,
    )
}
/**
 * A blank identity never counts as complete, even with nothing pending.
 */
internal fun isPlaybackScopeMigrationComplete(queue: PlaybackScopeMigrationQueue): Boolean =
    queue.remoteIdentity.isNotBlank() && queue.pending.isEmpty()
// Délai doublé à chaque tentative, borné entre le délai initial et le maximum.
internal fun nextPlaybackScopeMigrationRetryDelayMs(
    currentDelayMs: Long,
    initialDelayMs: Long = 5_000L,
    maximumDelayMs: Long = 60_000L,
): Long {
    val initial = initialDelayMs.coerceAtLeast(1L)
    val maximum = maximumDelayMs.coerceAtLeast(initial)
    val current = currentDelayMs.coerceIn(initial, maximum)
    // With the defaults, 0 is raised to 5000 and doubles to 10000, and 20000 gives 40000. 40000 is
    // more than half of 60000, so it goes straight to 60000 rather than doubling past the maximum.
    return if (current >= maximum || current > maximum / 2L) maximum else (current * 2L)
}
/**
 * Null, blank and the legacy root marker all map to the root file. Other scopes are trimmed, and
 * every character outside letters, digits and underscore is replaced, so "tv-1" becomes
 * user_room_tv_1.db.
 */
internal fun userRoomDatabaseNameForScope(scope: String?): String = when {
    scope == LEGACY_ROOT_USER_ROOM_SCOPE -> "user_room.db"
    scope?.trim().isNullOrBlank() -> "user_room.db"
    else -> "user_room_${scope!!.trim().replace(Regex("[^a-zA-Z0-9_]"), "_")}.db"
}
internal fun scopeFromUserRoomDatabaseName(
    databaseName: String,
    knownScopes: Collection<String>,
): String? {
    val normalizedName = databaseName.trim()
    if (normalizedName == "user_room.db") return LEGACY_ROOT_USER_ROOM_SCOPE
    if (!normalizedName.startsWith("user_room_") || !normalizedName.endsWith(".db")) return null
    // user_room_tv_1.db returns "tv-1" when that scope is known, and otherwise the sanitized
    // "tv_1", because the replacement cannot be reversed.
    val sanitizedRemainder = normalizedName
        .removePrefix("user_room_")
        .removeSuffix(".db")
        .trim()
    if (sanitizedRemainder.isBlank()) return null
    // Un scope connu dont le nom assaini correspond l'emporte sur le reste du nom de fichier.
    return knownScopes
        .asSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .firstOrNull { userRoomDatabaseNameForScope(it) == normalizedName }
        ?: sanitizedRemainder
}
