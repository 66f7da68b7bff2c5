package com.callalor.tv.erictvinstaller

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun scrollFocusEffect(
    systemConfirmed: Boolean,
    blocks: List<Block>,
    scrollToFileName: String?,
    listState: LazyListState,
    focusRequesters: List<FocusRequester>,
) {
    // Ne rien faire si on n'est pas encore sur la page principale.
    if (!systemConfirmed) return

    // Si les blocs ne sont pas encore prêts, ne rien faire.
    if (blocks.isEmpty()) return

    // Défaut: premier bloc
    var idx = 0

    // Cibler le bloc install correspondant au fichier OU au nom du bloc backup (DownloadBackup.displayName)
    if (scrollToFileName != null) {
        // indexOfFirst gives -1 when no name matches; coerceAtLeast(0) then falls back to the
        // first block.
        idx = blocks.indexOfFirst { b ->
            val localFileName = when (val a = b.action) {
                is BlockAction.InstallApk -> a.localFileName
                is BlockAction.DownloadBackup -> a.displayName
                else -> null
            }
            (localFileName?.equals(scrollToFileName, ignoreCase = true) == true)
        }.coerceAtLeast(0)
    }

    // Borne l'index sur la liste réelle.
    val target = idx.coerceIn(0, blocks.lastIndex)
    listState.scrollToItem(target)

    // Petit délai, puis tente d'amener le focus sur la ligne.
    delay(120)
    // getOrNull tolerates fewer focus requesters than blocks; the delay gives the scrolled row
    // time to be laid out.
    focusRequesters.getOrNull(target)?.requestFocus()
}
