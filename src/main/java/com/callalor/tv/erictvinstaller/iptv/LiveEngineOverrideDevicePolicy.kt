package com.callalor.tv.erictvinstaller.iptv

import java.util.Locale

/**
 * Règles pures décidant si le secours « décodeur Android » est inadapté à un appareil.
 *
 * Les helpers acceptent volontairement `null` (modèle ou décodeur inconnu).
 * L'Amlogic est reconnu par le nom du décodeur AVC annoncé par MediaCodec.
 */
internal object LiveEngineOverrideDevicePolicy {

    /** Modèle du Cube Gen 2. */
    private const val CUBE_GEN2_MODEL = "AFTR"

    /** Préfixe des décodeurs OpenMAX Amlogic. */
    private const val OMX_AMLOGIC_PREFIX = "omx.amlogic."

    /** Le modèle seul suffit pour le Cube Gen 2. */
    fun modelUnsuitable(model: String?): Boolean =
        model?.trim().equals(CUBE_GEN2_MODEL, ignoreCase = true)

    /** Reconnaît un décodeur AVC Amlogic par son nom. */
    fun decoderUnsuitable(avcDecoderName: String?): Boolean {
        // A null or blank name becomes "", which never matches the prefix. Locale.ROOT keeps the
        // lowercasing independent of the device locale.
        val name = avcDecoderName?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return name.startsWith(OMX_AMLOGIC_PREFIX)
    }

    /** Point unique de décision pour l'appareil réel. */
    fun androidFallbackUnsuitable(
        model: String?,
        avcDecoderName: String?,
    ): Boolean {
        // The match is trimmed and case-insensitive, so " aftr " counts as the model.
        // avcDecoderName is accepted but never consulted.
        if (modelUnsuitable(model)) return true
        // Le nom du décodeur n'entre pas dans la décision.
        return false
    }
}
