/*
 * Subclasses libVLC's MediaPlayer.Event, forwarding each constructor so app code can build an
 * event of a given type with no argument, a buffering float, or one or two longs.
 */
package com.callalor.tv.erictvinstaller.iptv

import org.videolan.libvlc.MediaPlayer

class LiveEngineSyntheticEvent : MediaPlayer.Event {
    constructor(type: Int) : super(type)
    constructor(type: Int, buffering: Float) : super(type, buffering)
    constructor(type: Int, arg1: Long) : super(type, arg1)
    constructor(type: Int, arg1: Long, arg2: Long) : super(type, arg1, arg2)
}
