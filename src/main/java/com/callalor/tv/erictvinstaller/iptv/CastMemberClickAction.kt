/*
 * Binds one cast member to a callback, so invoking it passes that member along.
 */
package com.callalor.tv.erictvinstaller.iptv

private class CastMemberClickAction(
    private val callback: (TmdbClient.TmdbCastMember) -> Unit,
    private val member: TmdbClient.TmdbCastMember,
) : () -> Unit {
    override fun invoke() {
        callback(member)
    }
}
