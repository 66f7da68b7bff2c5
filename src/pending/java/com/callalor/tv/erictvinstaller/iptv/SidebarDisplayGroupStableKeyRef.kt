/*
 * Holds a reference to sidebarDisplayGroupStableKey, so it can be used wherever a function value
 * is expected.
 */
package com.callalor.tv.erictvinstaller.iptv

private val sidebarDisplayGroupStableKeyRef = ::sidebarDisplayGroupStableKey
