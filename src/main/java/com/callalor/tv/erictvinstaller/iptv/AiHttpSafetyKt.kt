@file:JvmName("AiHttpSafetyKt")

package com.callalor.tv.erictvinstaller.iptv

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Attendre un appel de proxy AI dans une fonction suspend sans bloquer ses appelants.
 *
 * Une erreur réseau est signalée à l'appelant. Le corps éventuel de `AiJsonResponse`
 * ne peut être produit que par `AiHttpSafety.readJsonBody` et est donc borné en octets.
 */
suspend fun Call.awaitAiResponse(maxBytes: Long = AiHttpSafety.SEARCH_MAX_BYTES): AiJsonResponse =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation {
            // Annuler l'appel HTTP quand la coroutine est annulée.
            cancel()
        }

        // `Call.enqueue` n'appelle qu'un seul des deux callbacks.
        enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                // The isActive check keeps a cancelled or already resumed continuation from being
                // resumed again.
                if (continuation.isActive) continuation.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                if (!continuation.isActive) {
                    // Annulation tardive : ne jamais laisser un corps non fermé.
                    response.close()
                    return
                }

                // La réponse est toujours fermée ; un échec de lecture est transmis
                // à l'appelant.
                try {
                    // use closes the response even if readJsonBody throws, so the body is never
                    // left open.
                    val result = response.use {
                        AiJsonResponse(it.code, AiHttpSafety.readJsonBody(it.body, maxBytes))
                    }
                    // Non-2xx codes still resume normally and the caller checks isSuccessful. A
                    // null body means the body was absent, not JSON, or over maxBytes.
                    if (continuation.isActive) continuation.resume(result)
                } catch (error: Exception) {
                    // Read failures are rethrown in the awaiting coroutine instead of the callback
                    // thread.
                    if (continuation.isActive) continuation.resumeWithException(error)
                }
            }
        })
    }
