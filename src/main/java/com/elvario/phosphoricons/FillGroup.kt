/*
 * Declares the fill style group and its accessor, and this group has no icons, so its list is
 * empty.
 */
package com.elvario.phosphoricons

import androidx.compose.ui.graphics.vector.ImageVector
import com.elvario.PhosphorIcons

/** Phosphor icons in this style. */
public object FillGroup

public val PhosphorIcons.fill: FillGroup get() = FillGroup

public val FillGroup.allIcons: List<ImageVector> get() = emptyList()
