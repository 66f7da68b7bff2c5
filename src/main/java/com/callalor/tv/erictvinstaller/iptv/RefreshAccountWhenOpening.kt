/*
 * Calls refreshAccountOnOpen with a skip flag set while subscriptions load or verification already
 * runs, plus a setter writing accountVerifying.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal suspend fun refreshAccountWhenOpening(
    profileSubscriptionLoading: Boolean,
    accountVerifying: MutableState<Boolean>
) {
    val skipAccountCheck = profileSubscriptionLoading || accountVerifying.value
    refreshAccountOnOpen(
        "ouverture de la ligne Mode voyage",
        skipAccountCheck,
        AccountVerifyingSetter(accountVerifying)
    )
}
