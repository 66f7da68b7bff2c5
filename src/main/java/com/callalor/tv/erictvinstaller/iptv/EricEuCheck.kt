/*
 * Suspends while testEricDnsServerHttp checks the status-eu.example host and returns its Boolean
 * result unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

suspend fun ericEuCheck(): Boolean {
    return testEricDnsServerHttp("status-eu.example")
}
