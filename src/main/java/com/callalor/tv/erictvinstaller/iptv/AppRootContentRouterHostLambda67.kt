/*
 * Binds a Compose MutableState so a List passed in reaches handleLiveRowsState together with that
 * state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

class AppRootContentRouterHostLambda67(
    @JvmField val state: MutableState<Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(state: MutableState<Any?>): AppRootContentRouterHostLambda67 {
            return AppRootContentRouterHostLambda67(state)
        }
    }

    /**
     * The cast checks only that the value is a List, because its element types are erased.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveRowsState(state, arg1 as List<Any?>)
    }
}
