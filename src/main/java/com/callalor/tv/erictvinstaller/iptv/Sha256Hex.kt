package com.callalor.tv.erictvinstaller.iptv

import java.security.MessageDigest

/** Empreinte SHA-256 d'un texte (UTF-8), en hexadécimal minuscule. */
internal fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
