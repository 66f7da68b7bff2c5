/*
 * Records whether sources came straight from the trailer address, from the proxy, or from nowhere.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class TrailerResolveStrategy { DIRECT, PROXY, NONE }
