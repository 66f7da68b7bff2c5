@file:JvmName("InlineTrailerEnginePolicyKt")

package com.callalor.tv.erictvinstaller.iptv

/** Compteur d'échecs matériels du boîtier, pour la durée du processus. */
val inlineTrailerDeviceFailures = InlineTrailerDeviceFailureCounter()
