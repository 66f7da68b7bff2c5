/*
 * Gives each thread its own UTC Calendar, created on that thread's first get().
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.Calendar
import java.util.TimeZone

internal class UtcCalendarThreadLocal : ThreadLocal<Calendar>() {
    override fun initialValue(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
}
