package com.callalor.tv.erictvinstaller.iptv

/**
 * Origine du signal memoire, triee par priorite croissante.
 */
internal enum class PlaybackSafeMemorySignal(val priority: Int) {
    /**
     * Several entries share a priority, so ordinal order and priority order differ.
     */
    NONE(0),
    PLAYBACK_LAUNCH(1),
    UI_HIDDEN(1),
    BACKGROUND(1),
    BACKGROUND_MODERATE(1),
    RUNNING_MODERATE(2),
    RUNNING_LOW(3),
    RUNNING_CRITICAL(4),
    COMPLETE(4),
    LOW_MEMORY(5)
}
