// Stand-in for the Tellero analytics SDK, which no registry serves: it keeps the app's calls working and logs
// each event to logcat instead of sending it anywhere.
package com.tellero

import android.content.Context
import android.util.Log

class Tellero private constructor() {
    private var appKey: String? = null

    fun initialize(context: Context, appKey: String) {
        this.appKey = appKey
    }

    /** Dropped until [initialize] has run, as the real SDK does. */
    fun trackEvent(name: String, props: Map<String, Any> = emptyMap()) {
        if (appKey == null) return
        Log.i("Tellero", "event $name $props")
    }

    companion object {
        val instance = Tellero()
    }
}
