/*
 * Suspends while testEricDnsServerHttp checks the status-ovh.example host and returns its Boolean
 * result unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

suspend fun ericOvhCheck(): Boolean {
    return testEricDnsServerHttp("status-ovh.example")
}
