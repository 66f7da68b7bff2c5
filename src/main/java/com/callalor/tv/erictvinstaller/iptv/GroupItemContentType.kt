/*
 * Gives every valid group index a null content type; invalid indexes throw.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class GroupItemContentType(
    private val items: List<XtreamCategory>
) : Function1<Int, Any?> by { index: Int -> items[index]; null }
