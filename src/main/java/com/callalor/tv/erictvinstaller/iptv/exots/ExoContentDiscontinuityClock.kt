/*
 * Keeps the elapsed-realtime moment of the last TS timestamp jump in one volatile field, so any
 * thread can ask whether a jump happened recently.
 */
package com.callalor.tv.erictvinstaller.iptv.exots

import android.os.SystemClock

/**
 * Horodatage du dernier jump PES/PTS détecté dans le payload TS.
 */
internal object ExoContentDiscontinuityClock {
    @Volatile
    private var lastTsJumpAtMs: Long = 0L

    fun noteTsJump(nowMs: Long = SystemClock.elapsedRealtime()) {
        lastTsJumpAtMs = nowMs
    }

    fun tsJumpWithin(windowMs: Long, nowMs: Long = SystemClock.elapsedRealtime()): Boolean {
        val at = lastTsJumpAtMs
        // Zero means no jump has been recorded, so the check stays false until noteTsJump runs.
        return at > 0 && nowMs - at < windowMs
    }

    fun resetForTests() {
        lastTsJumpAtMs = 0L
    }
}
