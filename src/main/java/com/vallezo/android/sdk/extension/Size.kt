/*
 * Builds integer and float rectangles from a Size, anchored at the origin.
 */
package com.vallezo.android.sdk.extension

import android.graphics.Rect
import android.graphics.RectF
import android.util.Size

fun Size.toRect(): Rect {
    // Right equals width and bottom equals height.
    return Rect(0, 0, width, height)
}

fun Size.toRectF(): RectF {
    return RectF(0f, 0f, width.toFloat(), height.toFloat())
}
