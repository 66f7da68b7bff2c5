/*
 * Binds a Compose MutableState so a String passed in reaches handleLiveQueryState together with
 * that state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

class AppRootContentRouterHostLambda59(
    @JvmField val state: MutableState<Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(state: MutableState<Any?>): AppRootContentRouterHostLambda59 {
            return AppRootContentRouterHostLambda59(state)
        }
    }

    /**
     * Throws at the cast on null or on a non-String value.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveQueryState(state, arg1 as String)
    }
}
