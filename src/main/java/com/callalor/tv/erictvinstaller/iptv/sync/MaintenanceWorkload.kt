/*
 * Names two kinds of maintenance work, XMLTV and catalog commit, as enum constants.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

internal enum class MaintenanceWorkload {
    XMLTV,
    CATALOG_COMMIT,
}
