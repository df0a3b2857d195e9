/*
 * Touch states: none, single or multi-pointer press, move and release.
 */
package com.vallezo.android.sdk.data

enum class TouchState {
    NONE, DOWN, MULTI_DOWN, MOVING, UP
}
