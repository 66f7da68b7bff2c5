package com.callalor.tv.erictvinstaller.iptv

/**
 * Puhdas Kotlin-logiikka, joka päivittää UI:n soitinpeiliä VLC-tapahtumista
 * ja natiivilukemista sekä päättää, milloin natiivikomennot jonotetaan.
 */
object VlcUiReadPolicy {

    /** Tuntematon aika tai pituus millisekunteina. */
    const val UNKNOWN_MS: Long = -1L

    /** Ajoitusleimojen nimet, jotka merkitsevät natiivia pysäytyskutsua. */
    val NATIVE_STOP_STAMPS: Set<String> = setOf(
        "play_inline_stop",
        "stop",
        "prestop",
        "teardown",
    )

    enum class PlayerEvent {
        OPENING,
        PLAYING,
        PAUSED,
        STOPPED,
        END_REACHED,
        ERROR,
        TIME_CHANGED,
        LENGTH_CHANGED,
    }

    enum class Phase {
        UNKNOWN,
        IDLE,
        OPENING,
        PLAYING,
        PAUSED,
        STOPPED,
        ENDED,
        ERROR,
    }

    /** UI:n peilikuva soittimen tilasta. */
    data class Mirror(
        val isPlaying: Boolean,
        val timeMs: Long,
        val lengthMs: Long,
        val phase: Phase = Phase.UNKNOWN,
    ) {
        companion object {
            val UNKNOWN: Mirror = Mirror(false, -1L, -1L, Phase.UNKNOWN)
            val STOPPED: Mirror = Mirror(false, -1L, -1L, Phase.STOPPED)
        }
    }

    /** Leimat, jotka eivät ala "wait_", pitävät soittimen lukkoa. */
    fun stampHoldsPlayerLock(stampName: String): Boolean =
        !stampName.startsWith("wait_")

    /**
     * This requires an exact match, so a name such as "wait_stop" is not a native stop.
     */
    fun stampIsNativeStop(stampName: String): Boolean =
        stampName in NATIVE_STOP_STAMPS

    /**
     * Only the stamp name is checked, and the Long is ignored. An empty iterable gives false.
     */
    fun anyStampHoldsPlayerLock(stamps: Iterable<Pair<String, Long>>): Boolean =
        stamps.any { (k, _) -> stampHoldsPlayerLock(k) }

    fun anyStampIsNativeStop(stamps: Iterable<Pair<String, Long>>): Boolean =
        stamps.any { (k, _) -> stampIsNativeStop(k) }

    /**
     * Päivittää [mirror]in tapahtuman [event] ja sen argumentin [argMs] mukaan.
     * Kun [nativeStopInFlight] on tosi, vain [PlayerEvent.STOPPED] muuttaa peiliä.
     * Palauttaa saman olion, jos tila ei muutu.
     */
    fun afterEvent(
        mirror: Mirror,
        event: PlayerEvent,
        argMs: Long,
        nativeStopInFlight: Boolean,
    ): Mirror {
        // While a native stop is in flight, every event but STOPPED is dropped, so late PLAYING or
        // TIME_CHANGED events cannot revive a mirror that is being stopped.
        if (nativeStopInFlight && event != PlayerEvent.STOPPED) return mirror
        val next = when (event) {
            PlayerEvent.OPENING ->
                mirror.copy(isPlaying = false, phase = Phase.OPENING)
            PlayerEvent.PLAYING ->
                mirror.copy(isPlaying = true, phase = Phase.PLAYING)
            PlayerEvent.PAUSED ->
                mirror.copy(isPlaying = false, phase = Phase.PAUSED)
            // STOPPED discards time and length, resetting both to -1 (UNKNOWN_MS).
            PlayerEvent.STOPPED ->
                Mirror.STOPPED
            PlayerEvent.END_REACHED ->
                mirror.copy(isPlaying = false, phase = Phase.ENDED)
            PlayerEvent.ERROR ->
                mirror.copy(isPlaying = false, phase = Phase.ERROR)
            // Time and length events keep isPlaying and phase unchanged, and argMs is stored as
            // given, including -1.
            PlayerEvent.TIME_CHANGED ->
                mirror.copy(timeMs = argMs)
            PlayerEvent.LENGTH_CHANGED ->
                mirror.copy(lengthMs = argMs)
        }
        // Returning the same instance when nothing changed lets callers detect a no-op by identity
        // rather than comparing fields.
        return if (next == mirror) mirror else next
    }

    /** Vaiheet, joissa soitin ei voi olla toistossa. */
    fun phaseExcludesPlaying(phase: Phase): Boolean =
        phase == Phase.STOPPED || phase == Phase.ENDED || phase == Phase.ERROR

    /**
     * Muodostaa peilin natiivilukemista. Palauttaa saman olion, jos tila ei muutu.
     */
    fun afterProbe(
        mirror: Mirror,
        isPlaying: Boolean,
        timeMs: Long,
        lengthMs: Long,
        phase: Phase,
    ): Mirror {
        // Vaihe ohittaa isPlaying-lukeman, jos soitin ei voi olla toistossa.
        val safeIsPlaying = isPlaying && !phaseExcludesPlaying(phase)
        // A probe replaces every field, so probe values of -1 overwrite known time or length. For
        // example, isPlaying=true with phase ENDED yields isPlaying=false.
        val next = Mirror(safeIsPlaying, timeMs, lengthMs, phase)
        return if (next == mirror) mirror else next
    }

    /** Natiivikomento jonotetaan, jos pysäytys on kesken tai komentojono on varattu. */
    fun shouldQueueNativeCommand(nativeStopInFlight: Boolean, commandQueueBusy: Boolean): Boolean =
        nativeStopInFlight || commandQueueBusy

    /** Natiivitilaa luetaan vain, kun mikään natiivikutsu ei ole kesken. */
    fun shouldReadNative(nativeCallInFlight: Boolean): Boolean =
        !nativeCallInFlight
}
