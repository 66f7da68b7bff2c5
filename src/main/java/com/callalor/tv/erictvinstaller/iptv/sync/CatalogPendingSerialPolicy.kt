package com.callalor.tv.erictvinstaller.iptv.sync

/**
 * Arbitre les demandes pendantes synchronisées par compteur série.
 *
 * Une demande arrivée pendant une passe en cours est détectée lorsque le compteur courant
 * dépasse celui relevé au début de la passe.
 */
object CatalogPendingSerialPolicy {
    /**
     * Strictly greater: an unchanged serial means no request arrived during the pass.
     */
    fun hasNewerRequest(startSerial: Long, currentSerial: Long): Boolean = currentSerial > startSerial
}
