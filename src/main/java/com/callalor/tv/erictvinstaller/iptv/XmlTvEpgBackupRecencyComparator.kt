package com.callalor.tv.erictvinstaller.iptv

import java.io.File
import kotlin.Pair

/** Sauvegardes triées par date de création descendante — comparaison numérique pure. */
private class XmlTvEpgBackupRecencyComparator :
    Comparator<Pair<File, EpgIndexFileInfo>> {
    /**
     * Equal createdAtMs values compare as 0, so a stable sort keeps them in input order.
     */
    override fun compare(
        left: Pair<File, EpgIndexFileInfo>,
        right: Pair<File, EpgIndexFileInfo>,
    ) = right.second.createdAtMs.compareTo(left.second.createdAtMs)
}
