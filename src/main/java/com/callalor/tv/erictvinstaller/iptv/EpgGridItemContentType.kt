package com.callalor.tv.erictvinstaller.iptv

// All rows share the same (null) content type; the lookup only bounds-checks the index.
class EpgGridItemContentType(private val items: List<EpgProgram>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Null for every index puts all rows in one content type.
        return null
    }
}
