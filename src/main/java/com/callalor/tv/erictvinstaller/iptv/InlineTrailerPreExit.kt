package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.atomic.AtomicReference

/* Préparation de la sortie de la bande-annonce intégrée avant de quitter une fiche. */

/** Set by the inline trailer on screen; cleared by its InlineTrailerHookDisposable. */
internal val inlineTrailerPreExitHook = AtomicReference<(() -> Unit)?>(null)

/** Lets the inline trailer on screen, if any, prepare its exit before the detail goes away. */
internal fun prepareInlineTrailerForExit() {
    inlineTrailerPreExitHook.get()?.invoke()
}
