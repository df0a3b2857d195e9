/*
 * Joins the icon lists of all six style groups into one list. The list is built on first access
 * and then served from a file-private cache.
 */
package com.elvario

import androidx.compose.ui.graphics.vector.ImageVector
import com.elvario.phosphoricons.allIcons
import com.elvario.phosphoricons.bold
import com.elvario.phosphoricons.duotone
import com.elvario.phosphoricons.fill
import com.elvario.phosphoricons.light
import com.elvario.phosphoricons.regular
import com.elvario.phosphoricons.thin

/**
 * Stays null until the first read of allIcons fills it, and later reads return this same list.
 */
private var allIconsCache: List<ImageVector>? = null

/** All Phosphor icons across every style, built once and then cached. */
public val PhosphorIcons.allIcons: List<ImageVector>
    get() {
        val cached = allIconsCache
        if (cached != null) return cached
        // The order is fill, duotone, thin, bold, light, regular, which sets where each group's
        // icons fall in the combined list.
        return (
            fill.allIcons +
            duotone.allIcons +
            thin.allIcons +
            bold.allIcons +
            light.allIcons +
            regular.allIcons +
            emptyList()
        ).also { allIconsCache = it }
    }
