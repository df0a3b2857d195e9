// Placeholder art for the Bold icons the app shows: the icon set itself is not served by any registry. Each is one
// solid shape on a 24 x 24 grid, centred, that tells it apart from the others; Icon() tints it.
package com.elvario.phosphoricons.bold

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import com.elvario.phosphoricons.BoldGroup

/**
 * The size is 24 by 24 dp and the viewport is 24 by 24 units, so path coordinates map one to one
 * onto dp; the single path is filled with solid black.
 */
internal fun placeholderIcon(name: String, shape: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .apply { path(fill = SolidColor(Color.Black), pathBuilder = shape) }
        .build()

/**
 * xy holds flat x,y pairs: the first pair starts the shape, each later pair adds a line, and close
 * joins back to the start. For example, the six values for user make a triangle, and an odd count
 * throws when it reads xy[i + 1].
 */
private fun PathBuilder.polygon(vararg xy: Float) {
    moveTo(xy[0], xy[1])
    for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
    close()
}

private val user = placeholderIcon("User") { polygon(12f, 3f, 21f, 21f, 3f, 21f) }
private val userCircleDashed = placeholderIcon("UserCircleDashed") { polygon(12f, 2f, 22f, 12f, 12f, 22f, 2f, 12f) }
private val pencilSimple = placeholderIcon("PencilSimple") { polygon(17f, 3f, 21f, 7f, 7f, 21f, 3f, 21f, 3f, 17f) }
private val pencilSimpleLine = placeholderIcon("PencilSimpleLine") { polygon(3f, 3f, 21f, 3f, 12f, 21f) }
/**
 * Two large arcs of radius 8, from the top point (12, 4) to the bottom point (12, 20) and back,
 * make a full circle centred on (12, 12); a single arc cannot do this because its start and end
 * would be the same point.
 */
private val circle = placeholderIcon("Circle") {
    moveTo(12f, 4f)
    arcTo(8f, 8f, 0f, true, true, 12f, 20f)
    arcTo(8f, 8f, 0f, true, true, 12f, 4f)
    close()
}
private val cloudSlash = placeholderIcon("CloudSlash") { polygon(2f, 9f, 22f, 9f, 22f, 15f, 2f, 15f) }
private val arrowsClockwise = placeholderIcon("ArrowsClockwise") {
    // Twelve vertices trace a plus shape whose arms are 6 units wide and reach from 3 to 21 on
    // each axis.
    polygon(9f, 3f, 15f, 3f, 15f, 9f, 21f, 9f, 21f, 15f, 15f, 15f, 15f, 21f, 9f, 21f, 9f, 15f, 3f, 15f, 3f, 9f, 9f, 9f)
}
private val check = placeholderIcon("Check") { polygon(2f, 13f, 5f, 10f, 10f, 15f, 19f, 5f, 22f, 8f, 10f, 21f) }

/**
 * Each getter returns the same instance, built once when the file's top-level properties are
 * initialised, so no vector is rebuilt on recomposition.
 */
public val BoldGroup.User: ImageVector get() = user
public val BoldGroup.UserCircleDashed: ImageVector get() = userCircleDashed
public val BoldGroup.PencilSimple: ImageVector get() = pencilSimple
public val BoldGroup.PencilSimpleLine: ImageVector get() = pencilSimpleLine
public val BoldGroup.Circle: ImageVector get() = circle
public val BoldGroup.CloudSlash: ImageVector get() = cloudSlash
public val BoldGroup.ArrowsClockwise: ImageVector get() = arrowsClockwise
public val BoldGroup.Check: ImageVector get() = check
