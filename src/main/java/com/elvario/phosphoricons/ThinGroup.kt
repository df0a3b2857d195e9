/*
 * Declares the thin style group and its accessor, and this group has no icons, so its list is
 * empty.
 */
package com.elvario.phosphoricons

import androidx.compose.ui.graphics.vector.ImageVector
import com.elvario.PhosphorIcons

/** Phosphor icons in this style. */
public object ThinGroup

public val PhosphorIcons.thin: ThinGroup get() = ThinGroup

public val ThinGroup.allIcons: List<ImageVector> get() = emptyList()
