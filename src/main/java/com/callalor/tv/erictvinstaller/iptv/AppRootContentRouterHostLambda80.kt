/*
 * Wraps a stored two-argument callback so a String and a PlayingItem reach handlePlayingItem with
 * it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda80(
    @JvmField val function: Function2<Any?, Any?, Any?>
) : Function2<Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function2<Any?, Any?, Any?>): AppRootContentRouterHostLambda80 {
            return AppRootContentRouterHostLambda80(function)
        }
    }

    /**
     * The String must come first and the PlayingItem second, and both casts throw on null.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return AppRootContentRouterHostKt.handlePlayingItem(function, arg1 as String, arg2 as PlayingItem)
    }
}
