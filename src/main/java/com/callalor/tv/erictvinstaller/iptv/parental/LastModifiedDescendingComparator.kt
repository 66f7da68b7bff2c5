package com.callalor.tv.erictvinstaller.iptv.parental

import java.io.File

/**
 * Trie les fichiers du plus récent au plus ancien (lastModified décroissant).
 */
class LastModifiedDescendingComparator<T> : Comparator<File> {
  /**
   * Arguments swapped (o2 before o1) give newest first; equal times return 0.
   */
  override fun compare(o1: File, o2: File): Int =
    compareValues(o2.lastModified(), o1.lastModified())
}
