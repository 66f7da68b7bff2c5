package com.callalor.tv.erictvinstaller.iptv

// Items that were found sort before those that were not
private fun hiddenMediaNotFoundFirst(): Comparator<HiddenMediaItem> =
    compareBy<HiddenMediaItem> { !it.found }
