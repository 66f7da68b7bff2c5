/*
 * Refines another reminder ordering with a final key: when the wrapped comparator reports
 * equality, ascending streamId settles the order.
 */
package com.callalor.tv.erictvinstaller.iptv

class ScheduleStreamIdComparator(
    private val previous: Comparator<ProgramGuideReminder>,
) : Comparator<ProgramGuideReminder> {
    override fun compare(
        a: ProgramGuideReminder,
        b: ProgramGuideReminder,
    ): Int {
        val compared = previous.compare(a, b)
        return if (compared != 0) compared else compareValues(a.streamId, b.streamId)
    }
}
