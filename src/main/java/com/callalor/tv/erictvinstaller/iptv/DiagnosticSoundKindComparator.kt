/*
 * Orders DiagnosticSound.Kind values by enum ordinal, so declaration order decides the sort.
 */
package com.callalor.tv.erictvinstaller.iptv

class DiagnosticSoundKindComparator : Comparator<DiagnosticSound.Kind> {
    override fun compare(o1: DiagnosticSound.Kind, o2: DiagnosticSound.Kind): Int = compareValues(o1.ordinal, o2.ordinal)
}
