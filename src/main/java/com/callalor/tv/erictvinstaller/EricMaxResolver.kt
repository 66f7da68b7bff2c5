package com.callalor.tv.erictvinstaller

/** Name of the system DNS: the device's for the Play Store build,
 *  the box's otherwise. */
internal fun ericMaxSystemDnsLabel(playStore: Boolean = true) =
    if (playStore) "DNS de l'appareil" else "DNS du boîtier"

internal fun ericMaxDnsOffStatusText(
    playStore: Boolean = true,
): String = "DNS Orbit : désactivé par Studio Lumen, " +
    "${ericMaxSystemDnsLabel(playStore)} utilisé"

internal fun ericMaxDnsNoNodeStatusText(
    playStore: Boolean = true,
): String = "DNS Orbit intégré à l'application : aucun nœud ne répond " +
    "pour le moment, dernières adresses connues ou " +
    "${ericMaxSystemDnsLabel(playStore)} utilisés"
