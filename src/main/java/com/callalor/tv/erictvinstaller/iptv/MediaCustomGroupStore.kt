package com.callalor.tv.erictvinstaller.iptv

internal fun mediaFavoriteGroupInitial(groupName: String): String {
    // An empty or blank name falls back to "G". For example " films" gives "F".
    return groupName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "G"
}
