package com.vallezo.android.sdk.data

import kotlin.reflect.KProperty

/**
 * Provides the values of delegated properties from a context.
 */
interface DelegatedValueProvider<CONTEXT, RESULT> {

    /**
     * Lets an implementation be used with `by`; the property is ignored and the value is
     * recomputed on every read.
     */
    operator fun getValue(context: CONTEXT, property: KProperty<*>): RESULT = context.provideValue()

    fun CONTEXT.provideValue(): RESULT
}
