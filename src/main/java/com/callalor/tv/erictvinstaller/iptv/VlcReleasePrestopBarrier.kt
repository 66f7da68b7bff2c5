package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.CountDownLatch

/** Attend la fin du pré-arrêt VLC sans être interrompu, puis restaure l'état d'interruption. */
fun awaitVlcPrestopBeforeTeardown(prestopCompletion: CountDownLatch) {
    var interrupted = false
    while (true) {
        try {
            prestopCompletion.await()
            break
        } catch (_: InterruptedException) {
            // Keep waiting: the interruption is recorded, not honoured, and the flag is restored
            // after await returns.
            interrupted = true
        }
    }
    if (interrupted) Thread.currentThread().interrupt()
}
