/*
 * Binds a Compose MutableState so a Pair passed in is forwarded with it to handleLivePairState.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

class AppRootContentRouterHostLambda23(
    @JvmField val state: MutableState<Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(state: MutableState<Any?>): AppRootContentRouterHostLambda23 {
            return AppRootContentRouterHostLambda23(state)
        }
    }

    /**
     * Because of erasure, the cast checks that the value is a Pair but not the types of its parts.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLivePairState(state, arg1 as Pair<Any?, Any?>)
    }
}
