package com.callalor.tv.erictvinstaller.iptv

internal class StartupBackgroundIdentityRotation {
    private var nextIndex = 0

    // Round-robins over at most the first 36 works, resuming after the last one returned.
    fun <T> next(works: List<T>, eligible: (T) -> Boolean): T? {
        val span = works.size.coerceAtMost(36)
        if (span == 0) return null
        // The modulo keeps the start in range if the list shrank since the last call.
        val start = nextIndex % span
        repeat(span) { offset ->
            val index = (start + offset) % span
            val work = works[index]
            if (eligible(work)) {
                nextIndex = (index + 1) % span
                return work
            }
        }
        // When nothing is eligible, nextIndex stays unchanged.
        return null
    }
}
