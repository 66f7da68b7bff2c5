/*
 * Binds a Compose MutableState so a Boolean passed in reaches handleLiveBooleanState together with
 * that state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

class AppRootContentRouterHostLambda33(
    @JvmField val state: MutableState<Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(state: MutableState<Any?>): AppRootContentRouterHostLambda33 {
            return AppRootContentRouterHostLambda33(state)
        }
    }

    /**
     * A null argument throws at the cast before the handler runs.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveBooleanState(state, arg1 as Boolean)
    }
}
