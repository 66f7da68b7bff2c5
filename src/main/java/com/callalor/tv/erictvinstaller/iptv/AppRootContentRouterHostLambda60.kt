/*
 * Binds a Compose MutableState so a List passed in reaches handleLiveListState together with that
 * state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

class AppRootContentRouterHostLambda60(
    @JvmField val state: MutableState<Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(state: MutableState<Any?>): AppRootContentRouterHostLambda60 {
            return AppRootContentRouterHostLambda60(state)
        }
    }

    /**
     * The cast checks only that the value is a List, because its element types are erased.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveListState(state, arg1 as List<Any?>)
    }
}
