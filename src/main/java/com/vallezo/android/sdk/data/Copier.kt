/*
 * Contract for producing a copy, returned as an untyped, nullable value.
 */
package com.vallezo.android.sdk.data

interface Copier {
    fun copy(): Any?
}
