/*
 * Orientation enum with integer codes, checked for portrait either on an instance or on a raw
 * code.
 */
package com.vallezo.android.sdk.data

enum class Orientation(val value: Int) {
    LANDSCAPE(0), PORTRAIT(1);

    fun isPortrait(): Boolean {
        return this == PORTRAIT
    }

    companion object {

        /**
         * Any code other than 1, including unknown codes, counts as not portrait.
         */
        fun isPortrait(orientation: Int): Boolean {
            return PORTRAIT.value == orientation
        }
    }

}
