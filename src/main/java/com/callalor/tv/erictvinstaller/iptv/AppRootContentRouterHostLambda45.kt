/*
 * Binds a Compose MutableState so a Boolean passed in reaches handleLiveFlagState together with
 * that state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

class AppRootContentRouterHostLambda45(
    @JvmField val state: MutableState<Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(state: MutableState<Any?>): AppRootContentRouterHostLambda45 {
            return AppRootContentRouterHostLambda45(state)
        }
    }

    /**
     * Throws at the cast on null or on a non-Boolean value.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveFlagState(state, arg1 as Boolean)
    }
}
