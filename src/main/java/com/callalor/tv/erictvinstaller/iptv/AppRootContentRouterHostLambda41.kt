/*
 * Binds a Compose MutableState so an Int passed in reaches handleLiveIndexState together with that
 * state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

class AppRootContentRouterHostLambda41(
    @JvmField val state: MutableState<Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(state: MutableState<Any?>): AppRootContentRouterHostLambda41 {
            return AppRootContentRouterHostLambda41(state)
        }
    }

    /**
     * Throws at the cast on null or on a non-Int value.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveIndexState(state, arg1 as Int)
    }
}
