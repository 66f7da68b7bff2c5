/*
 * Ignores every selected poster: invoke does nothing and returns Unit.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object NoOpPosterSelectHandler : (PosterEntry) -> Unit {
    override fun invoke(item: PosterEntry) = Unit
}
