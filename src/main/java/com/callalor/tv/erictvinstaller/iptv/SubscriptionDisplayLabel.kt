/*
 * Holds a main label and an optional second part, and joins them into one display line.
 */
package com.callalor.tv.erictvinstaller.iptv

data class SubscriptionDisplayLabel(
    val principal: String,
    val secondaire: String?
) {
    /**
     * For example, "A" and "B" give "A : B"; a null or blank second part gives "A" alone.
     */
    val ligne: String
        get() = if (secondaire.isNullOrBlank()) principal else "$principal : $secondaire"
}
