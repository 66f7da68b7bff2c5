package com.callalor.tv.erictvinstaller.iptv

/**
 * Politique de refus de liste (HTTP 405) du catch-up — logique pure, testable
 * sans device.
 */
object CatchupListFormPolicy {
        /** data_type du manifeste. */
        const val DATA_TYPE_MANIFEST = 4

        /** Durée de mémorisation d'un refus de liste par portail (6 h). */
        const val REFUSAL_TTL_MS = 6L * 60L * 60L * 1000L

        /** Le statut HTTP signe-t-il un refus de liste ? (405) */
        fun isFormRefusal(httpCode: Int?): Boolean = httpCode == 405

        /**
         * Refus de chargement de liste : en catch-up, pour le manifeste, avec un
         * statut de refus.
         */
        fun listLoadRefused(
            catchup: Boolean,
            dataType: Int,
            httpCode: Int?,
        ): Boolean = catchup && dataType == DATA_TYPE_MANIFEST && isFormRefusal(httpCode)

        /**
         * Hôte du portail en minuscules (http/https seulement), sans utilisateur/mdp
         * et sans port. `null` si l'URL n'est pas exploitable ou si l'hôte est vide
         * ou `[]`.
         */
        fun portalHost(url: String?): String? {
            val trimmed = url?.trim() ?: return null

            val schemeEnd = trimmed.indexOf("://").takeIf { it > 0 } ?: return null

            val scheme = trimmed.substring(0, schemeEnd).lowercase()

            if (scheme != "http" && scheme != "https") {
                return null
            }

            val authority =
                trimmed
                    .substring(schemeEnd + 3)
                    .substringBefore('/')
                    .substringBefore('?')
                    .substringBefore('#')
                    .substringAfterLast('@')

            // Retrait du port ; les adresses IPv6 gardent leurs crochets.
            val host =
                if (authority.startsWith("[")) {
                    val end = authority.indexOf(']').takeIf { it >= 0 } ?: return null
                    authority.substring(0, end + 1)
                } else {
                    authority.substringBefore(':')
                }.lowercase()

            return host.takeIf { it.isNotBlank() && it != "[]" }
        }

        fun refusalActive(
            refusedAtMs: Long?,
            nowMs: Long,
        ): Boolean = refusedAtMs?.let { nowMs >= it && nowMs - it < REFUSAL_TTL_MS } == true

        /**
         * Extensions candidates : l'extension préférée d'abord, puis `m3u8`, puis
         * `ts`. Sous refus de liste, `m3u8` est exclue.
         */
        fun extensionCandidates(
            preferredExt: String?,
            listRefused: Boolean,
        ): List<String> {
            val preferred = preferredExt?.trim()?.lowercase()?.substringAfterLast('.')?.takeIf { it.isNotBlank() }

            val ordered = mutableListOf<String>()

            if (preferred != null) ordered += preferred

            if (preferred != "m3u8") ordered += "m3u8"

            if (preferred != "ts") ordered += "ts"

            val distinct = ordered.distinct()

            return if (listRefused) {
                distinct.filterNot { it == "m3u8" }
            } else {
                distinct
            }
        }
    }
