package com.callalor.tv.erictvinstaller

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun autoHelpEffect(
    systemConfirmed: Boolean,
    permGateActive: Boolean,
    blocks: List<Block>,
    doneById: MutableState<Map<Int, Boolean>>,
    prevDoneSnapshot: MutableState<Map<Int, Boolean>?>,
    initialHelpShown: MutableState<Boolean>,
    activity: MainActivity,
    autoHelpBlock: MutableState<Block?>,
    autoHelpQueue: MutableState<List<Block>>,
) {
    if (!systemConfirmed) return
    if (permGateActive) return

    val done = doneById.value
    // Ne rien faire tant que l'état des tâches est vide ou incomplet.
    if (done.isEmpty() || done.size < blocks.size) return

    val prev = prevDoneSnapshot.value
    if (prev == null) {
        // Premier état "complet" observé (ou premier run).
        if (initialHelpShown.value) {
            // Déjà montré → on fixe juste la baseline.
            prevDoneSnapshot.value = done
            return
        }

        // Petit délai avant d'afficher l'aide initiale.
        delay(250)

        // Première fois: montrer l'aide pour la première tâche non faite.
        val first = blocks.firstOrNull { b ->
            val ok = doneById.value[b.id] == true
            val noGuide = activity.isNoGuideBlock(b)
            !ok && !noGuide
        }
        if (first != null) {
            autoHelpBlock.value = first
        }

        initialHelpShown.value = true
        // The baseline is the map used to pick the first block, so tasks finished during the delay
        // are not queued afterwards.
        prevDoneSnapshot.value = doneById.value
        return
    }

    // Trouver les tâches qui viennent juste de passer à "faites"
    // et ajouter la prochaine tâche à aider dans la file.
    val newlyDoneIds = done
        .filter { (id, isDone) -> isDone && (prev[id] != true) }
        .keys
        .sorted()

    if (newlyDoneIds.isNotEmpty()) {
        val nextBlocks = newlyDoneIds.mapNotNull { doneId ->
            nextIncompleteAfter(blocks, activity, doneById, doneId)
        }

        if (nextBlocks.isNotEmpty()) {
            // distinctBy keeps the first occurrence, so a block already queued keeps its place.
            val merged = (autoHelpQueue.value + nextBlocks).distinctBy { it.id }
            autoHelpQueue.value = merged
        }
    }

    // Si rien n'est affiché, dépiler la file
    if (autoHelpBlock.value == null) {
        val nextBlock = autoHelpQueue.value.firstOrNull()
        if (nextBlock != null) {
            autoHelpBlock.value = nextBlock
            autoHelpQueue.value = autoHelpQueue.value.drop(1)
        }
    }

    // Updated even when nothing is shown, so each task counts as newly done only once.
    prevDoneSnapshot.value = done
}

private fun nextIncompleteAfter(
    blocks: List<Block>,
    activity: MainActivity,
    doneById: MutableState<Map<Int, Boolean>>,
    doneId: Int,
): Block? {
    val idx = blocks.indexOfFirst { it.id == doneId }
    if (idx < 0) return null
    for (i in (idx + 1) until blocks.size) {
        val b = blocks[i]
        if (activity.isNoGuideBlock(b)) continue
        val done = doneById.value[b.id] == true
        if (!done) return b
    }
    return null
}
