/*
 * Turns a MutableState<Boolean> into a (Boolean) -> Unit callback writing each value into that
 * state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal class AccountVerifyingSetter(
    private val accountVerifying: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        accountVerifying.value = value
    }
}
