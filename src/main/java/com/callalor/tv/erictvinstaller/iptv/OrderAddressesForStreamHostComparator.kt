/*
 * Compares stream-host addresses so that the family picked by v6First sorts before the other
 * family.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.net.Inet6Address
import java.net.InetAddress

internal class OrderAddressesForStreamHostComparator<T>(private val v6First: Boolean) : Comparator<Any?> {
    /**
     * The preferred family scores 0 and the other scores 1; with v6First false, IPv4 precedes
     * IPv6, and equal families compare as 0.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        if ((a as InetAddress).let { if(v6First) it !is Inet6Address else it is Inet6Address }) 1 else 0,
        if ((b as InetAddress).let { if(v6First) it !is Inet6Address else it is Inet6Address }) 1 else 0
    )
}
