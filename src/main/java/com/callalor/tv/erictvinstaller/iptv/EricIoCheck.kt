/*
 * Suspends while testEricDnsServerHttp checks the status-io.example host and returns its Boolean
 * result unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

suspend fun ericIoCheck(): Boolean {
    return testEricDnsServerHttp("status-io.example")
}
