/*
 * Exposes franceFhdComparableName as a (String) -> String function object.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object FranceFhdComparableNameMapper : (String) -> String {
    override fun invoke(name: String): String = franceFhdComparableName(name)
}
