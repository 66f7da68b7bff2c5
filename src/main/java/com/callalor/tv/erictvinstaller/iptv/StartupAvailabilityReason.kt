/*
 * Enumerates the reasons a startup availability diagnostic can carry: catalogue and index waits,
 * local, alias, candidate and provider outcomes, confirmation, context changes and pausing.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class StartupAvailabilityReason {
    WAIT_CATALOG,
    CATALOG_STALE,
    CATALOG_INCOMPLETE,
    WAIT_INDEX,
    LOCAL_BUDGET,
    LOCAL_ERROR,
    ALIASES_REQUEST,
    ALIASES_UNAVAILABLE,
    ALIASES_PARTIAL,
    CANDIDATES_PENDING,
    CANDIDATES_TRUNCATED,
    CANDIDATES_EXHAUSTED,
    PROVIDER_REQUEST,
    PROVIDER_UNAVAILABLE,
    PROVIDER_AMBIGUOUS,
    PROVIDER_CONFLICT,
    CONFIRMED,
    ABSENT_CONFIRMED,
    CONTEXT_CHANGED,
    PAUSED
}
