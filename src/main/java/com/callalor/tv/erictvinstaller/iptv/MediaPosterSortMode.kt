/*
 * Sort choices for poster views, each carrying a French label.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class MediaPosterSortMode(val label: String) {
    ORIGIN("Origine"),
    TITLE_ASC("A-Z"),
    TITLE_DESC("Z-A"),
    RATING("Note"),
    RELEASE_DESC("Sortie : plus récents"),
    RELEASE_ASC("Sortie : plus anciens"),
}
