package com.callalor.tv.erictvinstaller.iptv

/** Une vidéo est lue en plein écran : les magasins sportifs ne vont pas au réseau pendant ce temps. */
internal fun isSportsVideoPlaybackActive(): Boolean = PlaybackActivityGate.fullscreenPlaybackActive
