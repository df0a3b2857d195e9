/*
 * Declares the regular style group, reached through PhosphorIcons.regular, whose only icon is the
 * left caret that the back button draws.
 */
package com.elvario.phosphoricons

import androidx.compose.ui.graphics.vector.ImageVector
import com.elvario.PhosphorIcons
import com.elvario.phosphoricons.regular.CaretLeft

/** Phosphor icons in this style. */
public object RegularGroup

public val PhosphorIcons.regular: RegularGroup get() = RegularGroup

public val RegularGroup.allIcons: List<ImageVector> get() = listOf(CaretLeft)
