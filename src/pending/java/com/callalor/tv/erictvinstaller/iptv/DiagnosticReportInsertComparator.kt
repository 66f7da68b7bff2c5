/*
 * Orders DiagnosticReport.Insert entries by their at value in ascending order.
 */
package com.callalor.tv.erictvinstaller.iptv

class DiagnosticReportInsertComparator : Comparator<DiagnosticReport.Insert> {
    override fun compare(o1: DiagnosticReport.Insert, o2: DiagnosticReport.Insert): Int = compareValues(o1.at, o2.at)
}
