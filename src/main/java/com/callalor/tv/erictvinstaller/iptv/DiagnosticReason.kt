/*
 * Optional reasons a customer can pick for a diagnostic, each with a display label and an
 * unaccented report text; the companion writes the report line and moves between choices.
 */
package com.callalor.tv.erictvinstaller.iptv

/** Motif constate par le client (question facultative). */
enum class DiagnosticReason(val label: String, val reportText: String) {
    SOUND_EARLY("Son en avance", "son en avance"),
    SOUND_LATE("Son en retard", "son en retard"),
    PICTURE_FROZEN("Image figée ou saccadée", "image figee ou saccadee"),
    NO_PICTURE("Pas d'image", "pas d'image"),
    OTHER("Autre", "autre");

    companion object {
        const val QUESTION = "Que constatez-vous ? (facultatif)"
        const val NOT_SPECIFIED = "non precise"

        /**
         * A null reason is reported as NOT_SPECIFIED.
         */
        fun line(reason: DiagnosticReason?): String =
            "Motif declare par le client : ${reason?.reportText ?: NOT_SPECIFIED}"

        /** Voisin dans l ordre de declaration, borne aux extremites. */
        fun neighbor(reason: DiagnosticReason, forward: Boolean): DiagnosticReason {
            val all = DiagnosticReason.entries
            val index = reason.ordinal + if (forward) 1 else -1
            // Past either end getOrElse returns the reason unchanged, so OTHER forward stays
            // OTHER.
            return all.getOrElse(index) { reason }
        }
    }
}
