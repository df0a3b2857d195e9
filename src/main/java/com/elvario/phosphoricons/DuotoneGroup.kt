/*
 * Declares the duotone style group and its accessor, and this group has no icons, so its list is
 * empty.
 */
package com.elvario.phosphoricons

import androidx.compose.ui.graphics.vector.ImageVector
import com.elvario.PhosphorIcons

/** Phosphor icons in this style. */
public object DuotoneGroup

public val PhosphorIcons.duotone: DuotoneGroup get() = DuotoneGroup

public val DuotoneGroup.allIcons: List<ImageVector> get() = emptyList()
