/*
 * Orders reminders by the trigger time computed from each startMs, so reminders that trigger
 * earlier sort first.
 */
package com.callalor.tv.erictvinstaller.iptv

class NextForScopeTriggerAtComparator : Comparator<ProgramGuideReminder> {
    override fun compare(
        a: ProgramGuideReminder,
        b: ProgramGuideReminder,
    ): Int = compareValues(
        programGuideReminderTriggerAt(a.startMs),
        programGuideReminderTriggerAt(b.startMs),
    )
}
