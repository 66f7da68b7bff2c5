package com.callalor.tv.erictvinstaller.iptv

private data class VlcSurfaceTransitionGate(
    val token: Long,
    val targets: List<VlcPlaybackSession>,
    val deadlineMs: Long
)

/** Durée de vie maximale d'une porte de transition de surface VLC. */
private const val VLC_SURFACE_TRANSITION_GATE_MAX_MS = 2_000L

/** Porte posée pendant le passage replay → direct sur la surface VLC ; nulle hors transition. */
@Volatile
private var activeVlcSurfaceTransitionGate: VlcSurfaceTransitionGate? = null

/** Vrai tant que la porte du passage replay → direct retient un nouveau lancement. */
internal fun isReplayToLiveVlcSurfaceTransitionBlockingPlaybackLaunch(): Boolean {
    val gate = activeVlcSurfaceTransitionGate
    return VlcSurfaceTransitionGatePolicy.remainingMs(
        gatePresent = gate != null,
        nowMs = android.os.SystemClock.uptimeMillis(),
        deadlineMs = gate?.deadlineMs ?: 0L,
        maxLifetimeMs = VLC_SURFACE_TRANSITION_GATE_MAX_MS
    ) > 0L
}
