/*
 * Gives every item the type "sport_section"; the cast throws if an item is anything else.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class SportsItemTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index] as SportsResultsSection
        return "sport_section"
    }
}
