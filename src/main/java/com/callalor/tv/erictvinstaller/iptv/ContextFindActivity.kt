package com.callalor.tv.erictvinstaller.iptv

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** L'activité derrière un contexte (en déroulant les ContextWrapper), ou null s'il n'y en a pas. */
internal fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
