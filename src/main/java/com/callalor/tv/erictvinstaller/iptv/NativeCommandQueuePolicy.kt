package com.callalor.tv.erictvinstaller.iptv

/** Abandon + queued VLC command replay decisions (pure). */
object NativeCommandQueuePolicy {
    /** Suppress duplicate user notices when the same session is abandoned again quickly. */
    const val ABANDON_RENOTIFY_WINDOW_MS = 3000L

    enum class Dispatch {
        /** Run command immediately. */
        SEND_NOW,
        /** Native stop in flight or command queue busy — queue the command. */
        QUEUE,
        /** Session abandoned — drop the command. */
        DROP_ABANDONED,
    }

    enum class Relaunch {
        NONE,
        REPLAY_URL_SEEK,
        TIMESHIFT_URL_SEEK,
        FULL_RETRY,
    }

    enum class Replay {
        RUN,
        SKIP_RELEASED,
        DROP_ABANDONED,
    }

    fun dispatch(
        abandoned: Boolean,
        nativeStopInFlight: Boolean,
        commandQueueBusy: Boolean,
    ): Dispatch =
        when {
            // Abandon is checked first, so an abandoned session drops commands even while a stop
            // is in flight or the queue is busy.
            abandoned -> Dispatch.DROP_ABANDONED
            VlcUiReadPolicy.shouldQueueNativeCommand(nativeStopInFlight, commandQueueBusy) ->
                Dispatch.QUEUE
            else -> Dispatch.SEND_NOW
        }

    fun replay(
        released: Boolean,
        abandoned: Boolean,
    ): Replay =
        when {
            // Released is checked before abandoned, so a released player always reports
            // SKIP_RELEASED.
            released -> Replay.SKIP_RELEASED
            abandoned -> Replay.DROP_ABANDONED
            else -> Replay.RUN
        }

    fun relaunchAfterAbandon(
        contentType: String,
        managesPlayback: Boolean,
        inBackground: Boolean,
        inMiniMode: Boolean,
        hasReplayUrlSeek: Boolean,
        hasTimeshiftUrlSeek: Boolean,
        hasFullRetry: Boolean,
    ): Relaunch {
        // No relaunch when playback is unmanaged, backgrounded or in mini mode, whatever the
        // content type.
        if (!managesPlayback || inBackground || inMiniMode) {
            return Relaunch.NONE
        }
        // Exact, case-sensitive match; any other content type gets NONE.
        return when (contentType) {
            "REPLAY" -> if (hasReplayUrlSeek) Relaunch.REPLAY_URL_SEEK else Relaunch.NONE
            "TIMESHIFT" -> if (hasTimeshiftUrlSeek) Relaunch.TIMESHIFT_URL_SEEK else Relaunch.NONE
            "VOD", "EPISODE" -> if (hasFullRetry) Relaunch.FULL_RETRY else Relaunch.NONE
            else -> Relaunch.NONE
        }
    }

    /**
     * Relaunch kinds that consume a one-shot abandon notice:
     * any scheduled relaunch that does not remount the same session.
     */
    fun relaunchConsumesNotice(
        decision: Relaunch,
        remountsSameSession: Boolean,
    ): Boolean =
        decision != Relaunch.NONE && !remountsSameSession

    /** Same-session replay URL remount when both positions are still under one minute. */
    fun replayRelaunchRemountsSameSession(
        positionMs: Long,
        urlBasePositionMs: Long,
    ): Boolean =
        urlBasePositionMs < 60_000L && positionMs < 60_000L

    fun shouldNotifyAbandon(
        lastNotifiedAtMs: Long,
        nowMs: Long,
        pendingCommands: Int,
        triggeredByCommand: Boolean,
    ): Boolean {
        // Zero means never notified. Example: last 10_000, now 12_500 gives 2_500 < 3_000, so it
        // is suppressed.
        if (lastNotifiedAtMs > 0L && nowMs - lastNotifiedAtMs < ABANDON_RENOTIFY_WINDOW_MS) {
            return false
        }
        // Notify only if a command triggered the abandon or commands were pending.
        return triggeredByCommand || pendingCommands > 0
    }
}
