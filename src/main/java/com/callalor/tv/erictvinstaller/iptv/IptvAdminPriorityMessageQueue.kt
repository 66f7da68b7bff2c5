/*
 * Pairs a nullable active message with a list of queued ones.
 */
package com.callalor.tv.erictvinstaller.iptv

data class IptvAdminPriorityMessageQueue(
    val active: IptvAdminPriorityMessage?,
    val queued: List<IptvAdminPriorityMessage>
)
