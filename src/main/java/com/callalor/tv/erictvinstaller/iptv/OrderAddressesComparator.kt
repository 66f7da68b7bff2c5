/*
 * Compares internet addresses so that the family chosen by v6First sorts ahead of the other
 * family.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.net.Inet6Address
import java.net.InetAddress

internal class OrderAddressesComparator<T>(private val v6First: Boolean) : Comparator<Any?> {
    /**
     * Each address scores 0 if preferred, else 1: with v6First true, IPv6 scores 0 and IPv4 scores
     * 1; same family returns 0.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        if ((a as InetAddress).let { if(v6First) it !is Inet6Address else it is Inet6Address }) 1 else 0,
        if ((b as InetAddress).let { if(v6First) it !is Inet6Address else it is Inet6Address }) 1 else 0
    )
}
