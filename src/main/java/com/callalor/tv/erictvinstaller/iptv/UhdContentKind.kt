/*
 * Pairs each content kind with a required frame rate: live 50, on-demand 30.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class UhdContentKind(val requiredFrameRate: Double) {
    LIVE_TV(50.0),
    ON_DEMAND(30.0),
}
