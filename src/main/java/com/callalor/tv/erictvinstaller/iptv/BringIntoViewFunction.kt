/*
 * Asks the parents of the element bound to this requester to scroll it into view, and suspends
 * while they do.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.relocation.BringIntoViewRequester

internal class BringIntoViewFunction(
    private val requester: BringIntoViewRequester,
) {
    suspend operator fun invoke() {
        requester.bringIntoView()
    }
}
