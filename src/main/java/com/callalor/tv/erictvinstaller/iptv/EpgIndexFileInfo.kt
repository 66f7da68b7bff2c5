package com.callalor.tv.erictvinstaller.iptv

/**
 * Métadonnées d'un fichier d'index EPG.
 *
 * @property version version du fichier.
 * @property createdAtMs date de création du fichier, en ms.
 * @property committed vrai si la construction du fichier est terminée.
 */
internal data class EpgIndexFileInfo(
    val version: Int,
    val createdAtMs: Long,
    val committed: Boolean,
)
