/*
 * Declares the light style group and its accessor, and this group has no icons, so its list is
 * empty.
 */
package com.elvario.phosphoricons

import androidx.compose.ui.graphics.vector.ImageVector
import com.elvario.PhosphorIcons

/** Phosphor icons in this style. */
public object LightGroup

public val PhosphorIcons.light: LightGroup get() = LightGroup

public val LightGroup.allIcons: List<ImageVector> get() = emptyList()
