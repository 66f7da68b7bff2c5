/*
 * Binds a Compose MutableState so an XtreamApi passed in reaches handleLiveApiState together with
 * that state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

class AppRootContentRouterHostLambda65(
    @JvmField val state: MutableState<Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(state: MutableState<Any?>): AppRootContentRouterHostLambda65 {
            return AppRootContentRouterHostLambda65(state)
        }
    }

    /**
     * A null argument throws at the cast because the target type is non-null.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveApiState(state, arg1 as XtreamApi)
    }
}
