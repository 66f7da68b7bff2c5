/*
 * For every index, casts the item at that index to `SearchProgramResultUi` and returns the same
 * `type` string; the cast throws if an item is of another class.
 */
package com.callalor.tv.erictvinstaller.iptv

private class ResultTypeLabelLambda(
    private val items: List<Any?>,
    private val type: String
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val program = items[index] as SearchProgramResultUi
        return type
    }
}
