package com.callalor.tv.erictvinstaller.iptv

// Orders library categories by their lowercased name.
class CategoryNameComparator<T> : Comparator<Any> {
    /**
     * Throws ClassCastException for non-LibraryCategory arguments; names differing only in case
     * compare equal.
     */
    override fun compare(a: Any, b: Any): Int = run {
        val na = (a as LibraryCategory).name.lowercase()
        val nb = (b as LibraryCategory).name.lowercase()
        na.compareTo(nb)
    }
}
