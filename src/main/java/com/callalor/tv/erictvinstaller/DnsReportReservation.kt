/*
 * Outcomes of DnsReportSingleFlight.reserve: started, coalesced into a running report, or not due.
 */
package com.callalor.tv.erictvinstaller

internal enum class DnsReportReservation { START, COALESCED, NOT_DUE }
