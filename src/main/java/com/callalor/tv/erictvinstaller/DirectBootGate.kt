package com.callalor.tv.erictvinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.os.UserManagerCompat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Ne lance un bloc qu'une fois le stockage **credential-protected** déverrouillé.
 *
 * Le bloc est laissé passer quand :
 * - `UserManagerCompat.isUserUnlocked()` indique un stockage déjà déverrouillé,
 * - l'intention `Intent.ACTION_USER_UNLOCKED` est reçue (API 24+),
 * - un sondage du déverrouillage, toutes les secondes, le constate.
 * Abandon au bout de 10 minutes, jusqu'au prochain démarrage.
 */
object DirectBootGate {
    private const val TAG = "SampleTV.Demarrage"
    private const val POLL_MS = 1_000L
    private const val POLL_MAX_MS = 10 * 60_000L

    fun isUserUnlocked(context: Context): Boolean {
        // En cas d'échec de la lecture de l'état, le stockage est considéré comme déverrouillé.
        return runCatching { UserManagerCompat.isUserUnlocked(context) }.getOrDefault(true)
    }

    /** Lance [block] sans attendre sur un stockage déjà déverrouillé, sinon dès le déverrouillage. */
    fun runWhenUnlocked(context: Context, label: String, block: () -> Unit) {
        // The application context is kept so that the receiver and the delayed poll do not hold
        // the caller's context.
        val appContext = context.applicationContext
        if (!StartupStoragePolicy.shouldDeferCredentialProtectedInit(isUserUnlocked(appContext))) {
            block()
            return
        }
        Log.w(TAG, StartupStoragePolicy.deferredMessage(label))
        val start = SystemClock.elapsedRealtime()
        // Both the broadcast and the poll may see the unlock, and compareAndSet lets only the
        // first one run the block.
        val fired = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        var myUnlockReceiver: BroadcastReceiver? = null

        fun fire(source: String) {
            if (!fired.compareAndSet(false, true)) return
            // The receiver is released on the first fire. It is null when registration failed or
            // when the API is below 24.
            myUnlockReceiver?.let { receiver -> runCatching { appContext.unregisterReceiver(receiver) } }
            Log.i(TAG, StartupStoragePolicy.resumedMessage(label, SystemClock.elapsedRealtime() - start, source))
            // Failures in the block are logged and not rethrown, so they cannot escape onReceive
            // or the main-looper runnable.
            runCatching(block).onFailure { error ->
                Log.w(TAG, "« $label » en échec après déverrouillage : ${error.javaClass.simpleName} ${error.message}")
            }
        }

        // ACTION_USER_UNLOCKED exists only from API 24. Below that, the poll is the only trigger.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context, intent: Intent) {
                    fire("USER_UNLOCKED")
                }
            }
            myUnlockReceiver = receiver
            val registered = runCatching {
                ContextCompat.registerReceiver(
                    appContext,
                    receiver,
                    IntentFilter(Intent.ACTION_USER_UNLOCKED),
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
            }
            if (registered.isFailure) myUnlockReceiver = null
        }

        val poll = object : Runnable {
            override fun run() {
                if (fired.get()) return
                if (isUserUnlocked(appContext)) {
                    fire("sondage")
                    return
                }
                // With a 1 s delay and a 10 min limit, that is about 600 checks. After that, the
                // poll stops rescheduling itself.
                if (SystemClock.elapsedRealtime() - start < POLL_MAX_MS) {
                    handler.postDelayed(this, POLL_MS)
                } else {
                    Log.w(TAG, "« $label » : stockage toujours verrouillé après 10 min, abandon jusqu'au prochain démarrage")
                }
            }
        }
        // The first check waits one second, and all polling runs on the main looper.
        handler.postDelayed(poll, POLL_MS)
    }
}
