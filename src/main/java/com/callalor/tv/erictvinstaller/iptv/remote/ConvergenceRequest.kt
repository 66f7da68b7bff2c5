/*
 * Describes one send that a ConvergenceOutcome asks for: a step index and a reason.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

internal data class ConvergenceRequest(val step: Int, val reason: String)
