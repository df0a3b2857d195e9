package app.milavia.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Navigation slot of the Notes list top app bar: a back arrow in the trash (to Home) and in a
 * folder (to its parent); nothing at Home.
 */
internal class TopAppBarNavigationIcon(
    private val isInTrash: Boolean,
    private val currentFolderPath: MutableState<String>,
) {

    @Composable
    operator fun invoke() {
        if (isInTrash || currentFolderPath.value.isNotEmpty()) {
            IconButton(onClick = {
                currentFolderPath.value =
                    if (isInTrash) "" else currentFolderPath.value.substringBeforeLast("/", "")
            }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        }
    }
}
