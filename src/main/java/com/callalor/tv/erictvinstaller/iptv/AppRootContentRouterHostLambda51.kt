/*
 * Binds a Compose MutableState so a PosterEntry passed in reaches handleLivePosterEntryState
 * together with that state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

class AppRootContentRouterHostLambda51(
    @JvmField val state: MutableState<Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(state: MutableState<Any?>): AppRootContentRouterHostLambda51 {
            return AppRootContentRouterHostLambda51(state)
        }
    }

    /**
     * A null argument throws at the cast because the target type is non-null.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLivePosterEntryState(state, arg1 as PosterEntry)
    }
}
