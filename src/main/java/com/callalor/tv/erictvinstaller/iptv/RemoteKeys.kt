/*
 * Classifies Compose key events by their raw Android key code rather than by the Compose Key
 * mapping. This lets remote buttons that map to an unexpected Key still be recognised. Each
 * predicate compares one KEYCODE constant. The digit helper subtracts the base of a contiguous
 * range, so KEYCODE_NUMPAD_7 minus KEYCODE_NUMPAD_0 gives 7.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.input.key.KeyEvent

/**
 * Touches de télécommande lues sur le code natif (Android), pour les télécommandes dont les
 * touches ne se traduisent pas en [androidx.compose.ui.input.key.Key] attendue.
 */
private fun KeyEvent.remoteCode(): Int = nativeKeyEvent.keyCode

/**
 * Only the key code is compared, not the action. A key-down and its key-up both match, so callers
 * that must act once filter on the event type themselves.
 */
fun isRemoteMediaPlayPauseKey(event: KeyEvent): Boolean =
    event.remoteCode() == NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE

fun isRemoteMediaPlayKey(event: KeyEvent): Boolean =
    event.remoteCode() == NativeKeyEvent.KEYCODE_MEDIA_PLAY

fun isRemoteMediaPauseKey(event: KeyEvent): Boolean =
    event.remoteCode() == NativeKeyEvent.KEYCODE_MEDIA_PAUSE

fun isRemoteMediaFastForwardKey(event: KeyEvent): Boolean =
    event.remoteCode() == NativeKeyEvent.KEYCODE_MEDIA_FAST_FORWARD

fun isRemoteMediaRewindKey(event: KeyEvent): Boolean =
    event.remoteCode() == NativeKeyEvent.KEYCODE_MEDIA_REWIND

fun isRemoteMediaStopKey(event: KeyEvent): Boolean =
    event.remoteCode() == NativeKeyEvent.KEYCODE_MEDIA_STOP

fun isRemoteMenuKey(event: KeyEvent): Boolean =
    event.remoteCode() == NativeKeyEvent.KEYCODE_MENU

fun isRemoteInfoKey(event: KeyEvent): Boolean =
    event.remoteCode() == NativeKeyEvent.KEYCODE_INFO

fun isRemoteCaptionsKey(event: KeyEvent): Boolean =
    event.remoteCode() == NativeKeyEvent.KEYCODE_CAPTIONS

fun isRemoteGuideKey(event: KeyEvent): Boolean =
    event.remoteCode() == NativeKeyEvent.KEYCODE_GUIDE

/** Chiffre 0–9 de la rangée principale ou du pavé numérique ; null pour toute autre touche. */
fun extractRemoteDigit(event: KeyEvent): Int? =
    when (val code = event.remoteCode()) {
        in NativeKeyEvent.KEYCODE_0..NativeKeyEvent.KEYCODE_9 -> code - NativeKeyEvent.KEYCODE_0
        in NativeKeyEvent.KEYCODE_NUMPAD_0..NativeKeyEvent.KEYCODE_NUMPAD_9 -> code - NativeKeyEvent.KEYCODE_NUMPAD_0
        else -> null
    }

/**
 * The search check exists only as an extension, so it needs no JvmName.
 */
fun KeyEvent.isRemoteSearchKey(): Boolean = remoteCode() == NativeKeyEvent.KEYCODE_SEARCH

/**
 * The extension and the top-level function with the same name would both compile to a static
 * method taking one KeyEvent. The distinct JVM name prevents that signature clash.
 */
@JvmName("isRemoteMediaPlayPauseKeyExt")
fun KeyEvent.isRemoteMediaPlayPauseKey(): Boolean = isRemoteMediaPlayPauseKey(this)

/**
 * Same clash avoidance as the play/pause extension; the call forwards to the plain predicate.
 */
@JvmName("isRemoteMediaPlayKeyExt")
fun KeyEvent.isRemoteMediaPlayKey(): Boolean = isRemoteMediaPlayKey(this)

@JvmName("isRemoteMediaPauseKeyExt")
fun KeyEvent.isRemoteMediaPauseKey(): Boolean = isRemoteMediaPauseKey(this)
