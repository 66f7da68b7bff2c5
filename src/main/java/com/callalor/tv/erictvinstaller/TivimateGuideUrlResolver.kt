package com.callalor.tv.erictvinstaller

/**
 * Written by loadFirstCandidateImage; stays 0 until a template loads.
 */
object TivimateGuideUrlResolver {
    // Mémorise le bon template
    @Volatile
    var preferredTemplateIndex: Int = 0
}
