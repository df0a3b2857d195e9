/*
 * Converts milliseconds to fractional seconds as a Float; 1500 gives 1.5.
 */
package com.vallezo.android.sdk.data

fun Long.msToSecFloat(): Float {
    return this / 1000.0f
}
