package com.callalor.tv.erictvinstaller.iptv

import androidx.media3.common.PlaybackException

/** Tag unique des logs Exo du coeur (grep EricTV.Vlc). */
private const val EXO_TAG = "EricTV.Vlc"

/** Codes d'erreur Exo traités comme média non supporté (décodeur, conteneur, manifeste). */
internal val EXO_UNSUPPORTED_ERROR_CODES = setOf(
    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
    PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
    PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
)
