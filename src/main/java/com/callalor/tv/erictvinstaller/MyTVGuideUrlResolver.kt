package com.callalor.tv.erictvinstaller

/**
 * Written by loadFirstCandidateImage2; stays 0 until a MyTVOnline 3 template loads.
 */
object MyTVGuideUrlResolver {
    // Mémorise le bon template
    @Volatile
    var preferredTemplateIndex: Int = 0
}
