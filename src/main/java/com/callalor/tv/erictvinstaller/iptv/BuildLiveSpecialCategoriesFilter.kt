/*
 * Accepts a category name exactly when isLiveFhdLabel accepts it.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object BuildLiveSpecialCategoriesFilter : (String) -> Boolean {
    override fun invoke(categoryName: String): Boolean = isLiveFhdLabel(categoryName)
}
