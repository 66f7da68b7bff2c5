/*
 * Time windows the results screen offers, each carrying a French display label.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class SportsResultsPeriod(val label: String) {
    LIVE("En direct"),
    TODAY("Aujourd'hui"),
    YESTERDAY("Hier"),
    WEEK("7 derniers jours"),
    UPCOMING("À venir"),
}
