/*
 * Stateless singleton predicate delegating to isLiveFhdFavoriteGroupCategory, usable wherever a
 * category filter function is expected.
 */
package com.callalor.tv.erictvinstaller.iptv

private object LiveFhdFavoriteGroupFilter : (XtreamCategory) -> Boolean {
    override fun invoke(category: XtreamCategory): Boolean {
        return isLiveFhdFavoriteGroupCategory(category)
    }
}
