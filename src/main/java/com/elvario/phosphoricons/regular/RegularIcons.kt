// Placeholder art for the Regular icon the app shows (the icon set is not served by any registry): one solid shape
// on a 24 x 24 grid.
package com.elvario.phosphoricons.regular

import androidx.compose.ui.graphics.vector.ImageVector
import com.elvario.phosphoricons.RegularGroup
import com.elvario.phosphoricons.bold.placeholderIcon

private val caretLeft = placeholderIcon("CaretLeft") {
    moveTo(16f, 4f)
    lineTo(16f, 20f)
    lineTo(6f, 12f)
    close()
}

public val RegularGroup.CaretLeft: ImageVector get() = caretLeft
