/*
 * Wraps one String predicate in a private data class value.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class AppTntFhdRule(val match: (String) -> Boolean)
