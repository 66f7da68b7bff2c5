/*
 * Binds a Compose MutableState so an Int passed in is forwarded, with that state, to
 * handleRootIntState.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

class AppRootContentRouterHostLambda11(
    @JvmField val state: MutableState<Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(state: MutableState<Any?>): AppRootContentRouterHostLambda11 {
            return AppRootContentRouterHostLambda11(state)
        }
    }

    /**
     * A null or non-Int argument makes the cast throw.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleRootIntState(state, arg1 as Int)
    }
}
