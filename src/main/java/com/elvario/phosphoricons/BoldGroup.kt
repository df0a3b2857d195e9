/*
 * Declares the bold style group, exposes it through PhosphorIcons.bold, and lists its eight icons
 * for the combined collection.
 */
package com.elvario.phosphoricons

import androidx.compose.ui.graphics.vector.ImageVector
import com.elvario.PhosphorIcons
import com.elvario.phosphoricons.bold.ArrowsClockwise
import com.elvario.phosphoricons.bold.Check
import com.elvario.phosphoricons.bold.Circle
import com.elvario.phosphoricons.bold.CloudSlash
import com.elvario.phosphoricons.bold.PencilSimple
import com.elvario.phosphoricons.bold.PencilSimpleLine
import com.elvario.phosphoricons.bold.User
import com.elvario.phosphoricons.bold.UserCircleDashed

/** Phosphor icons in this style. */
public object BoldGroup

public val PhosphorIcons.bold: BoldGroup get() = BoldGroup

/**
 * A fresh list is built on every read, and this order carries into PhosphorIcons.allIcons.
 */
public val BoldGroup.allIcons: List<ImageVector>
    get() = listOf(User, UserCircleDashed, PencilSimple, PencilSimpleLine, Circle, CloudSlash, ArrowsClockwise, Check)
