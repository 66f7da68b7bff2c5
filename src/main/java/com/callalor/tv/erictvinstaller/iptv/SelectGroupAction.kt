/*
 * Toggles one group's selection in local state, then reports the group name through onSelectGroup
 * in either case.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

private class SelectGroupAction(
    private val checked: Boolean,
    private val groupName: String,
    private val onSelectGroup: (String) -> Unit,
    private val localSelectedGroups: MutableState<List<String>>,
    private val simpleFavoriteUi: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val next = if (checked) {
            localSelectedGroups.value
                .filterNot { it.equals(groupName, ignoreCase = true) }
        } else {
            simpleFavoriteUi.value = false
            // Selecting replaces the whole list with this single group.
            listOf(groupName)
        }
        localSelectedGroups.value = next
        onSelectGroup(groupName)
    }
}
