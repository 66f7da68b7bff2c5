/*
 * Orders format strings by their index in DiagnosticSound.FORMAT_ORDER; a string not in that list
 * gets -1 and sorts first.
 */
package com.callalor.tv.erictvinstaller.iptv

class DiagnosticSoundFormatComparator : Comparator<String> {
    override fun compare(o1: String, o2: String): Int =
        compareValues(DiagnosticSound.FORMAT_ORDER.indexOf(o1), DiagnosticSound.FORMAT_ORDER.indexOf(o2))
}
