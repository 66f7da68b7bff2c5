package com.callalor.tv.erictvinstaller.iptv

/**
 * Reads a TS whose file grows while it plays: at the end of what the server served, an open-ended
 * source is reopened at the byte reached ([TimeshiftGrowthPolicy.REOPEN_ATTEMPTS] tries,
 * [TimeshiftGrowthPolicy.REOPEN_DELAY_MS] apart) and reading goes on with what was added; a
 * bounded one ends there. Answers a negative count at the real end.
 */
class TimeshiftGrowthCore(
    private val upstream: TimeshiftGrowthUpstream,
    private val state: TimeshiftGrowthState,
) {
    private var position = 0L
    private var growable = false
    private var opened = false

    fun onOpened(position: Long, openedLength: Long, bounded: Boolean) {
        this.position = position
        growable = !bounded
        opened = true
    }

    fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        val read = upstream.read(buffer, offset, length)
        if (read >= 0) {
            position += read
            return read
        }
        if (!growable || !opened || state.gaveUp != null) return -1
        for (attempt in 1..TimeshiftGrowthPolicy.REOPEN_ATTEMPTS) {
            Thread.sleep(TimeshiftGrowthPolicy.REOPEN_DELAY_MS)
            upstream.close()
            val added = try {
                upstream.open(position)
            } catch (refused: TimeshiftGrowthRefusedException) {
                // Nothing past the end yet: try again; any other status ends the growth.
                if (refused.responseCode == TimeshiftGrowthPolicy.RANGE_NOT_SATISFIABLE) continue
                state.noteGaveUp(TimeshiftGrowthPolicy.GiveUp.REFUSED, "http=${refused.responseCode}", position)
                return -1
            }
            // A 200 answer to a range restarts the file: reading on would repeat it.
            if (upstream.responseCode() == 200 && position > 0L) {
                state.noteGaveUp(TimeshiftGrowthPolicy.GiveUp.NO_RANGE, null, position)
                return -1
            }
            if (added == 0L) continue
            val next = upstream.read(buffer, offset, length)
            if (next > 0) {
                state.noteGrown(if (added > 0L) added else next.toLong(), position + next, attempt)
                position += next
                return next
            }
        }
        val reason = if (state.continuations == 0) TimeshiftGrowthPolicy.GiveUp.NEVER_GROWS else TimeshiftGrowthPolicy.GiveUp.STOPPED
        state.noteGaveUp(reason, null, position)
        return -1
    }

    fun onClosed() {
        opened = false
    }
}
