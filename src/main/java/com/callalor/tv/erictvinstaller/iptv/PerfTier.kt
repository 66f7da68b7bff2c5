/*
 * Four tiers declared from lowest to highest, so enum comparison follows that order.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class PerfTier {
    ULTRA_LOW,
    LOW,
    MID,
    HIGH
}
