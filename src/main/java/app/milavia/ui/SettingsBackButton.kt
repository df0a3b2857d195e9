/*
 * Draws an icon button showing the regular-style left caret, described as "Back" for
 * accessibility, which calls the given callback on each click.
 */
package app.milavia.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.elvario.PhosphorIcons
import com.elvario.phosphoricons.regular
import com.elvario.phosphoricons.regular.CaretLeft

@Composable
internal fun SettingsBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(
            imageVector = PhosphorIcons.regular.CaretLeft, contentDescription = "Back")
    }
}
