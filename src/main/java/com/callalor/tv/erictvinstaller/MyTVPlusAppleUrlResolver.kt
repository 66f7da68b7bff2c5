package com.callalor.tv.erictvinstaller

/**
 * Index 0 is the default preference until another template index is stored.
 */
object MyTVPlusAppleUrlResolver {
    // Mémorise le bon template
    @Volatile
    var preferredTemplateIndex: Int = 0
}
