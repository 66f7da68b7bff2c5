package com.callalor.tv.erictvinstaller.iptv

/** Un cut retourné : où couper côté octets + géométrie live + bestiaire du cut. */
internal data class CutInfo(
    /** Index (dans la séquence des segments) du segment contenant le point de coupe. */
    val segmentIndex: Int,
    /** Offset (octets) du point de coupe DANS ce segment. */
    val byteInSegment: Long,
    /** Position du cut en ms depuis la borne BASSE du live de référence. */
    val offsetMs: Long,
    /** Position live du cut en ms. */
    val posMs: Long,
    /** Nature du cut. */
    val kind: TsCutKind,
    /** Δms propre au cut. */
    val deltaMs: Long,
    /** PID porteur de la rupture. */
    val pid: Int,
    /** true = signal fort ; false = heuristique. */
    val strong: Boolean,
    /** Liste des signaux relevés sur ce cut. */
    val signals: String,
    /** Valeur PCR au point de coupe. */
    val pcrAtCut: Long,
    /** Paquets TS des PAT / PMT de la rupture. Null si non capturés. */
    val patPacket: ByteArray?,
    val pmtPacket: ByteArray?
)
