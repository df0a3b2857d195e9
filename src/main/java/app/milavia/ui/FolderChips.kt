/*
 * Renders one chip per child folder name, then a trailing add-folder chip, and does all its work
 * through shared MutableState. A tap moves the current folder path into that child. A long press
 * records the child's full path as the delete target. The add chip only raises the create-folder
 * dialog flag. Every chip path is built with FolderUtils.childPath from the path current at click
 * time.
 */
package app.milavia.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.milavia.data.FolderUtils

/**
 * Chips for the child folders of the current folder, followed by an add-folder chip.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class FolderChips(
    private val childFolderNames: List<String>,
    private val currentFolderPath: MutableState<String>,
    private val deleteFolderTarget: MutableState<String?>,
    private val showCreateFolderDialog: MutableState<Boolean>,
) {

    /** Called inside a FlowRow with its scope, like the FlowRow content lambda. */
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {

        // Each folder's two callbacks are remembered, keyed on the state holder and the name, so
        // the chips keep stable lambdas across recompositions.
        childFolderNames.forEach { folder ->
            val onClick = remember(currentFolderPath, folder) {
                { navigateToChild(folder, currentFolderPath) }
            }
            val onLongClick = remember(currentFolderPath, folder) {
                { selectDeleteTarget(folder, currentFolderPath, deleteFolderTarget) }
            }
            FolderChip(
                name = folder,
                onClick = onClick,
                onLongClick = onLongClick,
            )
        }

        // Add-folder chip
        val onAddFolder = remember { { showCreateFolderDialog.value = true } }
        AddFolderChip(onClick = onAddFolder)
    }

    /**
     * The path is read when the click runs, not when the chip is composed. A remembered lambda
     * therefore still builds on the folder the user is in now.
     */
    private fun navigateToChild(
        folder: String,
        currentFolderPath: MutableState<String>,
    ) { currentFolderPath.value = FolderUtils.childPath(currentFolderPath.value, folder) }

    /**
     * This only marks the folder for deletion. Nothing is removed here.
     */
    private fun selectDeleteTarget(
        folder: String,
        currentFolderPath: MutableState<String>,
        deleteFolderTarget: MutableState<String?>,
    ) { deleteFolderTarget.value = FolderUtils.childPath(currentFolderPath.value, folder) }
}
