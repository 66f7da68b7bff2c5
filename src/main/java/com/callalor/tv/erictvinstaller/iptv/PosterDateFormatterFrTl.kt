/*
 * Gives each thread its own SimpleDateFormat with a French day, month-name and year pattern.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.text.SimpleDateFormat
import java.util.Locale

class PosterDateFormatterFrTl : ThreadLocal<SimpleDateFormat>() {
    override fun initialValue(): SimpleDateFormat {
        return SimpleDateFormat("d MMMM yyyy", Locale.FRANCE)
    }
}
