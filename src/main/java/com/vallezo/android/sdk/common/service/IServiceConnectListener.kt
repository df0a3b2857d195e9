/*
 * Callback that reports whether a service connection is now up or down.
 */
package com.vallezo.android.sdk.common.service

interface IServiceConnectListener {
    fun onConnectionChanged(connected: Boolean)
}
