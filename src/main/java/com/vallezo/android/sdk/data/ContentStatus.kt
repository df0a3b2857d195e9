/*
 * Integer codes for content visibility: visible is 0, invisible is 1.
 */
package com.vallezo.android.sdk.data

object ContentStatus {
    const val VISIBLE: Int = 0
    const val INVISIBLE: Int = 1
}
