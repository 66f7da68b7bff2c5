/*
 * Stream kind a direct-play request targets, compared against StreamEntity.type.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class AppRootDirectPlayType {
    LIVE,
    RADIO
}
