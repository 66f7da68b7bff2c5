/*
 * Binds a Compose MutableState so a List passed in reaches handleLiveItemsState together with that
 * state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

class AppRootContentRouterHostLambda63(
    @JvmField val state: MutableState<Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(state: MutableState<Any?>): AppRootContentRouterHostLambda63 {
            return AppRootContentRouterHostLambda63(state)
        }
    }

    /**
     * The cast checks only that the value is a List, because its element types are erased.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveItemsState(state, arg1 as List<Any?>)
    }
}
